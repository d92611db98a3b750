/*
 * Imports one instance's data for an LU from a database reached through a named interface into a
 * freshly attached, empty mdb, then saves it. schemaOf reads the remote schema, drops the excluded
 * tables and rebuilds indexes for the remaining ones. fdbConn attaches the instance and retries
 * until it gets version 0. importData copies the rows in one transfer transaction, save persists
 * the mdb, and the finally block detaches the LU.
 */
package com.jaltenor.fabric.session.command.mdb;

import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.fabricdb.FabricDBConnection;
import com.jaltenor.fabric.fabricdb.cache.MdbCache;
import com.jaltenor.fabric.fabricdb.metadata.Schema;
import com.jaltenor.fabric.fabricdb.metadata.SchemaBuilder;
import com.jaltenor.fabric.fabricdb.metadata.Table;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class MdbImportCommand extends SimpleFabricCommand<CommandDefinition.MDB_IMPORT> {

  @Override
  protected FabricResult boundExecute(FabricSession session,
                                      StatementParams<CommandDefinition.MDB_IMPORT> sp) throws Exception {
    StatementParamsFrame<CommandDefinition.MDB_IMPORT> frame = sp.first();
    String lu = frame.string(CommandDefinition.MDB_IMPORT.LU);
    String iid = frame.string(CommandDefinition.MDB_IMPORT.IID);
    String iFace = frame.string(CommandDefinition.MDB_IMPORT.INTERFACE_NAME);
    List<String> exTables = frame.listOfStrings(CommandDefinition.MDB_IMPORT.EXCLUDED_TABLES);
    String remoteIID = frame.string(CommandDefinition.MDB_IMPORT.REMOTE_IID);

    // The remote connection stays open through import and save and is closed when the method
    // returns or throws.
    try (Connection remoteConn = InterfacesManager.getInstance()
        .getInterface(iFace, session.environment()).getDbConnection()) {

      Schema remoteSchema = schemaOf(remoteConn, lu, exTables);
      // The remote IID defaults to the local IID and is passed to importDb as the `__iid` column
      // value.
      remoteIID = Util.isEmpty(remoteIID) ? iid : remoteIID;
      FabricDBConnection fdbConn = fdbConn(session, lu, iid);
      int rowsImported;
      try {
        rowsImported = importData(remoteConn, fdbConn, remoteSchema, remoteIID);
        // save runs only after importData returns. The detach in finally runs in either case, as
        // long as the LU is attached.
        fdbConn.save(lu, true, session.scope().current());
      } finally {
        if (session.attached().containsKey(lu)) {
          session.connection().detach(lu);
        }
      }
      return FabricResult.rowsAffected(rowsImported);
    }
  }

  static Schema schemaOf(Connection remoteConn, String schema, List<String> exTables) throws SQLException {
    Schema remoteSchema = SchemaBuilder.get(remoteConn).build(schema);
    Table[] updatedTables = filteredTables(exTables, remoteSchema);
    // Indexes are rebuilt for the kept tables only, so no index points at an excluded table.
    return new Schema(remoteSchema.name(), updatedTables, SchemaBuilder.get(remoteConn).buildIndex(remoteSchema.name(), updatedTables).indices, remoteSchema.views, false);
  }


  static int importData(Connection from, Connection to, Schema remoteSchema, String remoteIID) {
    int rowsImported;
    try (MdbDataTransfer dto = new MdbDataTransfer(from, to)) {
      dto.begin();
      // On any failure the transfer is rolled back before the exception is rethrown, and close
      // runs afterwards.
      try {
        rowsImported = dto.importDb(remoteSchema, new MdbDataTransfer.ColumnValue("__iid", remoteIID));
        dto.commit();
      } catch (Exception ex) {
        dto.rollback();
        throw ex;
      }
    }
    return rowsImported;
  }

  // Attaches the instance, retrying until an empty (version 0) mdb is obtained
  private static FabricDBConnection fdbConn(FabricSession session, String lu, String iid) {
    FabricDBConnection c = session.connection();
    // There are at most 10 attempts, each followed on failure by an evict and a 200 ms pause.
    // Breaking out happens before the decrement, so i > 0 marks success. For example, success on
    // the third attempt leaves i = 8, while ten failures end with i = 0 and the exception.
    int i = 10;
    do {
      c.attach(lu, iid, MdbCache.Mode.CACHED_OR_NEW, true, true);
      if (c.version(lu) == 0L) {
        break;
      }
      c.evict(lu);
      Util.sleep(200);
    } while (--i > 0);
    if (i > 0) {
      return c;
    }
    throw new IllegalArgumentException(String.format("Failed to acquire empty mdb for %s.%s", lu, iid));
  }

  /**
   * Excluded names match table names ignoring case.
   */
  private static Table[] filteredTables(List<String> exTables, Schema schema) {
    return Stream.of(schema.tables)
        .filter(t -> exTables.stream().noneMatch(et -> et.equalsIgnoreCase(t.name())))
        .toArray(Table[]::new);
  }

  @Override
  public Set<PermissionActions> requiredPermissions() {
    return EnumSet.of(PermissionActions.WRITE);
  }
}
