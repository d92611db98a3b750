/*
 * Builds an XML description of one logical unit's table populations, writes it to a file, and can
 * copy a bundled flow resource into the project. scanLuType creates an "lu" root element and calls
 * deepScanLuType for each population. deepScanLuType fills in defaulted finder properties, creates
 * a "table" element, and nests it under its parent's element, which buildParent locates. The
 * instance fields docNodes and addedTables are shared across those calls and persist across
 * scanLuType calls on the same instance. Errors are recorded in the static executionLog rather
 * than thrown.
 */
package com.jaltenor.fabric.session.debug;

import com.google.common.base.Joiner;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbRelationInfo;
import com.jaltenor.cdbms.lut.TablePopulation;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.cdbms.shared.ExecutionLog;
import com.jaltenor.cdbms.shared.LUTypeFactoryImpl;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.cdbms.shared.logging.LogEntry;
import com.jaltenor.cdbms.shared.logging.MsgId;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.XMLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MdbFinderService {
    protected static Log log = Log.a(MdbFinderService.class);
    /**
     * Maps upper-cased table names to their created elements; because both the stored keys and the
     * lookups are upper-cased, parent lookup ignores case.
     */
    private Map<String, Element> docNodes = new HashMap<>();
    /**
     * Set once any table element is appended, and decides whether scanLuType writes the XML or
     * truncates the file.
     */
    private boolean addedTables;
    protected static ExecutionLog executionLog = new ExecutionLog();

    /**
     * Reads the proactive indicator from the population reached through this node's first map
     * object, not from the node itself.
     */
    private boolean isMdbFinder(TablePopulationObject popNode) {
        MapObject firstMapObject = popNode.getFirstMapObject();
        TablePopulationObject obj = (TablePopulationObject) firstMapObject.getPopulation();
        if (obj.iidFinderProp.proactiveIndicator) {
            return true;
        }
        return false;
    }

    /**
     * Adds one table element for the population, and mutates its iidFinderProp by filling defaults
     * before any attribute is read, so the order of steps matters.
     */
    private void deepScanLuType(Document doc, LUType lut, Element rootDocNode, TablePopulation popNode, String defaultKeyspace) {
        TablePopulationObject luNode = (TablePopulationObject) popNode;
        String tableName = popNode.getParentObjectName();
        boolean isMdb = isMdbFinder(luNode);
        // Outside isFdbOne mode, only populations that pass isMdbFinder produce an element.
        if (!Utils.isFdbOne && !isMdb)
            return;

        // An empty source table defaults to the parent object name, an empty schema to the LU
        // keyspace passed in, and an empty dbInterface to the population's source interface.
        if (Util.isEmpty(luNode.iidFinderProp.sourceTable))
            luNode.iidFinderProp.sourceTable = tableName;


        if (Util.isEmpty(luNode.iidFinderProp.sourceSchema))
            luNode.iidFinderProp.sourceSchema = defaultKeyspace;

        if(Util.isEmpty(luNode.iidFinderProp.dbInterface))
            luNode.iidFinderProp.dbInterface = luNode.sourceDBInterfaceName;

        // For reference LUs the target name is qualified with the schema parsed from the first
        // name the reference type's normalize returns; with an empty list the schema passed to
        // concat is null.
        if (lut.isRef()) {
            Optional<LUType> refLu = LUTypeFactoryImpl.getInstance().getRefType();
            if (refLu.isPresent()) {
                List<String> tableSchema = refLu.get().normalize(luNode.getParentObjectName());
                String schema = !Util.isEmpty(tableSchema) ? TableSchema.parse(tableSchema.get(0)).schemaName : null;
                luNode.iidFinderProp.targetTableName = TableSchema.concat(schema, luNode.getParentObjectName());
            } else {
                luNode.iidFinderProp.targetTableName = luNode.getParentObjectName();
            }
        } else {
            luNode.iidFinderProp.targetTableName = luNode.getParentObjectName();
        }

        Element table = doc.createElement("table");
        setTableAttribute(table, luNode.iidFinderProp.sourceSchema, "keyspace");
        
        // For MDB finders the subName is appended after "$", e.g. sourceTable "ORDERS" and subName
        // "A" give name "ORDERS$A"; otherwise the parent object name is used.
        String sourceTable = "";
        if (isMdb) {
            sourceTable = luNode.iidFinderProp.sourceTable;
            if (!Util.isEmpty(luNode.iidFinderProp.subName)) {
                sourceTable += "$" + luNode.iidFinderProp.subName;
            }
        } else {
            sourceTable = luNode.getParentObjectName();
        }
        setTableAttribute(table, sourceTable, "name");
        setTableAttribute(table, luNode.iidFinderProp.sourceTableKey, "key");
        setTableAttribute(table, luNode.iidFinderProp.dbInterface, "dbInterface");
        // The isFdbOne flag selects between two attribute sets; additionalParent is written in
        // both.
        if (Utils.isFdbOne) {
            setTableAttribute(table, "" + isMdb, "isMdb");
            setTableAttribute(table, luNode.iidFinderProp.targetTableName, "targetName");
            // targetColumns is the key set of the table object's column map joined with commas, in
            // that map's iteration order.
            setTableAttribute(table,  Joiner.on(",").join(luNode.getTableObject().getLudbObjectColumns().keySet()), "targetColumns");
        } else {
            setTableAttribute(table, luNode.iidFinderProp.isStoreData, "stored");
            setTableAttribute(table, luNode.iidFinderProp.isCrossIid, "isCrossIID");
            setTableAttribute(table, luNode.iidFinderProp.timeToLive, "ttl");
            setTableAttribute(table, luNode.iidFinderProp.targetTableName, "targetTableName");
        }
        setTableAttribute(table, luNode.iidFinderProp.additionalParent, "additionalParent");

        // An explicit luid keeps the table under the given root. For non-reference LUs,
        // buildParent may set parentKey and redirect the table under its parent's element.
        String iidFinderLuid = luNode.iidFinderProp.luId;
        if (!Util.isEmpty(iidFinderLuid)) {
            table.setAttribute("luid", iidFinderLuid);
        } else if (!lut.isRef) {
            String parentTable = buildParent(lut, luNode, table);
            // The parent is found only if its population was visited earlier, since docNodes fills
            // as the loop runs; a null or unseen parent leaves the table under the root.
            Element parentDocNode = docNodes.get(parentTable == null ? null : parentTable.toUpperCase());
            if (parentDocNode != null)
                rootDocNode = parentDocNode;
        }

        // A later population with the same upper-cased table name replaces this entry as the
        // parent target.
        docNodes.put(tableName.toUpperCase(), table);
        rootDocNode.appendChild(table);
        addedTables = true;
    }

    /**
     * Values that Util.isEmpty reports as empty produce no attribute at all.
     */
    private void setTableAttribute(Element table, String value, String attrName) {
        if (! Util.isEmpty(value)) {
            table.setAttribute(attrName, value);
        }
    }
    // Sets the "parentKey" attribute from the physical relations and returns the parent table name, or null if none.
    private String buildParent(LUType luType, TablePopulationObject population, Element table) {
        // The outer key is the source table name; the inner map is keyed by LUDB object name.
        Map<String, Map<String, List<LudbRelationInfo>>> rels = luType.ludbPhysicalRelations;

        Iterator it = rels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Map<String, List<LudbRelationInfo>>> entry = (Map.Entry) it.next();
            String sourceTableName = entry.getKey();
            Map<String, List<LudbRelationInfo>> relsByObject = entry.getValue();

            // An exact-name lookup comes first, then a case-insensitive scan; when several keys
            // match ignoring case, the last one iterated wins.
            List<LudbRelationInfo> relations = relsByObject.get(population.getLudbObjectName());
            if (relations == null) {
                String ludbObjectUpper = population.getLudbObjectName().toUpperCase();
                for (String key : relsByObject.keySet()) {
                    if (key.toUpperCase().equals(ludbObjectUpper))
                        relations = relsByObject.get(key);
                }
            }
            if (relations != null) {
                StringBuilder keyBuilder = new StringBuilder();
                boolean first = true;
                // Only relations whose target population name equals this population's objectName
                // count, each adding "toColumn=fromColumn", e.g. two give "C1=P1,C2=P2".
                for (LudbRelationInfo rel : relations) {
                    if (((String) rel.to.get("populationObjectName")).equals(population.objectName)) {
                        if (!first)
                            keyBuilder.append(",");
                        keyBuilder.append((String) rel.to.get("column"))
                                .append("=")
                                .append((String) rel.from.get("column"));
                        first = false;
                    }
                }
                // The first source table yielding a non-empty key wins, so the map's iteration
                // order decides between several matches.
                if (keyBuilder.length() != 0) {
                    table.setAttribute("parentKey", keyBuilder.toString());
                    return sourceTableName;
                }
            }
        }
        return null;
    }

    /**
     * Builds the XML for one LU and writes it to fileName; the returned value is the local
     * counter.
     */
    public int scanLuType(LUType lut, String fileName, List<Object[]> res) {
        int resNum = 0;
        try {
            DocumentBuilder docBuilder = XMLUtil.documentBuilder();

            // A disabled iid mode is only logged, and the scan still proceeds.
            if (!lut.iidProp.enabled)
                executionLog.add(new LogEntry("IidFinder mode was not defined for LU " + lut.luName, LogEntry.Level.INFO, MsgId.APPLICATION_INFO));

            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("lu");
            doc.appendChild(rootElement);

            // The defaulted keyspace is stored back into lut.iidProp and then handed to every
            // deepScanLuType call as its default schema.
            if (Util.isEmpty(lut.iidProp.sourceSchema))
                lut.iidProp.sourceSchema = lut.luName;

            setTableAttribute(rootElement, lut.iidProp.deleteInstance, "deleteInstance");
            setTableAttribute(rootElement, lut.iidProp.sourceSchema, "keyspace");
            setTableAttribute(rootElement, lut.luName, "name");
            // The refLu marker is written only in isFdbOne mode.
            if (Utils.isFdbOne && lut.isRef())
                setTableAttribute(rootElement, "true", "refLu");
            // Declares the XML Schema instance namespace and the schema location for the document.
            setTableAttribute(rootElement, "http://www.w3.org/2001/XMLSchema-instance", "xmlns:xsi");
            setTableAttribute(rootElement, "https://cloud.vendor.example/static/xsd/iid_finder.xsd", "xsi:noNamespaceSchemaLocation");

            for (TablePopulation tablePopulation : lut.getPopulationCollection()) {
                deepScanLuType(doc, lut, rootElement, tablePopulation, lut.iidProp.sourceSchema);
            }

            // With no tables, the file is created if missing and truncated to zero length instead
            // of holding an empty lu element.
            if (addedTables) {
                Transformer transformer = XMLUtil.createTransformer();
                // Sets a two-space indent amount through the Apache XSLT output property.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                DOMSource source = new DOMSource(doc);
                StreamResult result = new StreamResult(new File(fileName));
                transformer.transform(source, result);
                executionLog.add(new LogEntry("File saved at " + fileName, LogEntry.Level.INFO, MsgId.APPLICATION_INFO));
            } else {
                try (RandomAccessFile file = new RandomAccessFile(fileName, "rw")) {
                    file.setLength(0);
                }
                executionLog.add(new LogEntry("Empty file saved at " + fileName, LogEntry.Level.INFO, MsgId.APPLICATION_INFO));
            }
            // When the projectDir system property is set, StreamSync.flow is copied into the LU's
            // Broadway folder only if no file exists there, so existing copies are never
            // overwritten.
            if (Utils.isFdbOne) {
                String projectDir = System.getProperty("projectDir");
                if (!Util.isEmpty(projectDir)) {
                    String streamSyncBwFile = "StreamSync.flow";
                    String bwName = String.format("%s/Implementation/LogicalUnits/%s/Broadway/%s", projectDir, lut.luName, streamSyncBwFile);
                    File bw = new File(bwName);
                    if (!bw.exists()) {
                        ExportResource("/actors/StreamSync.flow", bwName);
                    }
                }
            }

        } catch (ParserConfigurationException | TransformerException | IOException pce) {
            // Parser, transformer and I/O failures are logged, and the method still returns
            // normally.
            executionLog.add(new LogEntry(pce));
        }
        return resNum;
    }

    /**
     * Copies a classpath resource to targetName in 4096-byte chunks; exceptions are logged rather
     * than rethrown, and both streams are closed in the finally block.
     */
    public static void ExportResource(String resourceName, String targetName) {

        InputStream stream = null;
        OutputStream resStreamOut = null;

        try {
            stream = MdbFinderService.class.getResourceAsStream(resourceName);
            if (stream == null) {
                log.error("Failed to get BW file " + resourceName);
            }

            int readBytes;
            byte[] buffer = new byte[4096];
            resStreamOut = new FileOutputStream(targetName);
            // The loop ends when read returns zero or -1.
            while ((readBytes = stream.read(buffer)) > 0) {
                resStreamOut.write(buffer, 0, readBytes);
            }

        } catch (Exception ex) {
            log.error("Failed to process BW file " + resourceName, ex);
        } finally {
            try {
                if (stream != null)
                    stream.close();
                if (resStreamOut != null)
                    resStreamOut.close();
            } catch (IOException e) {
                log.error("Failed to close process BW file " + resourceName, e);
            }
        }
    }

}
