// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery;

import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;

/**
 * Settings of the data discovery (catalog).
 */
@Settings.section("discovery")
public class DataDiscoveryConfig extends Settings {
    private static volatile DataDiscoveryConfig instance;

    @description("ON writes the catalog artifacts as one CSV per data platform and schema")
    public String SPLIT_CATALOG_ARTIFACTS = "OFF";

    public DataDiscoveryConfig() {
    }

    public static DataDiscoveryConfig getInstance() {
        DataDiscoveryConfig i = instance;
        if (i == null) {
            synchronized (DataDiscoveryConfig.class) {
                if (instance == null) instance = Configurator.load(DataDiscoveryConfig.class);
                i = instance;
            }
        }
        return i;
    }
}
