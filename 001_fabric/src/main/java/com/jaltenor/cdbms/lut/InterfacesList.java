package com.jaltenor.cdbms.lut;

import java.util.List;
import java.util.Optional;

/**
 * The interfaces declared by the deployed project, with their type and the environments they are
 * active in, without connecting to any of them.
 */
public class InterfacesList {

    private static final InterfacesList instance = new InterfacesList();

    public static InterfacesList getInstance() {
        return instance;
    }

    public List<InterfaceDetails> getAllInterfaces() {
        throw new UnsupportedOperationException("gap");
    }

    /** The interfaces whose type name is one of the filters. */
    public List<InterfaceDetails> getByFilters(List<String> typeNames) {
        throw new UnsupportedOperationException("gap");
    }

    public Optional<InterfaceDetails> getByName(String name) {
        throw new UnsupportedOperationException("gap");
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

        public boolean isActive(String environment) {
            throw new UnsupportedOperationException("gap");
        }
    }
}
