/*
 * Serves the catalog web endpoints over a graph repository opened per call in try-with-resources,
 * plus job records and project CSV files. Manual overrides are saved after making sure a data
 * discovery job is running. Entity lookups return one version or a delta between two, and cycle
 * and page-rank queries take platform and schema ids built the same way. Classification entries
 * are split by type into CSV files under the SharedObjects Discovery Mtable folder, which is then
 * reloaded. Crawler status merges job records, plugin rules and graph status records. The bean
 * keeps no instance state; the constants double as classification types and CSV base names.
 */
package com.jaltenor.fabric.session.managedbean.catalog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.JobsUtils;
import com.jaltenor.cdbms.jobs.api.JobsApi;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.MTableDeployUtil;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.discovery.ManualOverrideStatus;
import com.jaltenor.discovery.StatusRecord;
import com.jaltenor.discovery.graph.CrawlerJobStatus;
import com.jaltenor.discovery.graph.ManualOverrideService;
import com.jaltenor.discovery.graph.neo4j.SchemaModelCollectorService;
import com.jaltenor.discovery.graph.neo4j.SchemaModelNeo4jConverter;
import com.jaltenor.discovery.graph.neo4j.repo.GraphDbRepo;
import com.jaltenor.discovery.graph.neo4j.repo.Neo4jRepo;
import com.jaltenor.discovery.rules.CrawlerRules;
import com.jaltenor.discovery.schema.delta.VersionedDeltaFinder;
import com.jaltenor.discovery.schema.structure.SchemaModel;
import com.jaltenor.fabric.api.BaseMB;
import com.jaltenor.fabric.api.endpoint.Endpoint.MethodType;
import com.jaltenor.fabric.api.endpoint.Endpoint.param;
import com.jaltenor.fabric.api.endpoint.Endpoint.webService;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.neo4j.driver.exceptions.ServiceUnavailableException;

public class GraphDbMBHidden extends BaseMB.SimpleMb {
    private final static Log log = Log.a(GraphDbMBHidden.class);
    /**
     * Each constant is both a classification "type" value matched in incoming entries and the base
     * name of the CSV file written for it; writeToCSV also strips these names plus "_" from
     * written values.
     */
    public static final String DATA_PROFILING = "data_profiling";
    public static final String METADATA_PROFILING = "metadata_profiling";
    public static final String PII_PROFILING = "pii_profiling";
    public static final String MASKING_SETUP = "catalog_classification_generators";


    @Override
    protected String[] tags() {
        return new String[]{"catalog"};
    }


    /**
     * Starts the data discovery job only when the jobs API reports it is not already running, so
     * repeated saves do not start duplicates. The check and start are separate calls, so two
     * concurrent saves can both see no running job. The incoming list is serialized back to a JSON
     * string for the override service, whose result is returned as is.
     */
    @webService(verb = MethodType.POST, path = "catalog/save-manual-changes")
    public String saveManualChanges(@param(name = "jsonSchemaArray", required = true) List<Map<String, Object>> jsonSchemaArray) throws Exception {
        try (var graphDbRepo = new Neo4jRepo(false)) {
            ManualOverrideService service = new ManualOverrideService(graphDbRepo);
            if (!JobsUtils.isJobRunning(JobEntity.JobType.DATA_DISCOVERY_JOB, "DATA_DISCOVERY_JOB", "DATA_DISCOVERY_JOB")) {
                JobsApi.start(JobEntity.JobType.DATA_DISCOVERY_JOB, "DATA_DISCOVERY_JOB", "DATA_DISCOVERY_JOB", null, null, null, true);
            }
            return service.saveManualChanges(Json.get().toJson(jsonSchemaArray));
        }
    }


    @webService(verb = MethodType.GET, path = "catalog/properties/{version}/{entityId}")
    public Object getSingleEntity(@param(name = "version", required = true) String version,
                                  @param(name = "entityId", required = true) String entityId) throws Exception {
        try (GraphDbRepo graphDbRepo = new Neo4jRepo(false)) {
            // getVersions turns the path value into a base and a compare version; a compare
            // version of -1 means a single version was asked for.
            long[] versions = GraphDbMB.getVersions(version, graphDbRepo);
            long baseVersion = versions[0];
            long compareVersion = versions[1];

            SchemaModelCollectorService service = new SchemaModelCollectorService(graphDbRepo, new SchemaModelNeo4jConverter());
            // With one version the stored entity is returned directly; otherwise both versions are
            // loaded and passed to the delta finder.
            if (compareVersion == -1) {
                return service.findById(entityId, ParamConvertor.toInteger(baseVersion));
            }

            VersionedDeltaFinder finder = new VersionedDeltaFinder();
            SchemaModel previousVersion = service.getById(entityId, ParamConvertor.toInteger(baseVersion));
            SchemaModel newVersion = service.getById(entityId, ParamConvertor.toInteger(compareVersion));
            // A missing side becomes an empty list, so an entity present in only one version shows
            // up as wholly added or wholly removed. Missing from both is an error rather than an
            // empty delta.
            if (previousVersion == null && newVersion == null)
                throw new IllegalArgumentException(String.format("Can't find '%s' in any of the requested versions (%s,%s)", entityId, baseVersion, compareVersion));
            if (previousVersion == null)
                return finder.calculateDifference(Collections.emptyList(), Collections.singletonList(newVersion));
            else if (newVersion == null)
                return finder.calculateDifference(Collections.singletonList(previousVersion), Collections.emptyList());

            return finder.calculateDifference(Collections.singletonList(previousVersion), Collections.singletonList(newVersion));
        }
    }

    @webService(verb = MethodType.GET, path = "catalog/{version}/{dataPlatform}/{schema}/find-cycles")
    public Object findCycles(@param(name = "version", required = true) String version,
                             @param(name = "dataPlatform", required = true) String dataPlatform,
                             @param(name = "schema", required = true) String schema) throws Exception {

        try (GraphDbRepo graphDbRepo = new Neo4jRepo()) {
            // Builds the repository ids from the path values. For example, platform "pg" and
            // schema "public" give "dataPlatform:pg" and "dataPlatform:pg.schema:public". A
            // non-numeric version fails in Integer.parseInt with NumberFormatException before any
            // query.
            dataPlatform = String.format("dataPlatform:%s", dataPlatform);
            schema = String.format("%s.schema:%s", dataPlatform, schema);
            return graphDbRepo.findCycles(dataPlatform, schema, Integer.parseInt(version));
        }
    }


    @webService(verb = MethodType.POST, path = "catalog/save-classification")
    public boolean saveClassificationInfo(@param(name = "classification") List<Map<String, Object>> classification) throws Exception {
        // Splits the incoming entries by their "type" value into one list per CSV file. An entry
        // without a "name" key (or "classification" for masking entries) throws
        // NullPointerException on toString, so the whole save fails before any file is written.
        var gson = new Gson();
        // Create lists of the corresponding types of records based on classification type
        var dataProfilingList = classification.stream().filter(e -> isClassificationType(e, DATA_PROFILING))
                .map(e -> new ProfilingRecord(e.get("name").toString(), ParamConvertor.toString(e.get("pattern")),
                        ParamConvertor.toReal(e.get("score")))).collect(Collectors.toList());

        var metadataProfilingList = classification.stream().filter(e -> isClassificationType(e, METADATA_PROFILING))
                .map(e -> new ProfilingRecord(e.get("name").toString(), ParamConvertor.toString(e.get("pattern")),
                        ParamConvertor.toReal(e.get("score")))).collect(Collectors.toList());

        // Masking entries are keyed by "classification" instead of "name", and every optional
        // field goes through ParamConvertor.
        var maskingList = classification.stream().filter(e -> isClassificationType(e, MASKING_SETUP))
                .map(e -> new MaskingRecord(e.get("classification").toString(), ParamConvertor.toString(e.get("generator")), ParamConvertor.toString(e.get("params")),
                        ParamConvertor.toBool(e.get("consistent")), ParamConvertor.toBool(e.get("unique")), ParamConvertor.toBool(e.get("seed")),
                        ParamConvertor.toBool(e.get("useEnvironment")), ParamConvertor.toBool(e.get("useExecutionId")),
                        ParamConvertor.toBool(e.get("useInstanceId")), ParamConvertor.toString(e.get("onEmpty")),
                        ParamConvertor.toString(e.get("formatterName")), ParamConvertor.toString(e.get("formatterParams")),
                        ParamConvertor.toString(e.get("category")), ParamConvertor.toString(e.get("preExecution")), ParamConvertor.toString(e.get("preExecutionParams")))).collect(Collectors.toList());

        // The PII list is chosen by the "pii" flag, not by type, so an entry of any type with pii
        // true is written to its own type's file and also to the PII file.
        var piiProfilingList = classification.stream().filter(this::isPiiClassification)
                .map(this::createPiiRecord).collect(Collectors.toList());

        //Write to the corresponding csv file in SO project
        writeToCSV(gson.fromJson(Json.get().toJson(dataProfilingList), JsonArray.class), DATA_PROFILING);
        // Each list is turned into a Gson JsonArray so writeToCSV can read field names and values.
        // An empty list leaves its existing CSV file untouched.
        writeToCSV(gson.fromJson(Json.get().toJson(metadataProfilingList), JsonArray.class), METADATA_PROFILING);
        writeToCSV(gson.fromJson(Json.get().toJson(piiProfilingList), JsonArray.class), PII_PROFILING);
        writeToCSV(gson.fromJson(Json.get().toJson(maskingList), JsonArray.class), MASKING_SETUP);

        // The Mtable table is reloaded only after all four files are written, so the reload sees
        // the new content. With no project directory this throws IllegalStateException.
        var sharedObjectsFolder = new File(Utils.projectDir().orElseThrow(IllegalStateException::new) + File.separator + "Implementation" + File.separator + "SharedObjects");

        MTableDeployUtil.initMTableFromCsv(sharedObjectsFolder.toPath().resolve("Interfaces").resolve("Discovery").resolve("Mtable").toFile(), "@discovery");
        return true;
    }

    @NotNull
    private PiiProfilingRecord createPiiRecord(Map<String, Object> e) {
        // Masking entries carry their name under "classification", so the PII record takes that
        // key for them and "name" for every other type.
        return MASKING_SETUP.equals(e.get("type")) ? new PiiProfilingRecord(e.get("classification").toString(), ParamConvertor.toBool(e.get("pii")))
                : new PiiProfilingRecord(e.get("name").toString(), ParamConvertor.toBool(e.get("pii")));
    }

    private boolean isPiiClassification(Map<String, Object> e) {
        // An entry counts as PII only when the key exists and converts to true.
        return e.containsKey("pii") && ParamConvertor.toBool(e.get("pii"));
    }

    private boolean isClassificationType(Map<String, Object> e, String type) {
        // Entries with no "type" key match no type and are left out of the three type lists.
        return e.containsKey("type") && e.get("type").equals(type);
    }

    /**
     * The components of these records become CSV columns: writeToCSV takes the headers from the
     * keys of the first serialized record, and every row writes its values in its own key order.
     */
    public record ProfilingRecord(String name, String pattern, double score) {
    }

    public record MaskingRecord(
            String classification,
            String generator,
            String params,
            boolean consistent,
            boolean unique,
            boolean seed,
            boolean useEnvironment,
            boolean useExecutionId,
            boolean useInstanceId,
            String onEmpty,
            String formatterName,
            String formatterParams,
            String category,
            String preExecution,
            String preExecutionParams) {
    }

    public record PiiProfilingRecord(String name, boolean pii) {
    }

    /**
     * Overwrites the named CSV file with a header line and one line per array element. The file
     * must already exist in the project, or IllegalAccessException is thrown; an empty array
     * returns before the project folder is resolved. The writer is not appended to, so earlier
     * content is replaced.
     */
    private void writeToCSV(JsonArray jsonArray, String profilingFile) throws IOException, IllegalAccessException {
        // Save CSV file in SO project in '@discovery' mtools
        if (jsonArray.isEmpty())
            return;
        var projectFolder = Utils.projectDir().orElseThrow(IllegalStateException::new);
        var sharedObjectsFolder = new File(projectFolder + File.separator + "Implementation" + File.separator + "SharedObjects");
        var csv = sharedObjectsFolder.toPath().resolve("Interfaces").resolve("Discovery").resolve("Mtable").resolve(profilingFile.concat(".csv")).toFile();
        // Recovers the type name from the file name, e.g. "pii_profiling.csv" gives
        // "pii_profiling", to pick the value rewrites below.
        var type = csv.getName().replace(".csv", "");

        if (!csv.exists()) {
            throw new IllegalAccessException(String.format("%s doesn't exist in the project", csv.getName()));
        }

        var writer = new BufferedWriter(new FileWriter(csv));

        // Retrieve the first JSON object in array to get the headers.
        JsonObject firstObj = jsonArray.get(0).getAsJsonObject();
        Set<Map.Entry<String, JsonElement>> entries = firstObj.entrySet();
        var iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonElement> entry = iterator.next();
            writer.write(entry.getKey());
            if (iterator.hasNext()) {
                writer.write(",");
            }
        }
        writer.newLine();

        // Iterate through the JsonArray and write values to CSV
        for (JsonElement element : jsonArray) {
            JsonObject jsonObject = element.getAsJsonObject();
            var rowIterator = jsonObject.entrySet().iterator();
            while (rowIterator.hasNext()) {
                var entry = rowIterator.next();
                // Values are written as JSON text, so strings keep their surrounding double quotes
                // and a single backslash appears doubled; the replace turns it back into one. For
                // example a pattern \d is serialized as "\\d" and written as "\d".
                String value = entry.getValue().toString().replace("\\\\", "\\");
                // In the PII file, names that came from a profiling type lose that type's prefix:
                // "\"data_profiling_EMAIL\"" becomes "\"EMAIL\"". The replace removes every
                // occurrence, not only the leading one.
                if (type.equalsIgnoreCase(PII_PROFILING)) {
                    if (value.startsWith("\"" + DATA_PROFILING))
                        value = value.replace(DATA_PROFILING.concat("_"), "");
                    else if (value.startsWith("\"" + METADATA_PROFILING))
                        value = value.replace(METADATA_PROFILING.concat("_"), "");
                } else if (entry.getKey().equalsIgnoreCase("name")) {
                    // In the other files only the "name" column is trimmed, e.g.
                    // "metadata_profiling_SSN" in the metadata_profiling file becomes "SSN".
                    // Masking records have no "name" field, so their columns reach the next branch
                    // instead.
                    value = value.replace(type.concat("_"), "");
                } else if (type.equalsIgnoreCase(MASKING_SETUP) && (entry.getKey().equalsIgnoreCase("params")
                        || entry.getKey().equalsIgnoreCase("formatterParams") || entry.getKey().equalsIgnoreCase("preExecutionParams"))) {
                    // in CSV files, quotes are allowed using duplicated double-quotes.
                    // Therefore double quotes need to be replaced by 2 double-quotes.
                    value = value.replace("\\\"", "\"\"");
                }
                writer.write(value);
                // A comma goes only between values, so lines have no trailing separator.
                if (rowIterator.hasNext()) {
                    writer.write(",");
                }
            }
            writer.newLine();
        }
        writer.close();
    }

    @webService(verb = MethodType.GET, path = "catalog/rank-recommendation/{dataPlatform}/{schema}")
    public Object getRankRecommendation(@param(name = "dataPlatform", required = true) String dataPlatform,
                                        @param(name = "schema", required = true) String schema) throws Exception {

        try (GraphDbRepo graphDbRepo = new Neo4jRepo(false)) {
            // Rankings are always computed on the latest version the repository reports.
            long maxVersion = graphDbRepo.getVersion();

            try {
                dataPlatform = String.format("dataPlatform:%s", dataPlatform);
                schema = String.format("%s.schema:%s", dataPlatform, schema);
                // Ids are built as in findCycles. Records are sorted by score, highest first, and
                // only the top five are kept; scores are formatted to three decimals, e.g.
                // 0.123456 becomes "0.123".
                List<org.neo4j.driver.Record> pageRank = graphDbRepo.getPageRank(dataPlatform, schema, maxVersion);
                return pageRank.stream()
                        .sorted((record1, record2) -> Double.compare(record2.get("score").asDouble(), record1.get("score").asDouble()))
                        .limit(5)
                        .map(record -> new RankEntry(record.get("name").asString(),
                                String.format("%.3f", record.get("score").asDouble()),
                                getDatasetName(record.get("name").asString()))).toList();
            } catch (ServiceUnavailableException e) {
                // An unavailable graph during the query yields an empty list instead of an error.
                log.debug("Neo4j database is not available.");
                return Collections.emptyList();
            }
        }

    }

    private String getDatasetName(String name) {
        // Returns the text after the last colon, e.g. "a:b.c:orders" gives "orders"; a name with
        // no colon is returned whole.
        var arr = name.split(":");
        return arr[arr.length - 1];
    }

    public record RankEntry(String datasetId, String score, String datasetName) {
    }

    @webService(verb = MethodType.DELETE, path = "catalog/clean-graph")
    public boolean cleanGraph() throws Exception {
        // Returns true once cleanDatabase returns; any exception propagates instead of yielding
        // false.
        try (GraphDbRepo graphDbRepo = new Neo4jRepo(false)) {
            graphDbRepo.cleanDatabase();
        }
        return true;
    }

    /**
     * @return A Json object of all the currently running crawlers (in any phase)
     */
    @webService(verb = MethodType.GET, path = "catalog/running-crawlers")
    public Object getRunningCrawlers() throws Exception {
        // Passes null for both filters that the other endpoints use for interface name and uid,
        // then keeps only jobs whose status is in process.
        var entities = JobsApiUtils.select(JobEntity.JobType.DISCOVERY_CRAWLER, null, null);
        return entities.stream().filter(e -> e.getStatus().isInProcess()).collect(Collectors.toList());
    }


    /**
     * @return A Json object, with the stages and current status of each plugin, of the requested crawler.
     * If there is no such crawler, a null or a WAITING job are returned.
     */
    @webService(verb = MethodType.GET, path = "catalog/discovery-status")
    public Object getDiscoveryStatus(@param(name = "interfaceName", required = true) String interfaceName) throws Exception {
        // Chooses one job with this precedence: a WAITING job, else an in-process job, else the
        // job with the latest start time. A WAITING job, or a latest job that failed, is reported
        // without stages; when there are no jobs at all the result is null.
        CrawlerRules crawlerRules = InterfacesManager.getInstance().getDiscoveryRules();
        var entities = JobsApiUtils.select(JobEntity.JobType.DISCOVERY_CRAWLER, interfaceName, null);
        Map<String, Object> res = new HashMap<>();
        Optional<JobEntity> job = entities.stream().filter(e -> e.getStatus() == JobStatus.WAITING).findFirst();

        if (job.isPresent()) {
            JobEntity jobEntity = job.get();
            res.put("discovery", new ObjectDiscoveryMonitor(jobEntity.getUid(), jobEntity.getEndTime(), jobEntity.getStatus().name(), jobEntity.getErrorMsg(), 0, 0, null, jobEntity.getStartTime()));
            // The caller receives the inner map.
            return res;
        }

        JobEntity jobEntity = entities.stream().filter(e -> e.getStatus().isInProcess()).findFirst().orElse(null);
        if (jobEntity == null) {
            // A latest job that finished without failing still falls through to the full stage
            // report below.
            jobEntity = entities.stream().max(Comparator.comparing(JobEntity::getStartTime)).orElse(null);
            if (jobEntity != null && jobEntity.getStatus().isFailed()) {
                res.put("discovery", new ObjectDiscoveryMonitor(jobEntity.getUid(), jobEntity.getEndTime(), jobEntity.getStatus().name(),
                        jobEntity.getErrorMsg(), 0, 0, null, jobEntity.getStartTime()));
                return res;
            }
            if (jobEntity == null)
                return null;
        }
        String uuid = jobEntity.getUid();
        res.put("discovery", new ObjectDiscoveryMonitor(jobEntity.getUid(), jobEntity.getEndTime(), jobEntity.getStatus().name(), jobEntity.getErrorMsg(), 0, 0, null, jobEntity.getStartTime()));

        // The counter numbers the plugins from 1 in the order the rules return them, since the
        // HashMap built next does not keep that order.
        AtomicInteger count = new AtomicInteger();
        Map<String, PluginStatus> plugins = crawlerRules.getPluginsByDataPlatform(interfaceName).stream().map(pluginMap -> {
            String monitorDesc = pluginMap.containsKey("monitorDesc") ? pluginMap.get("monitorDesc").toString() : "";
            String name = ParamConvertor.toString(pluginMap.get("name"));
            boolean active = ParamConvertor.toBool(pluginMap.get("active"));

            return new PluginStatus(name, monitorDesc, active, count.incrementAndGet());
        }).collect(Collectors.toMap(PluginStatus::name, objectMonitor -> objectMonitor));

        // The graph is opened only after the stages are built from the rules. If it cannot be
        // reached, the stages are left out and the reported status is forced to WAITING.
        try (GraphDbRepo graphDbRepo = new Neo4jRepo(false)) {
            createStatusRecord(graphDbRepo, uuid, res, jobEntity, plugins);

            res.put("stages", plugins);
            return res;
        } catch (ServiceUnavailableException | UnknownHostException e) {
            log.debug("Neo4j database is not available.");
            ((ObjectDiscoveryMonitor) res.get("discovery")).setStatus(JobStatus.WAITING.name());
            return res;
        }
    }

    /**
     * Groups status records by stage name into key-to-value maps; for a repeated key the later
     * record wins. Adds the crawler and versionCreation stages with order -1, replacing any plugin
     * of the same name, then copies total, found, progress and duration onto each stage that has
     * records. A missing key keeps the stage's current value.
     */
    private static void createStatusRecord(GraphDbRepo graphDbRepo, String uuid, Map<String, Object> res, JobEntity jobEntity, Map<String, PluginStatus> plugins) {
        List<StatusRecord> statusRecords = graphDbRepo.readDiscoveryStatus(uuid);
        // With no records the stages stay as built from the rules, without the crawler and
        // versionCreation stages.
        if (statusRecords == null)
            return;

        Map<String, Map<String, Object>> statusRecResult = statusRecords.stream()
                .collect(Collectors.groupingBy(StatusRecord::name, Collectors.toMap(StatusRecord::key, StatusRecord::value, (v1, v2) -> v2)));

        // The dataSnapshot stage is only reported once it has made progress.
        if (statusRecResult.containsKey("dataSnapshot") && ParamConvertor.toInteger(statusRecResult.get("dataSnapshot").get("progress")) > 0) {
            plugins.put("dataSnapshot", new PluginStatus("dataSnapshot", "dataSnapshot", true, -1));
        }
        plugins.put("crawler", new PluginStatus("crawler", "crawler", true, -1));
        plugins.put("versionCreation", new PluginStatus("versionCreation", "versionCreation", true, -1));

        // When a versionCreation record exists, the discovery entry is rebuilt with its
        // versionNumber and crawlerStatus in place of 0 and null.
        if (statusRecResult.containsKey("versionCreation"))
            res.put("discovery", new ObjectDiscoveryMonitor(jobEntity.getUid(), jobEntity.getEndTime(), jobEntity.getStatus().name(), jobEntity.getErrorMsg(),
                    ParamConvertor.toInteger(statusRecResult.get("versionCreation").get("versionNumber")),
                    0, ParamConvertor.toString(statusRecResult.get("versionCreation").get("crawlerStatus")), jobEntity.getStartTime()));

        plugins.forEach((key, pluginStatus) -> {
            var statusData = statusRecResult.get(key);
            if (statusData != null) {
                // The casts expect the stored values to be Long; a value of another boxed type
                // throws ClassCastException.
                long total = (long) statusData.getOrDefault("total", pluginStatus.total());
                long found = (long) statusData.getOrDefault("found", pluginStatus.found());
                long progress = (long) statusData.getOrDefault("progress", pluginStatus.progress());
                long duration = (long) statusData.getOrDefault("duration", pluginStatus.duration());

                pluginStatus.setDuration(duration);
                pluginStatus.setTotal(total);
                pluginStatus.setFound(found);
                pluginStatus.setProgress(progress);
            }
        });
    }

    /**
     * Copies every plugin into an existing "stages" map, overwriting entries with the same name.
     * Nothing happens when the result has no "stages" key, and a key present with a null value
     * throws.
     */
    private static void updateDataPlatformResultByInterfaceName(Map<String, Object> dataPlatformResult, Map<String, PluginStatus> plugins) {
        if (dataPlatformResult.containsKey("stages")) {
            Map<String, PluginStatus> stagesObj = (Map<String, PluginStatus>) dataPlatformResult.get("stages");

            if (stagesObj == null) {
                throw new IllegalStateException("Expected 'stages' to be a Map<String, ObjectPluginMonitor> but found null");
            }

            for (Map.Entry<String, PluginStatus> entry : plugins.entrySet()) {
                String key = entry.getKey();
                PluginStatus value = entry.getValue();
                stagesObj.put(key, value);
            }

            dataPlatformResult.put("stages", stagesObj);
        }
    }

    /**
     * When the name has both a space and an underscore, it is cut at the first underscore only if
     * that comes after the last space. For example "Customer Email_S1" gives "Customer Email",
     * while "First_Name Last" is kept. Otherwise the text after the last underscore is dropped,
     * and a name with no underscore is unchanged.
     */
    private String removeSchemaFromName(String name) {
        // the name may already include the schema
        if (name.contains(" ") && name.contains("_")) {
            int lastSpaceIndex = name.lastIndexOf(" ");
            int index = name.indexOf("_");
            if (index > lastSpaceIndex) {
                name = name.substring(0, index);  //remove schema name
            }
        } else {
            int lastIndex = name.lastIndexOf("_");
            if (lastIndex != -1) {
                name = name.substring(0, lastIndex);//remove schema name, e.g. MASKING_NA_PRODUCT_SCHEMA --> MASKING_NA_PRODUCT
            }
        }
        return name;
    }

    private String getNamePlugin(String fullNamePlugin) {
        // Keeps the text after the last dot, e.g. "a.b.MyPlugin" gives "MyPlugin"; with no dot the
        // index is -1 and the whole string is returned.
        int lastDotIndex = fullNamePlugin.lastIndexOf(".");
        return fullNamePlugin.substring(lastDotIndex + 1);
    }

    @webService(verb = MethodType.GET, path = "catalog/crawler-status")
    public Object getCrawlerStatus(@param(name = "uuid", required = true) String uuid,
                                   @param(name = "interfaceName", required = true) String interfaceName) throws Exception {
        // Takes the first job matching interface and uid; when none matches, get(0) throws
        // IndexOutOfBoundsException.
        JobEntity jobEntity = JobsApiUtils.select(JobEntity.JobType.DISCOVERY_CRAWLER, interfaceName, uuid).get(0);

        // An empty output means the crawler has not reported yet, so the job status decides. It is
        // checked in the order running, terminated, failed, and any other status is an error.
        if (Util.isEmpty(jobEntity.getOutput())) {
            JobStatus status = jobEntity.getStatus();
            if (status.isRunning()) {
                return new StatusEntry(CrawlerJobStatus.RUNNING.name(), CrawlerJobStatus.RUNNING.getMessage());
            } else if (status == JobStatus.TERMINATED) {
                return new StatusEntry(CrawlerJobStatus.NOT_EXIST.name(), CrawlerJobStatus.NOT_EXIST.getMessage());
            } else if (status == JobStatus.FAILED) {
                return new StatusEntry(CrawlerJobStatus.ERROR.name(), jobEntity.getErrorMsg());
            } else {
                throw new IllegalStateException(String.format("The job status is %s, but the crawler status is unknown", jobEntity.getStatus().toString()));
            }
        }

        // Otherwise the output must be the exact name of a CrawlerJobStatus constant; any other
        // text makes valueOf throw IllegalArgumentException.
        CrawlerJobStatus crawlerJobStatus = CrawlerJobStatus.valueOf(jobEntity.getOutput());
        return new StatusEntry(crawlerJobStatus.name(), crawlerJobStatus.getMessage());
    }

    public record StatusEntry(String status, String message) {
    }

    public record StageRecord(String name, boolean isActive, String description, Map<String, Object> params) {
    }

    @webService(verb = MethodType.GET, path = "catalog/manual-override-status")
    public Object saveManualChangeStatus(@param(name = "uuid") String uuid) {
        // Reads the status kept for this uuid by the ManualOverrideStatus singleton and returns
        // its name with its message.
        CrawlerJobStatus status = ManualOverrideStatus.getInstance().status(uuid);
        return new StatusEntry(status.name(), status.getMessage());
    }
}
