/*
 * Decides whether a package needs an ICF by checking its remote design objects. The object type of
 * each package object is parsed as a QName and looked up in the remote registry. When a definition
 * is found and its feature is enabled, the object is exported from the remote service in streaming
 * mode and unpacked. The check then looks at the object's parameterized properties. The first
 * object that needs an ICF returns true; if none does, the base checker decides. Export failures
 * count as no ICF needed.
 */
package com.torneno.deploymentpackages.icf;

import com.torneno.codegen.http.client.AutoCloseableResponse;
import com.torneno.codegen.http.client.ExportResponse;
import com.torneno.codegen.http.client.RdoZipContent;
import com.torneno.deploymentpackages.persistence.entities.PackageObject;
import com.torneno.features.FeatureToggleClient;
import com.torneno.object.remote.ApiClientSupplier;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.capability.RemoteDesignObjectCapabilityService;
import com.torneno.object.remote.ia.RdoWithAttachments;
import com.torneno.object.remote.ix.RemoteDesignObjectZipper;
import com.torneno.rdo.client.api.IxApi;
import com.torneno.rdo.client.invoker.ApiClient;
import com.torneno.rdo.client.model.RemoteIxDesignObject;
import com.torneno.rdo.client.model.RemoteIxParameterizedProperties;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.xml.namespace.QName;

/**
 * Checker that requires an ICF when a remote design object in the package has parameterized properties.
 */
public class RdoIcfRequirementChecker extends BaseIcfRequirementChecker {
    private final ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier;
    private final RemoteDesignObjectZipper remoteDesignObjectZipper;
    private final FeatureToggleClient featureToggleClient;
    private final RemoteRegistry remoteRegistry;
    private final RemoteDesignObjectCapabilityService rdoCapabilityService;

    public RdoIcfRequirementChecker(
            ApiClientSupplier<ApiClient, RemoteDesignObjectDefinition> apiClientSupplier,
            RemoteDesignObjectZipper remoteDesignObjectZipper,
            FeatureToggleClient featureToggleClient,
            RemoteRegistry remoteRegistry,
            RemoteDesignObjectCapabilityService rdoCapabilityService
    ) {
        this.apiClientSupplier = apiClientSupplier;
        this.remoteDesignObjectZipper = remoteDesignObjectZipper;
        this.featureToggleClient = featureToggleClient;
        this.remoteRegistry = remoteRegistry;
        this.rdoCapabilityService = rdoCapabilityService;
    }

    @Override
    public boolean isIcfRequiredForObjects(List<PackageObject> packageObjects) {
        for (PackageObject object : packageObjects) {
            Optional<RemoteDesignObjectDefinition> rdoOpt = remoteRegistry.getRemoteObjectForQname(
                    QName.valueOf(object.getObjectType())
            );
            if (rdoOpt.isPresent()) {
                RemoteDesignObjectDefinition rdo = rdoOpt.get();
                if (doesRdoNeedIcf(rdo, UUID.fromString(object.getObjectUuid()))) {
                    return true;
                }
            }
        }

        return super.isIcfRequiredForObjects(packageObjects);
    }

    private boolean doesRdoNeedIcf(RemoteDesignObjectDefinition rdo, UUID uuid) {
        // The three early returns are a disabled feature, a failed retrieval and absent
        // parameterized properties; each one means no ICF is needed.
        if (!rdo.isFeatureEnabled(featureToggleClient)) {
            return false;
        }

        Optional<RemoteIxDesignObject> remoteIxDesignObjectOpt = getRemoteDesignObject(rdo, uuid.toString());
        if (!remoteIxDesignObjectOpt.isPresent()) {
            return false;
        }

        RemoteIxDesignObject remoteIxDesignObject = remoteIxDesignObjectOpt.get();
        if (remoteIxDesignObject.getParameterizedProperties() == null) {
            return false;
        }

        RemoteIxParameterizedProperties properties = remoteIxDesignObject.getParameterizedProperties();
        // Either part is enough. For example, groupings that are null together with a localized
        // name that is set still give true.
        return properties.getRemoteExportPropertyGroupings() != null || properties.getLocalizedName() != null;
    }

    private Optional<RemoteIxDesignObject> getRemoteDesignObject(
            RemoteDesignObjectDefinition rdoDef,
            String uuid
    ) {
        IxApi api = apiClientSupplier.getApiOrThrow(IxApi.class, rdoDef);
        // The StreamedIx capability selects the V2 export endpoint; without it the V1 endpoint is
        // used.
        boolean exportV2 = rdoCapabilityService.hasCapability(rdoDef, "StreamedIx");

        try (
                AutoCloseableResponse<RdoZipContent> closeableResponse = exportV2
                        ? api.designObjectsIXObjectExportSupportV2UuidGetInStreamingMode(UUID.fromString(uuid))
                        : api.designObjectsIXObjectExportSupportV1UuidGetInStreamingMode(UUID.fromString(uuid))
        ) {
            try (
                    AutoCloseableResponse<InputStream> rdoResponse = new AutoCloseableResponse<InputStream>(
                            closeableResponse.getResponse(),
                            ((ExportResponse) closeableResponse.getData()).getContent()
                    );
                    RdoWithAttachments rdo = remoteDesignObjectZipper.prepareForExport(rdoResponse)
            ) {
                return Optional.of(rdo.getRemoteIxDesignObject());
            }
        } catch (Exception e) {
            // An object that cannot be retrieved is treated as not needing an ICF
        }
        // Reached only when the export or the unpacking threw.
        return Optional.empty();
    }
}
