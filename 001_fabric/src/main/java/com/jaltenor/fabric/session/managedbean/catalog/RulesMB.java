/*
 * Exposes three web endpoints under the catalog tag for the discovery rules setup: loading the
 * merged rules, saving rules sent as a JSON string, and loading the product baseline rules. Each
 * handler passes the call straight to a shared manager and returns its result.
 */
package com.jaltenor.fabric.session.managedbean.catalog;

import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.fabric.api.BaseMB;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.studio.deploy.StudioDeployUtilManager;

import java.io.IOException;
import java.util.Map;

public class RulesMB extends BaseMB.SimpleMb {

    @Endpoint.webService(verb = Endpoint.MethodType.GET, path = "catalog/load-discovery-setup")
    public Map<String, Object> load() {
        return InterfacesManager.getInstance().getMergedRules();
    }

    @Endpoint.webService(verb = Endpoint.MethodType.POST, path = "catalog/save-discovery-setup")
    public boolean save(String JsonRules) throws IOException {
        StudioDeployUtilManager.instance.saveDiscoveryRulesGui(JsonRules);
        return true;
    }

    @Endpoint.webService(verb = Endpoint.MethodType.GET, path = "catalog/load-baseline-setup")
    public Map<String, Object> product() {
        return InterfacesManager.getInstance().getDiscoveryRulesProduct();
    }

    @Override
    protected String[] tags() {
        return new String[]{"catalog"};
    }
}
