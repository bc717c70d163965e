/*
 * Stand-in for the platform's part: boots the module's Spring context, sets the current user and
 * calls the module's expression functions (by name) and reactions (by key) with Value arguments,
 * as the platform's interface engine does. Its main runs one example.
 */
package com.torneno.platform;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ContextDependentReactionFunction;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.deploymentpackages.DeploymentPackagesSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.cdt.value.PackageDto;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class PlatformExample implements AutoCloseable {
    private final AnnotationConfigApplicationContext context;
    private final Map<String, Function> functions = new TreeMap<>();
    private final Map<String, Object> reactions = new TreeMap<>();

    public PlatformExample() {
        context = new AnnotationConfigApplicationContext(DeploymentPackagesSpringConfig.class);
        context.getBeansOfType(FunctionSupplier.class).values()
                .forEach(supplier -> supplier.getFunctions().forEach((id, fn) -> functions.put(id.getName(), fn)));
        context.getBeansOfType(ReactionFunction.class).values().forEach(r -> reactions.put(r.getKey(), r));
        context.getBeansOfType(ContextDependentReactionFunction.class).values().forEach(r -> reactions.put(r.getKey(), r));
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    public Map<String, Function> getFunctions() {
        return functions;
    }

    public Map<String, Object> getReactions() {
        return reactions;
    }

    /** Runs the following calls of this thread as the given user. */
    public void setUser(String username) {
        SecurityContextProvider.setCurrentUser(username);
    }

    public AppianScriptContext scriptContext() {
        return AppianScriptContextBuilder.init()
                .serviceContext(ServiceContextFactory.getServiceContext(SecurityContextProvider.current().getUsername()))
                .build();
    }

    /** Calls a function by name with positional arguments. */
    public Value eval(String name, Value... args) {
        return function(name).eval(new EvalPath(name), args, scriptContext());
    }

    /** Calls a function by name with keyword arguments. */
    public Value eval0(String name, String[] keywords, Value... args) {
        return function(name).eval0(new EvalPath(name), keywords, args, scriptContext());
    }

    /** Calls a reaction by key. */
    public Value react(String key, Value... args) {
        Object reaction = reactions.get(key);
        if (reaction == null) {
            throw new IllegalArgumentException("No reaction " + key);
        }
        return reaction instanceof ReactionFunction ? ((ReactionFunction) reaction).activate(args)
                : ((ContextDependentReactionFunction) reaction).activate(args, scriptContext());
    }

    private Function function(String name) {
        Function fn = functions.get(name);
        if (fn == null) {
            throw new IllegalArgumentException("No function " + name);
        }
        return fn;
    }

    @Override
    public void close() {
        context.close();
    }

    public static void main(String[] args) {
        try (PlatformExample platform = new PlatformExample()) {
            System.out.println("Functions: " + platform.getFunctions().keySet());
            System.out.println("Reactions: " + platform.getReactions().keySet());

            String designerUuid = "a1e7c3d0-0000-4000-8000-000000000001";
            ExtendedUserService.addUser(designerUuid, "jane.designer", "Jane Designer");
            String appUuid = "b2f8d4e1-0000-4000-8000-000000000002";
            ServiceLocator.getContentService(ServiceContextFactory.getAdministratorServiceContext())
                    .createApplication(appUuid, "Expense Reports", new String[0], new String[] {designerUuid});

            platform.setUser("jane.designer");
            PackageDto dto = new PackageDto();
            dto.setAppUuid(appUuid);
            dto.setName("Release 1.0");
            dto.setDescription("First release of the expense reports application");
            dto.setProjMgmtUrl("https://tickets.example.org/EXP-1");
            Value created = platform.react("dpkg_persistence_createPkg", dto.toValue());
            System.out.println("Created package: " + created);
            Value read = platform.eval("dpkg_persistence_getPkgByUuid", created);
            System.out.println("Read back: " + read.getValue());
            System.out.println("Packages in the application: "
                    + platform.eval("dpkg_persistence_countPackagesByAppUuid", Type.STRING.valueOf(appUuid)));
        }
    }
}
