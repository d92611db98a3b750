package com.jaltenor.cdbms.securityProfiles;

import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The security profiles defined in the deployed project and the views they use.
 */
public class SecurityProfilesHolder {
    private static final SecurityProfilesHolder INSTANCE = new SecurityProfilesHolder();

    private volatile Snapshot current;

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
        return snapshot().profiles;
    }

    /**
     * The names of all the views that security profiles use.
     */
    public Collection<String> getAllViews() {
        return snapshot().views;
    }

    /**
     * Reloads the profiles from the deployed project: every profile that a deployed LU type
     * defines on one of its tables, and the views they use.
     */
    public void refresh() {
        Map<String, SecurityProfile> profiles = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> views = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        LUTypeFactoryImpl factory = LUTypeFactoryImpl.getInstance();
        for (String luName : factory.getTypesName()) {
            LuSecurityProfiles lu = factory.getTypeByName(luName).getSecurityProfiles();
            if (lu == null) continue;
            for (LuSecurityProfiles.SecurityProfileInfo info : lu.getSecurityProfilesInfo()) {
                profiles.putIfAbsent(info.getProfile(), new SecurityProfile(info.getProfile(), null));
                if (info.getViewName() != null) views.add(info.getViewName());
            }
        }
        current = new Snapshot(List.copyOf(profiles.values()), Collections.unmodifiableSet(views));
    }

    private Snapshot snapshot() {
        if (current == null) {
            synchronized (this) {
                if (current == null) refresh();
            }
        }
        return current;
    }

    private record Snapshot(List<SecurityProfile> profiles, Set<String> views) {
    }
}
