package com.jaltenor.fabric.studio.deploy;

import com.google.gson.reflect.TypeToken;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.discovery.rules.CrawlerRules;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Time;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Deploy support for the development studio: debug deploys from a local bin folder, and saving
 * the discovery rules edited in the studio.
 */
public class StudioDeployUtilManager {
    public static final StudioDeployUtilManager instance = new StudioDeployUtilManager();

    private final Map<String, LUType> coordinated = new ConcurrentHashMap<>();
    private final Map<String, Long> failedDeploys = new ConcurrentHashMap<>();

    /** A debug deploy names the jar "local" and runs with a project folder (system property projectDir). */
    public boolean isStudioDebugDeploy(String jarPath) {
        return "local".equalsIgnoreCase(jarPath) && Utils.projectDir().isPresent();
    }

    /** Records when the LU's last deploy failed. */
    public void updateTimesAfterDeployFail(String luName) {
        failedDeploys.put(luName, Time.now());
    }

    /** When the LU's last deploy failed, or null. */
    public Long lastDeployFailure(String luName) {
        return failedDeploys.get(luName);
    }

    public void createDebugDeployFolder(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public String currentDeployBinFolder(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    public byte[] NodeStartJarBytes(String luName, String binFolder) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The location of the project XML a debug deploy reads.
     */
    public String originalXmlLocation() {
        throw new UnsupportedOperationException("gap");
    }

    /** Keeps the LU type the coordinator built in the last deploy of the LU. */
    public void setCoordinatedLutype(String luName, LUType luType) {
        coordinated.put(luName, luType);
    }

    public LUType getCoordinatedLutype(String luName) {
        return coordinated.get(luName);
    }

    public void deleteOldBinFolder(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Saves the discovery rules, given as the studio's JSON text (an object in the rules format of
     * CrawlerRules), to InterfacesManager.discoveryRulesFile(); they are merged over the product
     * baseline when read. Text that is not such an object is refused (IllegalArgumentException).
     */
    public void saveDiscoveryRulesGui(String json) throws IOException {
        Map<String, Object> rules;
        try {
            rules = Json.get().fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {
            }.getType());
            if (rules == null) throw new IllegalArgumentException("no JSON object given");
            CrawlerRules.of(rules);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid discovery rules: " + e.getMessage(), e);
        }
        File file = InterfacesManager.discoveryRulesFile();
        Files.createDirectories(file.toPath().getParent());
        Files.writeString(file.toPath(), Json.get(Json.Feature.NICE).toJson(rules));
    }
}
