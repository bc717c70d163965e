package com.torneno.deploymentpackages.functions.plugins;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PackagePluginDtoConstants;
import com.torneno.deploymentpackages.persistence.entities.PackagePlugin;
import com.torneno.deploymentpackages.persistence.service.PackagePrometheusMetricsImpl;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.type.cdt.PluginInfo;
import com.torneno.type.cdt.value.PackagePluginDto;

import io.prometheus.client.Histogram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Returns the plugins of one package as a list of PackagePluginDto records, sorted by name.
 */
public class GetPluginsByPackageUuidFunction extends Function {

    public static final String FN_NAME = "dpkg_plugins_getPluginsByPkgUuid";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final String[] KEYWORDS = {"pkgUuid"};
    private final PackageService packageService;
    private final PluginConfigurationService pluginConfigurationService;

    public GetPluginsByPackageUuidFunction(PackageService packageService,
                                           PluginConfigurationService pluginConfigurationService) {
        this.packageService = packageService;
        this.pluginConfigurationService = pluginConfigurationService;
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) {
        check(value, KEYWORDS.length, KEYWORDS.length);
        // Cast without conversion, so the argument must already be a string.
        final String pkgUuid = (String) value[0].getValue();
        final com.torneno.deploymentpackages.persistence.entities.Package pkg = packageService.getByUuid(pkgUuid);
        // An unknown UUID yields an empty typed list rather than null or an error.
        if (pkg == null) {
            return Type.getType(PackagePluginDtoConstants.QNAME).listOf()
                    .valueOf(new com.torneno.core.data.Record[0]);
        }

        final List<PackagePlugin> packagePlugins = packageService.getPackagePlugins(pkg.getId());
        List<PackagePluginDto> packagePluginDtos = convertToPackagePluginDtos(packagePlugins);

        final com.torneno.core.data.Record[] packagePluginsList = packagePluginDtos.stream()
                .map(rec -> rec.toValue().getValue())
                .toArray(com.torneno.core.data.Record[]::new);

        return Type.getType(PackagePluginDtoConstants.QNAME).listOf().valueOf(packagePluginsList);
    }

    /**
     * Takes a list of PackagePlugin objects and converts them into Dtos.  PackagePlugin objects carry only
     * Plugin Keys.  Iterates through the PackagePlugin objects. For each PackagePlugin's plugin key,
     * sends in bulk to PluginConfigurationService and gets the corresponding plugin record
     * from the store. Then, populates the PackagePluginDto object's fields (key and name) using the mapping of
     * plugin key and plugin record object and returns a sorted list of such PackagePluginDto object.
     *
     * @param packagePlugins
     *            The List of PackagePlugin objects to be converted to Dtos.
     * @return List<PackagePluginDto>, the PackagePluginDto versions of the passed in PackagePlugin objects, sorted ascending by name.
     */
    private List<PackagePluginDto> convertToPackagePluginDtos(final List<PackagePlugin> packagePlugins) {
        // A set, so a key repeated in the package is sent to the lookup only once.
        final Set<String> pluginKeys = packagePlugins.stream().map(PackagePlugin::getPluginKey).collect(Collectors.toSet());
        final Histogram.Timer pluginInfoTimer = PackagePrometheusMetricsImpl.queryPluginInfoDurationInSecondsHistogram.startTimer();
        List<PluginInfo> pluginInfos;
        try {
            pluginInfos = pluginConfigurationService.getMatchingPluginsInfo(pluginKeys);
        } finally {
            pluginInfoTimer.observeDuration();
        }

        List<PackagePluginDto> pluginDtos = new ArrayList<>();
        // Plugins with no matching PluginInfo are dropped. If two infos share a key, the same DTO
        // object is added twice. The nested loop costs packagePlugins times pluginInfos
        // comparisons, e.g. 20 x 20 = 400.
        for (PackagePlugin packagePlugin : packagePlugins) {
            PackagePluginDto packagePluginDto = new PackagePluginDto();
            for (PluginInfo pluginInfo : pluginInfos) {
                if (pluginInfo.getKey().equals(packagePlugin.getPluginKey())) {
                    packagePluginDto.setKey(pluginInfo.getKey());
                    packagePluginDto.setName(pluginInfo.getPluginName());
                    pluginDtos.add(packagePluginDto);
                }
            }
        }

        Collections.sort(pluginDtos, new Comparator<PackagePluginDto>() {
            @Override
            public int compare(PackagePluginDto pluginDto1, PackagePluginDto pluginDto2) {
                // A null plugin name would throw here; compareTo is case sensitive.
                return pluginDto1.getName().compareTo(pluginDto2.getName());
            }
        });

        return pluginDtos;
    }

}
