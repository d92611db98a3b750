/*
 * Base for distributed security commands, adding a check of an action name against the lut name
 * and instance id it is set on.
 */
package com.jaltenor.fabric.session.command.security;

import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.session.command.core.FabricDistributedCommand;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSecurityCommand<T extends CommandDefinition> extends FabricDistributedCommand<T> {

    public boolean validateCommand(String action, String lutName, String iid) {
        PermissionActions permissionAction;
        // An action that is not a PermissionActions constant after upper-casing, or a null action,
        // yields false instead of an exception.
        try {
            permissionAction = PermissionActions.valueOf(action.toUpperCase());
        } catch (Exception e) {
            return false;
        }

        // Example: DEPLOY on LU1 with an empty iid passes, but with iid 7 it throws. ASSIGN_ROLE
        // passes only on * with an empty iid, and actions not listed return true.
        switch (permissionAction) {
            case ASSIGN_ROLE:
                if (!lutName.equals("*") || !StringUtils.isEmpty(iid)) {
                    throw new IllegalArgumentException("ASSIGN_ROLE can only be set on *");
                }
                break;
            case DEPLOY:
            case DROP_LUTYPE:
            case BATCH:
            case DELETE_INSTANCE:
                if (!StringUtils.isEmpty(iid)) {
                    throw new IllegalArgumentException(String.format("%s can only be set on <LU> or *", action.toUpperCase()));
                }
                break;
        }
        return true;
    }
}
