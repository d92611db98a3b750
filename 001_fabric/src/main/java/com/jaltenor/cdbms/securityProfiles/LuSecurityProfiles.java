package com.jaltenor.cdbms.securityProfiles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The security profiles an LU type defines: for each profile and table, the view that replaces
 * the table for users holding that profile.
 */
public class LuSecurityProfiles {
    private final List<SecurityProfileInfo> securityProfilesInfo;

    public LuSecurityProfiles(List<SecurityProfileInfo> securityProfilesInfo) {
        this.securityProfilesInfo = new ArrayList<>(securityProfilesInfo);
    }

    /**
     * One profile on one table and its view (its name and the query it is).
     */
    public static class SecurityProfileInfo {
        private final String profile;
        private final String table;
        private final String viewName;
        private final String viewQuery;

        public SecurityProfileInfo(String profile, String table, String viewName, String viewQuery) {
            this.profile = profile;
            this.table = table;
            this.viewName = viewName;
            this.viewQuery = viewQuery;
        }

        public String getProfile() {
            return profile;
        }

        public String getTable() {
            return table;
        }

        public String getViewName() {
            return viewName;
        }

        public String getViewQuery() {
            return viewQuery;
        }
    }

    public Collection<SecurityProfileInfo> getSecurityProfilesInfo() {
        return securityProfilesInfo;
    }

    /**
     * The profiles defined on the table (matched ignoring case), in definition order.
     */
    public List<String> getSecurityProfiles(String table) {
        return securityProfilesInfo.stream().filter(i -> i.table.equalsIgnoreCase(table))
                .map(i -> i.profile).collect(Collectors.toList());
    }

    /**
     * The view of the profile on the table, or null when the profile is not defined there.
     */
    public String getViewName(String profile, String table) {
        return securityProfilesInfo.stream().filter(i -> i.table.equalsIgnoreCase(table) && i.profile.equals(profile))
                .map(i -> i.viewName).findFirst().orElse(null);
    }
}
