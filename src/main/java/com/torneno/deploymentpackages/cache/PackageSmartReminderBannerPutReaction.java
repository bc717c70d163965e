/*
 * Records that a user has just reviewed a package's Smart Reminder banner. When the expression
 * engine activates the reaction registered under its key, it stores the current time for the user
 * and package pair in the shared banner cache and reports success.
 */
package com.torneno.deploymentpackages.cache;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;

import java.sql.Timestamp;
import java.time.Instant;

/**
 * Context-dependent reaction function that records the current time in the cache for the given user and package
 */
public class PackageSmartReminderBannerPutReaction implements ContextDependentReactionFunction {
    private static final String PACKAGE_SMART_REMINDER_PUT_REACTION_KEY = "package_smart_reminder_cache_put";
    private final PackageSmartReminderBannerCache cache;

    public PackageSmartReminderBannerPutReaction(PackageSmartReminderBannerCache cache) {
        this.cache = cache;
    }

    @Override
    public String getKey() {
        return PACKAGE_SMART_REMINDER_PUT_REACTION_KEY;
    }

    @Override
    public Value activate(final Value[] args, final AppianScriptContext context) {
        // Requires exactly two arguments, the user UUID and then the package UUID, in that order.
        ParameterCountException.check(args, 2,2);
        String userUuid = Type.STRING.castStorage(args[0], context);
        String packageUuid = Type.STRING.castStorage(args[1], context);

        // Stores epoch milliseconds. An empty UUID makes put throw NullPointerException, which
        // propagates out of activate.
        cache.put(userUuid, packageUuid, Timestamp.from(Instant.now()).getTime());

        return Value.TRUE;
    }
}
