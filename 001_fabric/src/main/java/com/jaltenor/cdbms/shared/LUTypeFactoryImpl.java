package com.jaltenor.cdbms.shared;

import com.jaltenor.cdbms.lut.LUType;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the LU types deployed on this node: loads a deployed LU type, looks types up
 * by name and drops them.
 */
public class LUTypeFactoryImpl {

    private static final LUTypeFactoryImpl INSTANCE = new LUTypeFactoryImpl();
    private static final String REF = "k2_ref";

    private final Map<String, LUType> types = new ConcurrentHashMap<>();

    private LUTypeFactoryImpl() {
    }

    public static LUTypeFactoryImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The deployed LU type; an unknown name throws.
     */
    public LUType getTypeByName(String luName) {
        LUType type = types.get(luName);
        if (type == null) {
            throw new IllegalArgumentException(String.format("LU type %s doesn't exist.", luName));
        }
        return type;
    }

    /**
     * The reference (common area) LU type, when deployed.
     */
    public Optional<LUType> getRefType() {
        return Optional.ofNullable(types.get(REF));
    }

    /**
     * The names of the deployed LU types, in name order.
     */
    public Collection<String> getTypesName() {
        return new TreeSet<>(types.keySet());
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
        return types.remove(luName);
    }
}
