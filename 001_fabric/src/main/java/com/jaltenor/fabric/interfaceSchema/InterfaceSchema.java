/*
 * Contract for reading schemas, tables, keys and table details through a named interface, with
 * most filters and flags passed as strings.
 */
package com.jaltenor.fabric.interfaceSchema;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public interface InterfaceSchema {
     List<SchemaCatalog> getSchemas(String interfaceName, String catalog, String schema, Supplier<Connection> connectionSupplier) throws Exception;

     List<Map<String,Object>> getFksList(String interfaceName, String catalog , String tableName, String schema) throws Exception;
     List<Map<String,Object>> getPksList(String interfaceName, String catalog , String tableName, String schema) throws Exception;
     /**
      * SchemaStringify reads TABLE_NAME and REMARKS from each returned row.
      */
     List<Map<String,Object>> getTables(String interfaceName, String space, String catalog, String table, String schema, String isInterface, String luType) throws Exception;
     /**
      * SchemaStringify passes tableNames as one comma-separated string and both flags as "true",
      * then looks each table up in the result by its name.
      */
     Map<String, InterfaceSchemaLogic.TableInfoResult> getTablesInfo(String interfaceName, String catalog, String schema, String tableNames, String environment, String isInterface, String requiredDataOnly, String luType) throws Exception;
     Object getTableInfo(String interfaceName, String catalog, String tableName, String schema, String isInterface, String calcknAsPseudo, String requiredDataOnly, String enableCache, String raw) throws Exception;
}
