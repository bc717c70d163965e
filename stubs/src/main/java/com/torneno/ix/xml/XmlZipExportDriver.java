/*
 * Stand-in for the platform's zip export driver: writes each queued object as an XML entry of a zip
 * and gathers its parameters: the value of an environment-specific constant, the ICF properties of
 * a connected system or integration, the parameterized properties of a remote design object.
 */
package com.torneno.ix.xml;

import static com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal.getInternationalizedValue;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.http.ix.OutboundIntegrationIcfPropertyGenerator;
import com.torneno.ix.ExportDriver;
import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;
import com.torneno.object.AppianObjectService.DesignObject;
import com.torneno.rdo.client.model.RemoteIxDesignObject;
import com.torneno.rdo.client.model.RemoteIxParameterizedProperties;
import com.torneno.rules.integrations.OutboundIntegration;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.content.Constant;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class XmlZipExportDriver implements ExportDriver {
    private final ServiceContext serviceContext;
    private final OutputStream out;
    private final Queue<DesignObject> remaining = new ArrayDeque<>();
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public XmlZipExportDriver(ServiceContext serviceContext, OutputStream out) {
        this.serviceContext = serviceContext;
        this.out = out;
    }

    @Override
    public Queue<DesignObject> getRemaining() {
        return remaining;
    }

    @Override
    public void runTransport() throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (DesignObject object; (object = remaining.poll()) != null; ) {
                Map<String, String> objectParameters = parameters(object);
                parameters.putAll(objectParameters);
                Properties xml = new Properties();
                xml.putAll(objectParameters);
                xml.setProperty("uuid", object.uuid());
                xml.setProperty("typeId", String.valueOf(object.typeId()));
                zip.putNextEntry(new ZipEntry(object.uuid() + ".xml"));
                xml.storeToXML(zip, "Exported by " + serviceContext.getUsername());
            }
        }
    }

    private static Map<String, String> parameters(DesignObject object) {
        Object source = object.source();
        if (source instanceof Constant constant && constant.isEnvironmentSpecific()) {
            return Map.of("content." + object.uuid() + ".VALUE", constant.getValue().toString());
        }
        if (source instanceof ConnectedSystem connectedSystem) {
            return new ConnectedSystemIcfPropertyGenerator().getIcfProperties(connectedSystem);
        }
        if (source instanceof OutboundIntegration integration) {
            return new OutboundIntegrationIcfPropertyGenerator().getIcfProperties(integration);
        }
        Map<String, String> entries = new LinkedHashMap<>();
        RemoteIxParameterizedProperties properties = source instanceof RemoteIxDesignObject remote ? remote.getParameterizedProperties() : null;
        if (properties != null) {
            String prefix = "remote." + object.uuid() + ".";
            if (properties.getRemoteExportPropertyGroupings() != null) {
                properties.getRemoteExportPropertyGroupings().forEach((name, value) -> entries.put(prefix + name, value));
            }
            if (properties.getLocalizedName() != null) {
                entries.put(prefix + "localizedName", properties.getLocalizedName());
            }
        }
        return entries;
    }

    @Override
    public void outputParameters(Locale locale, OutputStream out, boolean close) throws IOException {
        StringBuilder text = new StringBuilder(getInternationalizedValue("text.java.com.torneno.ix.ExportDriver", "parameters.instructions", locale));
        parameters.forEach((key, value) -> text.append('\n').append(key).append('=').append(value));
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (close) {
            out.close();
        }
    }
}
