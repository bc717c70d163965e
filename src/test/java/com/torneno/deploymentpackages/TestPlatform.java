package com.torneno.deploymentpackages;

import com.torneno.ag.ExtendedUserService;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.platform.PlatformExample;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.cdt.value.PackageDto;

import java.util.UUID;

/**
 * The tests' platform: one booted context for the whole test run (the database and the content
 * store are shared), and fixtures with fresh uuids so that tests do not see each other's data.
 */
public final class TestPlatform {
    /**
     * Built on the first call to get() and shared by every test afterwards.
     */
    private static PlatformExample platform;

    private TestPlatform() {
    }

    /**
     * Synchronized so that tests running at once build only one platform.
     */
    public static synchronized PlatformExample get() {
        if (platform == null) {
            // A short period, so that the metrics log writes rows while the tests run.
            System.setProperty("conf.monitoring.packageMetrics.periodMs", "200");
            platform = new PlatformExample();
        }
        return platform;
    }

    /** Adds a user with a fresh uuid; returns the uuid, the username is "user-" + uuid. */
    public static String newUser() {
        String uuid = UUID.randomUUID().toString();
        // The display name uses the first 8 characters of the uuid, such as "User 1a2b3c4d".
        ExtendedUserService.addUser(uuid, "user-" + uuid, "User " + uuid.substring(0, 8));
        return uuid;
    }

    public static void runAs(String userUuid) {
        get().setUser(ExtendedUserService.getUserByUuid(userUuid).getUsername());
    }

    /** Adds an application with the given viewers and administrators (user uuids); returns its uuid. */
    public static String newApp(String[] viewerUuids, String[] administratorUuids, String... objectUuids) {
        String uuid = UUID.randomUUID().toString();
        adminContent().createApplication(uuid, "App " + uuid.substring(0, 8), viewerUuids, administratorUuids, objectUuids);
        return uuid;
    }

    public static ContentService adminContent() {
        // A new content service with the administrator's context on every call, whatever the
        // current user.
        return ServiceLocator.getContentService(ServiceContextFactory.getAdministratorServiceContext());
    }

    /** Creates a package as the current user through the create reaction; returns its uuid. */
    public static String createPackage(String appUuid, String name) {
        PackageDto dto = new PackageDto();
        dto.setAppUuid(appUuid);
        dto.setName(name);
        // The reaction's result, as a string, is the new package's uuid.
        return get().react("dpkg_persistence_createPkg", dto.toValue()).toString();
    }

    public static Value<String> text(String s) {
        return Type.STRING.valueOf(s);
    }

    public static Value<String[]> texts(String... s) {
        return Type.LIST_OF_STRING.valueOf(s);
    }
}
