package com.jaltenor.fabric.studio.deploy;

import com.jaltenor.cdbms.lut.LUType;

import java.io.IOException;

/**
 * Deploy support for the development studio: debug deploys from a local bin folder, and saving
 * the discovery rules edited in the studio.
 */
public class StudioDeployUtilManager {
    public static final StudioDeployUtilManager instance = new StudioDeployUtilManager();

    public boolean isStudioDebugDeploy(String jarPath) {
        throw new UnsupportedOperationException("gap");
    }

    public void updateTimesAfterDeployFail(String luName) {
        throw new UnsupportedOperationException("gap");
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

    public void setCoordinatedLutype(String luName, LUType luType) {
        throw new UnsupportedOperationException("gap");
    }

    public void deleteOldBinFolder(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Saves the discovery rules, given as the studio's JSON text.
     */
    public void saveDiscoveryRulesGui(String json) throws IOException {
        throw new UnsupportedOperationException("gap");
    }
}
