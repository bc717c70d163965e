/*
 * Checks that the shared context boots with the package function and create reaction registered
 * and with the packages folder bean and a feature toggle in place, then creates a package as a
 * designer and reads it back by uuid.
 */
package com.torneno.deploymentpackages;

import static com.torneno.deploymentpackages.TestPlatform.createPackage;
import static com.torneno.deploymentpackages.TestPlatform.get;
import static com.torneno.deploymentpackages.TestPlatform.newApp;
import static com.torneno.deploymentpackages.TestPlatform.newUser;
import static com.torneno.deploymentpackages.TestPlatform.runAs;
import static com.torneno.deploymentpackages.TestPlatform.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.deploymentpackages.content.PackagesFolder;
import com.torneno.features.FeatureToggleClient;
import com.torneno.type.cdt.value.PackageDto;

import org.junit.jupiter.api.Test;

/** The start of the context and the example's create-then-read call. */
class StartTest {
    @Test
    void contextBootsAndTheExampleCallCreatesAndReadsAPackage() {
        assertTrue(get().getFunctions().containsKey("dpkg_persistence_getPkgByUuid"));
        assertTrue(get().getReactions().containsKey("dpkg_persistence_createPkg"));
        // The bean's id must equal the id that the administrator's content service finds for the
        // packages folder uuid.
        Long folderId = get().getContext().getBean(PackagesFolder.class).getId();
        assertEquals(folderId, TestPlatform.adminContent().getIdByUuid("SYSTEM_FOLDER_PACKAGES"));
        FeatureToggleClient toggles = get().getContext().getBean(FeatureToggleClient.class);
        assertTrue(toggles.isFeatureEnabled("ae.comprehensible-apps.package-smart-reminder"));

        String designer = newUser();
        String app = newApp(new String[0], new String[] {designer});
        // runAs follows newApp, which creates the application as the administrator; the package is
        // then created as the designer.
        runAs(designer);
        String pkgUuid = createPackage(app, "Release 1");
        PackageDto read = new PackageDto(get().eval("dpkg_persistence_getPkgByUuid", text(pkgUuid)));
        // The id is generated on creation; name, application and uuid must match what was sent and
        // returned.
        assertNotNull(read.getId());
        assertEquals("Release 1", read.getName());
        assertEquals(app, read.getAppUuid());
        assertEquals(pkgUuid, read.getUuid());
    }
}
