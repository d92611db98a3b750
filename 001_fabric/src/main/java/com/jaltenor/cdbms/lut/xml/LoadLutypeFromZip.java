package com.jaltenor.cdbms.lut.xml;

import com.jaltenor.cdbms.lut.CdcColumn;
import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbColumn;
import com.jaltenor.cdbms.lut.LudbIndex;
import com.jaltenor.cdbms.lut.LudbJobs;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.cdbms.lut.LudbRelationInfo;
import com.jaltenor.cdbms.lut.SyncProperties;
import com.jaltenor.cdbms.lut.TableObject;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.cdbms.lut.map.BroadwayFlowMapObject;
import com.jaltenor.cdbms.lut.map.MapObject;
import com.jaltenor.cdbms.lut.map.ParserMap;
import com.jaltenor.cdbms.lut.map.SourceQueryMapObject;
import com.jaltenor.cdbms.lut.map.TargetTableMapObject;
import com.jaltenor.cdbms.securityProfiles.LuSecurityProfiles;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.TableSchema;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.XMLUtil;
import com.jaltenor.fabric.fabricdb.metadata.SchemaDDL;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Opens a deployed LU package (a zip of the project files) for reading; closing it removes what
 * was extracted. The package holds {@code project.xml} (the project: {@code <Name>},
 * {@code <Version>}) and {@code lu.xml}, the LU definition:
 * <pre>{@code
 * <LogicalUnit rootTable="customer" instanceIdColumn="customer_id" [syncTimeout="s"] [deleteEntityIfNotExists="true"]
 *              [proactive="true"]>  (proactive: source updates reach the instances as deltas of the instance finder)
 *   (the reference LU k2_ref: no rootTable; each table has [schema="common"], the common schema it lives in)
 *   (the web-service LU k2_ws: no rootTable; its WEBSERVICE functions and graphit/*.graphit files are its web services)
 *   <Table name="orders" [syncMethod="TimeInterval|DecisionFunction"] [syncInterval="s"] [decisionFunction="fn"]
 *          [deleteMethod="All|NonUpdated"] [truncateBeforeSync="true"]>
 *     <Column name="order_id" type="INTEGER|TEXT|REAL" [mandatory="true"] [default="v"]/>
 *     <Index columns="order_id[,c2]" [pk="true"] [unique="true"]/>
 *     <Cdc type="Search" columns="c1[,c2]"/>  (the columns published to the CDC type when rows change)
 *     <Trigger function="checkQuantity"/>  (an LU function run on each row that an INSERT, UPDATE or DELETE in a
 *                                          session's transaction changes in the table, with the change
 *                                          (fabricdb.datachange.TableDataChange) as its only argument; an
 *                                          exception fails the statement)
 *     <Population name="orders_pop" interface="crm" [enabled="false"]>
 *       <Link parentTable="customer" parentColumn="customer_id" column="customer_id"/>  (one per ?, in order; none: ? is the iid)
 *       <Select>SELECT ... FROM orders WHERE customer_id = ?</Select>
 *       <Map source="status" column="order_status"/>  (source columns map by name otherwise)
 *     </Population>
 *     <Population name="notes_pop" flow="customerNotes" [enabled="false"]>  (run by the flow broadway/customerNotes.flow)
 *       <Link parentTable="customer" parentColumn="customer_id" column="customer_id"/>
 *     </Population>
 *   </Table>
 *   <Function name="line_total" class="pkg.Cls" method="lineTotal" [type="DB_FUNCTION|WEBSERVICE|REGULAR"] [category=".."]/>
 *   <Global name="G" value="v"/>
 *   <SecurityProfile name="p"><Table name="orders" filter="order_status = 'OPEN'"|view="SELECT ... FROM orders"/></SecurityProfile>
 *     (for the users whose roles hold p, each table is read through a view: its rows the filter keeps, or the view's query)
 *   <Reference table="schema.table"/>  (a reference table the populations read)
 *   <Parser name="orders" flow="customerOrders"|function="fn" [interface="i"] [affinity="a"] [syncEvery="60"] [enabled="false"]/>
 *     (START_PARSER runs it as the job PARSER LU.orders every syncEvery, with its ARGS as inputs; a parser whose
 *      interface runs as a job of its own gets the INTERFACE job in front of it)
 *   <Job flow="f"|function="fn" [interface="i"] [uid="u"] [executeEvery="60"] [affinity="a"] [active="false"]>
 *     <Param name="k" value="v"/>  (an argument of the job)
 *   </Job>  (each deploy starts it as the USER_JOB LU.f or LU.fn, with interface: a listener keyed by it;
 *            START_JOB USER_JOB NAME='LU.fn' takes its affinity and interval)
 *   <InstanceGroup name="open" interface="crm"><Select>SELECT customer_id FROM orders WHERE ...</Select></InstanceGroup>
 *     (BATCH LU.open runs over the first column of the select's rows)
 * </LogicalUnit>
 * }</pre>
 * A table's populations run after those of the tables they link to; the function classes come
 * from the LU's {@code ludb.jar}. A flow population's flow gets as inputs {@code __iid}, the parent
 * rows {@code _K2_PARENTS_ROWS} (the link columns of the parent table, or the instance id without
 * links), {@code _K2_LU_TYPE}, {@code _K2_POPULATION}, {@code _K2_SYNC_EXECUTION} and
 * {@code _K2_ROW_COUNT} (run once per row written); it writes the rows itself, e.g. with the actors
 * {@code PopulationArgs}, {@code SourceDbQuery} and {@code DbLoad} on the interface {@code fabric}
 * (the instance being synced). BATCH and MIGRATE over the whole LU list its instances with the
 * select of the root table's population, without the conditions that hold a '?'.
 * <p>
 * Each CSV file {@code mtable/<name>.csv} of the package (first line: the column names) is loaded at
 * deploy as the MTable {@code <name>} of the LU (LIST MTABLE LU_NAME=..).
 */
public class LoadLutypeFromZip implements AutoCloseable {

    public static final String PROJECT_FILE = "project.xml";
    public static final String LU_FILE = "lu.xml";

    private final Path dir;
    private final String luName;
    private final long version;

    public LoadLutypeFromZip(File zipFile, String luName, long version) {
        this.luName = luName;
        this.version = version;
        try {
            dir = Files.createTempDirectory("lut-" + luName + "-" + version + "-");
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
                unzip(zip);
            } catch (IOException | RuntimeException e) {
                FileUtils.deleteQuietly(dir.toFile());
                throw e;
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to open LU package " + zipFile + ": " + e.getMessage(), e);
        }
    }

    /** The project file of the package. */
    public File getProjectFile() {
        return file(PROJECT_FILE);
    }

    /** The LU definition file of the package. */
    public File getLuFile() {
        return file(LU_FILE);
    }

    /** Reads the LU type the package defines (its functions are bound later, from the jar). */
    public LUType load() throws Exception {
        LUType lu = new LUType(luName, version);
        Element project = parse(getProjectFile());
        lu.projectName = text(project, "Name");
        lu.projectVersion = text(project, "Version");
        Element root = parse(getLuFile());
        // The reference LU (k2_ref) has no instances, so no root table.
        String rootTable = lu.isRef() || lu.isWs() ? root.getAttribute("rootTable").trim() : required(root, "rootTable");
        lu.getSyncProperties().syncTimeout = root.hasAttribute("syncTimeout") ? Integer.valueOf(root.getAttribute("syncTimeout")) : null;
        lu.deleteEntityIfNotExists = ParamConvertor.toBool(root.getAttribute("deleteEntityIfNotExists"));
        lu.iidProp.proactiveIndicator = ParamConvertor.toBool(root.getAttribute("proactive"));
        lu.iidProp.enabled = lu.iidProp.proactiveIndicator;
        if (root.hasAttribute("storage")) {
            lu.storage = root.getAttribute("storage");
        }
        for (Element t : children(root, "Table")) {
            TableObject table = table(lu, t);
            // The reference LU's tables are keyed by their schema-qualified name.
            String key = lu.isRef() ? table.schemaAndTableName : table.ludbObjectName;
            if (lu.ludbObjects.put(key, table) != null) {
                throw invalid("table " + key + " is defined twice");
            }
            lu.ludbTables.put(table.ludbObjectName, key);
            if (lu.isRef()) {
                lu.refSchemas.add(table.schemaName);
            }
        }
        if (!lu.isRef() && !lu.isWs() || !rootTable.isEmpty()) {
            TableObject rootObject = (TableObject) lu.ludbObjects.get(rootTable);
            if (rootObject == null) {
                throw invalid("root table " + rootTable + " is not defined");
            }
            rootObject.rootObjectInLUDB = true;
            lu.ludbEntityIDColumnObject = column(rootObject, required(root, "instanceIdColumn"), "instanceIdColumn");
        }
        for (Element f : children(root, "Function")) {
            FunctionDef fn = new FunctionDef(required(f, "name"), required(f, "class"), attr(f, "method", f.getAttribute("name")),
                    FunctionDef.FunctionTypes.valueOf(attr(f, "type", "REGULAR")), f.getAttribute("category"));
            lu.addFunction(fn);
        }
        for (Element r : children(root, "Reference")) {
            lu.referenceTables.add(required(r, "table"));
        }
        for (Element g : children(root, "Global")) {
            lu.addGlobal(required(g, "name"), g.getAttribute("value"));
        }
        lu.securityProfiles = securityProfiles(lu, root);
        linkPopulations(lu);
        jobs(lu, root);
        return lu;
    }

    /**
     * The security profiles: per profile and table, the view {@code _k2_sp_<profile>_<table>} that
     * replaces the table (the table's rows the filter keeps, or the given query on the LU's tables).
     */
    private static LuSecurityProfiles securityProfiles(LUType lu, Element root) {
        List<LuSecurityProfiles.SecurityProfileInfo> list = new ArrayList<>();
        for (Element p : children(root, "SecurityProfile")) {
            String name = required(p, "name");
            for (Element t : children(p, "Table")) {
                LudbObject table = lu.ludbObjects.get(required(t, "name"));
                if (table == null) {
                    throw invalid("security profile " + name + " is on the unknown table " + t.getAttribute("name"));
                }
                String view = t.getAttribute("view").trim();
                String filter = t.getAttribute("filter").trim();
                if (view.isEmpty() == filter.isEmpty()) {
                    throw invalid("<Table name=\"" + table.ludbObjectName + "\"> of security profile " + name + " needs either the attribute view or filter");
                }
                list.add(new LuSecurityProfiles.SecurityProfileInfo(name, table.ludbObjectName, "_k2_sp_" + name + "_" + table.ludbObjectName,
                        view.isEmpty() ? "SELECT * FROM " + SchemaDDL.quote(table.ludbObjectName) + " WHERE " + filter : view));
            }
        }
        return new LuSecurityProfiles(list);
    }

    /**
     * Reads the LU's parsers, jobs and instance groups, and the interface its root table is read
     * from.
     */
    private static void jobs(LUType lu, Element root) {
        for (Element p : children(root, "Parser")) {
            ParserMap parser = new ParserMap(lu);
            parser.name = required(p, "name");
            parser.flowName = attr(p, "flow", null);
            parser.functionName = parser.flowName == null ? required(p, "function") : null;
            parser.interfaceName = attr(p, "interface", null);
            parser.affinity = attr(p, "affinity", null);
            parser.syncEvery = attr(p, "syncEvery", null);
            parser.enabled = !p.hasAttribute("enabled") || ParamConvertor.toBool(p.getAttribute("enabled"));
            lu.ludbParserMap.put(parser.name, parser);
        }
        for (Element j : children(root, "Job")) {
            LudbJobs.LudbJob job = new LudbJobs.LudbJob();
            job.flowName = attr(j, "flow", null);
            job.functionName = job.flowName == null ? required(j, "function") : null;
            job.interfaceName = attr(j, "interface", null);
            job.uid = attr(j, "uid", null);
            job.executeEvery = attr(j, "executeEvery", null);
            job.affinity = attr(j, "affinity", null);
            job.active = attr(j, "active", null);
            for (Element a : children(j, "Param")) {
                job.inputParams.put(required(a, "name"), a.getAttribute("value"));
            }
            lu.ludbUserJobs.add(job);
        }
        for (Element g : children(root, "InstanceGroup")) {
            LUType.LudbEntityInclusion group = new LUType.LudbEntityInclusion();
            group.dbConn.put("value", required(g, "interface"));
            group.dbConn.put("sql", text(g, "Select"));
            lu.ludbEntityInclusions.put(required(g, "name"), group);
        }
        TableObject rootObject = lu.getRootObject();
        if (rootObject != null) {
            rootObject.getEnabledTablePopulationObjects().stream().map(p -> p.sourceDBInterfaceName).filter(i -> i != null).findFirst().ifPresent(i -> {
                lu.rootObjectInfo = new LUType.RootObjectInfo();
                lu.rootObjectInfo.sourceDBInterface = i;
            });
        }
    }

    private TableObject table(LUType lu, Element t) {
        TableObject table = new TableObject();
        table.ludbObjectName = required(t, "name");
        // A reference table lives in a common schema ("common" unless given); its rows in
        // _k2_objects_info carry the upper-cased table name.
        table.k2StudioObjectName = lu.isRef() ? table.ludbObjectName.toUpperCase() : table.ludbObjectName;
        table.schemaName = lu.isRef() ? attr(t, "schema", "common") : lu.luName;
        table.schemaAndTableName = TableSchema.concat(table.schemaName, table.ludbObjectName);
        table.syncProperties = syncProperties(t);
        for (Element c : children(t, "Column")) {
            LudbColumn col = new LudbColumn();
            col.name = required(c, "name");
            col.columnType = attr(c, "type", "TEXT").toUpperCase();
            col.mandatory = ParamConvertor.toBool(c.getAttribute("mandatory"));
            col.columnDefaultValue = c.hasAttribute("default") ? c.getAttribute("default") : null;
            col.index = table.ludbColumnMap.size();
            col.ludbObjectName = table.ludbObjectName;
            col.originColumnName = col.name;
            col.k2StudioColumnID = col.name;
            if (table.ludbColumnMap.put(col.name, col) != null) {
                throw invalid("column " + table.ludbObjectName + "." + col.name + " is defined twice");
            }
        }
        if (table.ludbColumnMap.isEmpty()) {
            throw invalid("table " + table.ludbObjectName + " has no columns");
        }
        table.getLudbObjectColumns().putAll(table.ludbColumnMap);
        table.numberOfColumnsInObject = table.ludbColumnMap.size();
        table.indexes = new LudbObject.Indexes();
        for (Element i : children(t, "Index")) {
            LudbIndex index = new LudbIndex();
            index.pk = ParamConvertor.toBool(i.getAttribute("pk"));
            index.unique = index.pk || ParamConvertor.toBool(i.getAttribute("unique"));
            for (String c : required(i, "columns").split(",")) {
                index.columns.add(column(table, c.trim(), "index").name);
            }
            table.indexes.localIndexes.add(index);
        }
        for (Element c : children(t, "Cdc")) {
            List<CdcColumn> columns = new ArrayList<>();
            for (String name : required(c, "columns").split(",")) {
                columns.add(new CdcColumn(column(table, name.trim(), "cdc"), new HashSet<>()));
            }
            if (table.dataChangeIndexes.put(required(c, "type"), columns) != null) {
                throw invalid("CDC type " + c.getAttribute("type") + " is defined twice on table " + table.ludbObjectName);
            }
        }
        for (Element tr : children(t, "Trigger")) {
            table.triggers.add(required(tr, "function"));
        }
        for (Element p : children(t, "Population")) {
            table.tablePopulationObjects.add(population(lu, table, p));
        }
        return table;
    }

    private TablePopulationObject population(LUType lu, TableObject table, Element p) {
        TablePopulationObject pop = new TablePopulationObject(lu, table);
        pop.populationName = required(p, "name");
        pop.objectName = pop.populationName;
        pop.ludbObjectName = table.ludbObjectName;
        pop.enabled = !p.hasAttribute("enabled") || ParamConvertor.toBool(p.getAttribute("enabled"));
        pop.syncProperties = table.syncProperties;
        pop.iidFinderProp.proactiveIndicator = lu.iidProp.proactiveIndicator;
        pop.parentObjectName = table.ludbObjectName;
        for (Element l : children(p, "Link")) {
            LudbRelationInfo link = new LudbRelationInfo();
            link.from.put("table", required(l, "parentTable"));
            link.from.put("column", required(l, "parentColumn"));
            link.to.put("table", table.ludbObjectName);
            link.to.put("column", column(table, required(l, "column"), "link").name);
            link.to.put("populationObjectName", pop.populationName);
            pop.links.add(link);
        }
        if (p.hasAttribute("flow")) {
            return flowPopulation(lu, table, pop, required(p, "flow"));
        }
        pop.sourceDBInterfaceName = required(p, "interface");
        List<Element> select = children(p, "Select");
        if (select.size() != 1 || Util.isEmpty(select.get(0).getTextContent().trim())) {
            throw invalid("population " + pop.populationName + " needs one <Select>");
        }
        pop.sourceDBObjectSelectStatement = select.get(0).getTextContent().trim();
        // The source query's outputs are the source columns; the target takes each from its mapped source column.
        Map<String, String> sourceOf = new LinkedHashMap<>();
        table.ludbColumnMap.keySet().forEach(c -> sourceOf.put(c, c));
        for (Element m : children(p, "Map")) {
            sourceOf.put(column(table, required(m, "column"), "map").name, required(m, "source"));
        }
        // A proactive LU's finder reads each source table by the source columns of the table's key.
        if (lu.iidProp.proactiveIndicator) {
            table.indexes.localIndexes.stream().filter(i -> i.pk).findFirst()
                    .ifPresent(i -> pop.iidFinderProp.sourceTableKey = String.join(",", i.columns.stream().map(sourceOf::get).toList()));
        }
        SourceQueryMapObject source = new SourceQueryMapObject();
        source.mapObjectName = pop.populationName + ".source";
        source.mapObjectID = source.mapObjectName;
        sourceOf.values().forEach(s -> source.outputIDToNameMapping.put(s, s));
        TargetTableMapObject target = new TargetTableMapObject();
        target.mapObjectName = table.ludbObjectName;
        target.mapObjectID = pop.populationName + ".target";
        sourceOf.forEach((col, src) -> {
            MapObject.Argument a = new MapObject.Argument();
            a.sourceObject = source.mapObjectName;
            a.sourceObjectOutputID = src;
            target.arguments.put(col, a);
            target.outputIDToNameMapping.put(col, col);
        });
        pop.setMapObjects(source, target);
        return pop;
    }

    /**
     * A population run by a flow of the package: its map is the flow, then the table (columns by
     * name); the flow writes the rows.
     */
    private TablePopulationObject flowPopulation(LUType lu, TableObject table, TablePopulationObject pop, String flowName) {
        if (!Files.isRegularFile(dir.resolve("broadway").resolve(flowName + ".flow"))) {
            throw invalid("population " + pop.populationName + ": the package has no broadway/" + flowName + ".flow");
        }
        BroadwayFlowMapObject flow = new BroadwayFlowMapObject();
        flow.flowName = flowName;
        flow.mapObjectName = pop.populationName + ".flow";
        flow.mapObjectID = flow.mapObjectName;
        TargetTableMapObject target = new TargetTableMapObject();
        target.mapObjectName = table.ludbObjectName;
        target.mapObjectID = pop.populationName + ".target";
        table.ludbColumnMap.keySet().forEach(col -> {
            flow.outputIDToNameMapping.put(col, col);
            MapObject.Argument a = new MapObject.Argument();
            a.sourceObject = flow.mapObjectName;
            a.sourceObjectOutputID = col;
            target.arguments.put(col, a);
            target.outputIDToNameMapping.put(col, col);
        });
        pop.setMapObjects(flow, target);
        return pop;
    }

    /**
     * Checks each link, records the relations, and orders the populations: a table's populations
     * come one step after the latest table they link to (tables without links come first).
     */
    private static void linkPopulations(LUType lu) {
        Map<String, Integer> order = new HashMap<>();
        for (String table : lu.ludbObjects.keySet()) {
            tableOrder(lu, table, order, new ArrayList<>());
        }
        for (LudbObject o : lu.ludbObjects.values()) {
            TableObject table = (TableObject) o;
            TablePopulationObject last = null;
            for (TablePopulationObject pop : table.tablePopulationObjects) {
                pop.tablePopulationOrder = order.get(lu.ludbTables.get(table.ludbObjectName));
                for (LudbRelationInfo link : pop.links) {
                    String parent = (String) link.from.get("table");
                    lu.ludbPhysicalRelations.computeIfAbsent(parent, k -> new LinkedHashMap<>())
                            .computeIfAbsent(table.ludbObjectName, k -> new ArrayList<>()).add(link);
                }
                // Empty for a population without links: it reads the instance id itself.
                pop.ludbRetrieveParentKeysStatement = pop.links.isEmpty() ? "" : "SELECT DISTINCT " + String.join(", ",
                        pop.links.stream().map(l -> SchemaDDL.quote((String) l.from.get("column"))).toList()) + " FROM " + SchemaDDL.quote(lu.luName) + "." + SchemaDDL.quote((String) pop.links.get(0).from.get("table"));
                if (pop.enabled) {
                    last = pop;
                }
            }
            if (last != null) {
                last.lastInTable = true;
            }
        }
    }

    private static int tableOrder(LUType lu, String table, Map<String, Integer> order, List<String> path) {
        Integer known = order.get(table);
        if (known != null) {
            return known;
        }
        if (path.contains(table)) {
            throw invalid("the population links form a cycle: " + String.join(" -> ", path) + " -> " + table);
        }
        path.add(table);
        int o = 1;
        for (TablePopulationObject pop : ((TableObject) lu.ludbObjects.get(table)).tablePopulationObjects) {
            for (LudbRelationInfo link : pop.links) {
                String parent = (String) link.from.get("table");
                LudbObject parentObject = lu.ludbObjects.get(parent);
                if (parentObject == null) {
                    throw invalid("population " + pop.populationName + " links to the unknown table " + parent);
                }
                link.from.put("column", column(parentObject, (String) link.from.get("column"), "link").name);
                o = Math.max(o, tableOrder(lu, parent, order, path) + 1);
            }
        }
        path.removeLast();
        order.put(table, o);
        return o;
    }

    private static LudbColumn column(LudbObject table, String name, String what) {
        LudbColumn col = table.ludbColumnMap.get(name);
        if (col == null) {
            throw invalid(what + " column " + table.ludbObjectName + "." + name + " is not defined");
        }
        return col;
    }

    private static SyncProperties syncProperties(Element e) {
        SyncProperties p = new SyncProperties();
        if (e.hasAttribute("syncMethod")) {
            p.syncMethod = SyncProperties.SyncMethod.valueOf(e.getAttribute("syncMethod"));
        }
        if (e.hasAttribute("deleteMethod")) {
            p.deleteMethod = SyncProperties.DeleteMethod.valueOf(e.getAttribute("deleteMethod"));
        }
        p.truncateBeforeSync = ParamConvertor.toBool(e.getAttribute("truncateBeforeSync"));
        p.syncInterval = e.hasAttribute("syncInterval") ? Integer.valueOf(e.getAttribute("syncInterval")) : null;
        p.decisionFunction = e.hasAttribute("decisionFunction") ? e.getAttribute("decisionFunction") : null;
        if (p.syncMethod == SyncProperties.SyncMethod.DecisionFunction && Util.isEmpty(p.decisionFunction)) {
            throw invalid("<" + e.getTagName() + "> with syncMethod DecisionFunction needs the attribute decisionFunction");
        }
        return p;
    }

    private static Element parse(File file) throws Exception {
        Document doc = XMLUtil.documentBuilder().parse(file);
        return doc.getDocumentElement();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element e && e.getTagName().equals(tag)) {
                list.add(e);
            }
        }
        return list;
    }

    private static String text(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? "" : list.get(0).getTextContent().trim();
    }

    private static String attr(Element e, String attribute, String def) {
        String v = e.getAttribute(attribute).trim();
        return v.isEmpty() ? def : v;
    }

    private static String required(Element e, String attribute) {
        String v = e.getAttribute(attribute).trim();
        if (v.isEmpty()) {
            throw invalid("<" + e.getTagName() + "> needs the attribute " + attribute);
        }
        return v;
    }

    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException("Invalid " + LU_FILE + ": " + message);
    }

    private File file(String name) {
        File f = dir.resolve(name).toFile();
        if (!f.isFile()) {
            throw new IllegalArgumentException("The LU package of " + luName + " has no " + name);
        }
        return f;
    }

    private void unzip(ZipInputStream zip) throws IOException {
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            Path target = dir.resolve(entry.getName()).normalize();
            if (!target.startsWith(dir)) {
                throw new IOException("Entry outside the package: " + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                Files.copy(zip, target);
            }
        }
    }

    @Override
    public void close() throws Exception {
        FileUtils.deleteDirectory(dir.toFile());
    }
}
