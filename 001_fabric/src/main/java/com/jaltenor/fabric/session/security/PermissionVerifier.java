/*
 * Checks whether a session's user may perform permission actions by turning them into action names
 * plus an LU type and iid scope and passing these to session.authorize. The set-based check always
 * adds ALL to the requested actions and takes its scope from normalize, and the single-action and
 * assert methods build on it. The four-argument check takes its scope from the caller instead.
 * Failing asserts raise UnauthorizedException naming the user and the actions.
 */
package com.jaltenor.fabric.session.security;

import com.jaltenor.cdbms.exceptions.UnauthorizedException;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.FabricSession;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PermissionVerifier {
    /**
     * Passes if the session grants either this action or ALL for the given LU type and iid; the
     * error message names the action and LU type but not the iid.
     */
    public static void verifyUserPermissions(FabricSession session, PermissionActions action, String lutName, String iid) {
        String[] methods = {action.toString(), PermissionActions.ALL.toString()};
        if (!session.authorize(methods, lutName, iid))
            throw new UnauthorizedException(String.format("%s is not allowed to perform %s, LuType = %s", session.getUser().name(), action.name(), lutName));
    }

    /**
     * Derives {lutName, iid} for an action: the global admin actions use "*" for both, DROP_LUTYPE
     * sets only iid to "*", DEPLOY and BATCH set only iid to the empty string, and any other
     * action leaves both null.
     */
    private static String[] normalize(PermissionActions action) {
        String lutName = null;
        String iid = null;

        switch (action) {
            case ACTIVATE_KEY:
            case ASSIGN_ROLE:
            case ASSIGN_SECURITY_PROFILE:
            case DEPLOY_ENVIRONMENTS:
            case SET_GLOBAL_GLOBAL:
            case SET_GLOBAL_ENVIRONMENT:
            case SET_ENVIRONMENT:
            case BI_ADMIN:
            case BROADWAY:
                iid = "*";
                lutName = "*";
                break;
            case DROP_LUTYPE:
                iid = "*";
                break;
            case DEPLOY:
            case BATCH:
                iid = "";
                break;
        }
        return new String[]{lutName, iid};
    }

    public static boolean verifyUserPermissions(FabricSession session, PermissionActions action) {
        return verifyUserPermissions(session, EnumSet.of(action));
    }

    public static void assertPermission(FabricSession session, PermissionActions neededPermission) {
        assertAnyPermission(session, neededPermission);
    }

    /**
     * Returns at the first action the user holds; with no arguments the loop never runs and it
     * throws with an empty [] list.
     */
    public static void assertAnyPermission(FabricSession session, PermissionActions... neededPermission) {
        for (PermissionActions p : neededPermission) {
            if (verifyUserPermissions(session, p))
                return;
        }

        throw new UnauthorizedException(session.getUser().name() + " is not allowed to perform this action [" + Stream.of(neededPermission).map(Enum::name).collect(Collectors.joining(", ")) + "]");
    }

    /**
     * Input that Util.isEmpty treats as empty passes without calling authorize.
     */
    public static boolean verifyUserPermissions(FabricSession session, Set<PermissionActions> actions) {
        if (Util.isEmpty(actions)) {
            return true;
        }

        // Works on a copy, so the caller's set is never modified; adding ALL lets a holder of ALL
        // pass any check.
        if (!actions.contains(PermissionActions.ALL))
            actions = appendSet(actions, PermissionActions.ALL);

        // Takes one action whose normalized pair has a non-null part, otherwise both null.
        // Example: {DEPLOY} becomes {DEPLOY, ALL}; DEPLOY gives {null, ""} and ALL gives {null,
        // null}, which the filter drops, so authorize gets the DEPLOY and ALL names with LU type
        // null and iid "".
        String[] lutAndIid = actions.stream()
                .map(PermissionVerifier::normalize)
                .filter(arr -> arr[0] != null || arr[1] != null)
                .findAny().orElse(new String[]{null, null});
        return session.authorize(actions.stream().map(Object::toString).collect(Collectors.toSet()).toArray(new String[]{}), lutAndIid[0], lutAndIid[1]);
    }

    /**
     * EnumSet.copyOf needs a non-empty collection or an EnumSet; the empty check above keeps empty
     * input from reaching here.
     */
    private static Set<PermissionActions> appendSet(Set<PermissionActions> set, PermissionActions action) {
        EnumSet<PermissionActions> permissionActions = EnumSet.copyOf(set);
        permissionActions.add(action);
        return permissionActions;
    }


}
