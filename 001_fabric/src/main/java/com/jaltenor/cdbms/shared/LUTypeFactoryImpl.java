package com.jaltenor.cdbms.shared;

import com.jaltenor.cdbms.lut.LUType;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * The registry of the LU types deployed on this node: loads a deployed LU type, looks types up
 * by name and drops them.
 */
public class LUTypeFactoryImpl {

    private static final LUTypeFactoryImpl INSTANCE = new LUTypeFactoryImpl();

    private LUTypeFactoryImpl() {
    }

    public static LUTypeFactoryImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The deployed LU type; an unknown name throws.
     */
    public LUType getTypeByName(String luName) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The reference (common area) LU type, when deployed.
     */
    public Optional<LUType> getRefType() {
        throw new UnsupportedOperationException("gap");
    }

    public Collection<String> getTypesName() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Loads the deployed artifacts of an LU at a version and registers the type; null when it
     * cannot be loaded.
     */
    public LUType createLUtype(String luName, long version, Set<String> wsMethods) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Unregisters an LU type; returns it, or null when it was not deployed here.
     */
    public LUType drop(String luName) {
        throw new UnsupportedOperationException("gap");
    }
}
