/*
 * Stand-in for the platform's ICF property generator of integrations: the parameters entries of
 * their environment-specific properties.
 */
package com.torneno.connectedsystems.http.ix;

import com.torneno.ix.data.connectedsystemix.ConnectedSystemIcfPropertyGenerator;
import com.torneno.rules.integrations.OutboundIntegration;

import java.util.Map;

public class OutboundIntegrationIcfPropertyGenerator {
    public boolean hasIcfProperties(OutboundIntegration integration) {
        return !integration.getIcfPropertyNames().isEmpty();
    }

    public Map<String, String> getIcfProperties(OutboundIntegration integration) {
        return ConnectedSystemIcfPropertyGenerator.entries("integration." + integration.getUuid(), integration.getProperties(), integration.getIcfPropertyNames());
    }
}
