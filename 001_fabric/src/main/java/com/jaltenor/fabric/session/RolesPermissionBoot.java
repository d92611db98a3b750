/*
 * When rolesPrivileges.json exists in the config directory, this boot step reads it through an
 * internal session. It creates each listed role and grants its permissions, creates each listed
 * apikey and assigns its roles, and then deletes the file. The JSON maps role names to permission
 * lists and apikey names to role lists. A failing statement is logged and skipped, so one bad
 * role, grant or assignment does not stop the rest.
 */
package com.jaltenor.fabric.session;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.boot.BootContext;
import com.jaltenor.fabric.boot.BootModule;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class RolesPermissionBoot implements BootModule {

    private static final Log log = Log.a(RolesPermissionBoot.class);
    private static final String ROLES_PRIVILEGES_FILE_NAME = "rolesPrivileges.json";

    @Override
    public void start(BootContext bootContext, Map<String, String> options) throws Exception {
        Path path = Util.configDir().resolve(ROLES_PRIVILEGES_FILE_NAME);
        if (isFileExists(path)) {
            try (Session session = FabricSessionService.connectInternal("rolesPermissionBoot")) {
                session.updateSession("", true);
                Input input = loadFromFile(path);
                // Roles are processed before apikeys, so they exist by the time they are assigned
                // to apikeys. Either section may be absent from the file.
                if (input.roles != null) input.roles.forEach((k, v) -> createRoleAndGrantPermissions(session, k, v));
                if (input.apikeys != null) input.apikeys.forEach((k, v) -> createAndAssignApikey(session, k, v));
            }
            // Deletion runs after the session closes. If reading or parsing the file throws, start
            // exits first and the file stays in place.
            deleteFile(path);
        }
    }

    @Override
    public void stop(BootContext b) {
    }

    private boolean isFileExists(Path path) {
        return Files.exists(path);
    }

    private void deleteFile(Path path) throws IOException {
        Files.deleteIfExists(path);
    }

    /**
     * Gson fills these fields from the JSON keys "roles" and "apikeys"; a missing key leaves its
     * field null.
     */
    static class Input {
        Map<String, List<String>> roles;
        Map<String, List<String>> apikeys;
    }

    private Input loadFromFile(Path path) throws IOException {
        Gson gson = Json.get().gson();
        try (JsonReader reader = gson.newJsonReader(Files.newBufferedReader(path))) {
            return gson.fromJson(reader, Input.class);
        }
    }

    private void createRoleAndGrantPermissions(Session session, String roleName, List<String> roles) {
        try (PreparedStatement stmt = session.prepareStatement("CREATE ROLE ?")) {
            // The inner catch covers binding and execution, so when creation fails the role's
            // grants are skipped with only a warning. The outer catch covers preparing or closing
            // the statement.
            try {
                stmt.setString(1, roleName);
                stmt.execute();
                grant(session, roleName, roles);

            } catch (SQLException e) {
                log.warn("Failed to create role {}", roleName);
            }
        } catch (SQLException e) {
            log.error("Failed to create role " + roleName, e);
        }
    }

    private void grant(Session session, String roleName, List<String> roles) {
        try (PreparedStatement stmt = session.prepareStatement("GRANT ? ON * TO ?")) {
            // One prepared statement is reused for every permission, with both parameters rebound
            // each time. A failed grant is logged and the loop continues.
            for (String permission : roles) {
                try {
                    stmt.setString(1, permission);
                    stmt.setString(2, roleName);

                    stmt.execute();
                } catch (SQLException e) {
                    log.warn("Failed to grant {} to {} exception {}", permission, roleName, e.getMessage());
                }
            }

        } catch (SQLException e) {
            log.error("Failed to grant permissions to role " + roleName, e);
        }
    }

    private void createAndAssignApikey(Session session, String apikeyName, List<String> roles) {
        try (PreparedStatement stmt = session.prepareStatement("CREATE TOKEN ?")) {
            // As with roles, a failed token creation skips that apikey's role assignments.
            try {
                stmt.setString(1, apikeyName);
                stmt.execute();
                assignRolesToApiKey(session, apikeyName, roles);
            } catch (SQLException e) {
                log.warn("Failed to create apikey {}", apikeyName);
            }
        } catch (SQLException e) {
            log.error("Failed to create apikey " + apikeyName, e);
        }
    }

    private void assignRolesToApiKey(Session session, String apikeyName, List<String> roles) {
        try (PreparedStatement stmt = session.prepareStatement("assign role ? to token ?")) {
            for (String r : roles) {
                try {
                    stmt.setString(1, r);
                    stmt.setString(2, apikeyName);

                    stmt.execute();
                } catch (SQLException e) {
                    log.warn("Failed to assign role {} to apikey {} exception {}", r, apikeyName, e.getMessage());
                }
            }

        } catch (SQLException e) {
            log.error("Failed to assign roles to apikey " + apikeyName, e);
        }
    }
}
