package com.torneno.deploymentpackages.cache;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

/**
 * Returns the time the Smart Reminder banner item was last reviewed for the given package and user,
 * or null if the cache holds no entry.
 */
public class GetPackageSmartReminderBannerFunction extends Function {
    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "getPackageSmartReminderBannerCacheItem");
    private static final String[] KEYWORDS = { "userUuid", "packageUuid" };
    private final transient PackageSmartReminderBannerCache cache;

    public GetPackageSmartReminderBannerFunction(PackageSmartReminderBannerCache cache) {
        this.cache = cache;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) {
        // Requires exactly two arguments, user UUID first and package UUID second, matching the
        // keyword order.
        check(value, 2, 2);
        String userUuid = value[0].toString();
        String packageUuid = value[1].toString();
        Long lastReviewedTs = getLastReviewedTs(userUuid, packageUuid);
        // A cache miss is returned as null rather than an epoch timestamp.
        if (lastReviewedTs == null) return null; // return null when no values are returned from cache
        // The cache stores epoch milliseconds, which are converted into a script timestamp here.
        return Type.TIMESTAMP.valueOf(Cast.toKTimestamp(lastReviewedTs));
    }

    /**
     * The cache's own null and empty UUID guards are enforced only on put, so any
     * NullPointerException raised during a read is reported as no entry.
     */
    private Long getLastReviewedTs(String userUuid, String packageUuid) {
        try {
            return cache.get(userUuid, packageUuid);
        } catch (NullPointerException e) {
            return null;
        }
    }
}
