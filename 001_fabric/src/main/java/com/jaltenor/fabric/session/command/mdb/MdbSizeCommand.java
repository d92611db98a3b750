/*
 * Returns one row per listed instance of an LU, holding the instance and its stored blob size.
 * Sizes are read through an internal session opened under the caller's auth name. getParams drops
 * frames that have no LU name, but boundExecute reads only the first frame, and the command
 * requires no permissions.
 */
package com.jaltenor.fabric.session.command.mdb;

import com.jaltenor.cdbms.shared.session.FabricSessionService;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Session;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MdbSizeCommand extends SimpleFabricCommand<CommandDefinition.MDB_SIZE> {

  @Override
  public Set<PermissionActions> requiredPermissions() {
    return Collections.emptySet();
  }

  /**
   * Frames whose LU name is null or empty are discarded.
   */
  protected List<StatementParamsFrame<CommandDefinition.MDB_SIZE>> getParams(StatementParams<CommandDefinition.MDB_SIZE> statementParams) {
    return statementParams.params().stream().filter(p -> !Util.isEmpty(luName(p))).collect(Collectors.toList());
  }

  String luName(StatementParamsFrame<CommandDefinition.MDB_SIZE> frame) {
    return frame.string(CommandDefinition.MDB_SIZE.LU_NAME);
  }

  String iid(StatementParamsFrame<CommandDefinition.MDB_SIZE> frame) {
    return ParamConvertor.toString(frame.object(CommandDefinition.MDB_SIZE.IID));
  }

  @Override
  protected FabricResult boundExecute(FabricSession session, StatementParams<CommandDefinition.MDB_SIZE> statementParams) throws Exception {
    Fabric.assertNotFdbOne();
    StatementParamsFrame<CommandDefinition.MDB_SIZE> map = statementParams.first();
    String lu = map.string(CommandDefinition.MDB_SIZE.LU_NAME);
    if (Util.isEmpty(lu)) {
      throw new IllegalArgumentException("Lu name parameter is empty");
    }
    // The IID parameter must be an Object[] or the cast fails. Each element is converted with
    // ParamConvertor.toString for the size lookup, while the row keeps the original element.
    Object[] instancesList = (Object[]) map.object(CommandDefinition.MDB_SIZE.IID);
    if (instancesList == null) {
      throw new IllegalArgumentException("Instances parameter is empty");
    }
    List<Object[]> result = new ArrayList<>(instancesList.length);
    // The internal session is closed after the result is built from the collected rows, so the
    // result does not depend on it.
    try (Session s = FabricSessionService.connectInternal(session.authName())) {
      for (Object iid : instancesList) {
        result.add(new Object[]{iid, s.connection().blobSize(lu, ParamConvertor.toString(iid))});
      }
      return FabricResult.simple(
          new String[]{"Instance", "Size"},
          new Type[]{String.class, Long.class},
          result);
    }
  }
}
