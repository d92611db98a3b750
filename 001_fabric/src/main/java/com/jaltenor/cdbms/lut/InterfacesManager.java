package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.dynamicJDBC.DriversDefinition;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.discovery.rules.CrawlerRules;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The interfaces of the deployed project and the environments they are defined for: loads them,
 * tracks the active environment and hands out the interface of a name in an environment.
 */
public class InterfacesManager {

    private static final InterfacesManager instance = new InterfacesManager();

    public static InterfacesManager getInstance() {
        return instance;
    }

    /** The interface name without the LU prefix it may carry. */
    public static String removeLuName(String interfaceName) {
        throw new UnsupportedOperationException("gap");
    }

    public String getActiveEnvironment() {
        throw new UnsupportedOperationException("gap");
    }

    public void setActiveEnvironment(String environment) {
        throw new UnsupportedOperationException("gap");
    }

    /** Fails, when throwIfMissing is set, if the environment is not deployed. */
    public boolean checkEnvironmentExists(String environment, boolean throwIfMissing) {
        throw new UnsupportedOperationException("gap");
    }

    public Collection<String> getAllEnvironments() {
        throw new UnsupportedOperationException("gap");
    }

    public Set<String> getEnvironmentsFromFile(File file) {
        throw new UnsupportedOperationException("gap");
    }

    public void saveEnvironmentsData(String user, String environmentsXml) {
        throw new UnsupportedOperationException("gap");
    }

    public void reloadEnvironments() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isExists(String interfaceName, String environment) {
        throw new UnsupportedOperationException("gap");
    }

    /** The interface in the active environment, or null. */
    public FabricInterface getInterface(String interfaceName) {
        throw new UnsupportedOperationException("gap");
    }

    /** The interface in the given environment (the active one when null), or null. */
    public FabricInterface getInterface(String interfaceName, String environment) {
        throw new UnsupportedOperationException("gap");
    }

    /** The interface as its concrete type (a DbInterface for a database). */
    public FabricInterface getTypedInterface(String interfaceName, String environment) {
        throw new UnsupportedOperationException("gap");
    }

    public Set<FabricInterface> getAllInterfaces() {
        throw new UnsupportedOperationException("gap");
    }

    public DriversDefinition getInterfaceDriversDefinition(String interfaceName) {
        throw new UnsupportedOperationException("gap");
    }

    public CrawlerRules getDiscoveryRules() {
        throw new UnsupportedOperationException("gap");
    }

    public Map<String, Object> getMergedRules() {
        throw new UnsupportedOperationException("gap");
    }

    public Map<String, Object> getDiscoveryRulesProduct() {
        throw new UnsupportedOperationException("gap");
    }
}
