package com.jaltenor.cdbms.securityProfiles;

import java.util.Collection;

/**
 * The security profiles defined in the deployed project and the views they use.
 */
public class SecurityProfilesHolder {
    private static final SecurityProfilesHolder INSTANCE = new SecurityProfilesHolder();

    private SecurityProfilesHolder() {
    }

    public static SecurityProfilesHolder instance() {
        return INSTANCE;
    }

    /**
     * A defined security profile.
     */
    public static class SecurityProfile {
        private final String name;
        private final String description;

        public SecurityProfile(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        /**
         * The description, or null when none was given.
         */
        public String getDescription() {
            return description;
        }
    }

    public Collection<SecurityProfile> getSecurityProfiles() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The names of all the views that security profiles use.
     */
    public Collection<String> getAllViews() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Reloads the profiles from the deployed project.
     */
    public void refresh() {
        throw new UnsupportedOperationException("gap");
    }
}
