package com.jaltenor.cdbms.lut;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The interfaces declared by the deployed project, with their type and the environments they are
 * active in, without connecting to any of them.
 */
public class InterfacesList {

    private static final InterfacesList instance = new InterfacesList();

    public static InterfacesList getInstance() {
        return instance;
    }

    /** Every interface some deployed environment defines, in name order. */
    public List<InterfaceDetails> getAllInterfaces() {
        Map<String, InterfaceDetails> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        InterfacesManager.getInstance().getAllInterfaces().forEach(i -> all.putIfAbsent(i.getName(), new InterfaceDetails(i.getName(), i.getInterfaceTypeName())));
        return new ArrayList<>(all.values());
    }

    /** The interfaces whose type name is one of the filters (ignoring case). */
    public List<InterfaceDetails> getByFilters(List<String> typeNames) {
        return getAllInterfaces().stream().filter(i -> typeNames.stream().anyMatch(t -> t.trim().equalsIgnoreCase(i.getInterfaceTypeName()))).toList();
    }

    public Optional<InterfaceDetails> getByName(String name) {
        return getAllInterfaces().stream().filter(i -> i.getName().equalsIgnoreCase(InterfacesManager.removeLuName(name))).findFirst();
    }

    /** One declared interface. */
    public static class InterfaceDetails {
        private final String name;
        private final String interfaceTypeName;

        public InterfaceDetails(String name, String interfaceTypeName) {
            this.name = name;
            this.interfaceTypeName = interfaceTypeName;
        }

        public String getName() {
            return name;
        }

        public String getInterfaceTypeName() {
            return interfaceTypeName;
        }

        /** Whether the environment defines the interface. */
        public boolean isActive(String environment) {
            return InterfacesManager.getInstance().isExists(name, environment);
        }
    }
}
