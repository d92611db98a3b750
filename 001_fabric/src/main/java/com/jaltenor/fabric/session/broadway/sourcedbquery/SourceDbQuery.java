/*
 * Runs a source-database query once per group of parent rows. Parent rows arrive through action
 * and are read in groups of up to groupSize. Each group's key values are bound after the user's
 * own parameters into a query that QueryBuilder builds for that many rows. The returned iterator
 * is given supplier so it can run the next group. Reference LU types run the query once with no
 * parent keys. When the MDB finder is on, each returned row is also fed to the IID finder writer,
 * and when the session scope flag ROWS_GENERATOR is set, rows come from a generator flow instead
 * of any query.
 */
package com.jaltenor.fabric.session.broadway.sourcedbquery;

import com.jaltenor.broadway.actors.builtin.DbCommand;
import com.jaltenor.broadway.actors.masking.RowsGenerator;
import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.config.TableProperties;
import com.jaltenor.cdbms.dynamicJDBC.DriversDefinition;
import com.jaltenor.cdbms.execution.SyncExecutionInterface;
import com.jaltenor.cdbms.finder.IGetValue;
import com.jaltenor.cdbms.finder.TableProperty;
import com.jaltenor.cdbms.finder.WriteProcedure;
import com.jaltenor.cdbms.finder.refactor.IidfProcessorUtils;
import com.jaltenor.cdbms.lut.IidFinderProp;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.TablePopulationObject;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.fabric.common.AnIterable;
import com.jaltenor.fabric.common.IteratorTranslate;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.basic.IoJdbc;
import com.jaltenor.fabric.session.Session;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"unused", "WeakerAccess", "rawtypes"})
public class SourceDbQuery extends DbCommand {

    final static private Log log = Log.a(SourceDbQuery.class);

    // No-op used when the context supplies no _K2_ROW_COUNT callback.
    final static private Runnable EMPTY = () -> {
    };

    // Given to the iterator for reference LU types, so no further group query is supplied after
    // the single run.
    private final static Supplier<IoCommand.Result> NULL_SUPPLIER = () -> null;

    /**
     * Input parent rows to generate grouped batches for population query
     */
    private Iterator<Map<String, Object>> parentRows;

    /**
     * Calculated size for grouping (can be re-sized)
     */
    long groupSize = 100;

    // Key column names of the first parent row, in sorted order. toArray reads every row's values
    // in this order, so value positions match it. The list stays empty until initBuilder runs.
    private List<String> parentColumns;
    // Built lazily from the first parent row, or with no columns for reference types. close clears
    // it so the next run rebuilds it.
    private QueryBuilder queryBuilder;

    private String interfaceName;

    private LUType lutype;

    private Runnable rowCount;

    private Session fabricSession;

    // The SQL and parameters from the last execute call; doExecute reuses them for every later
    // group, and null parameters are stored as an empty array.
    private String userQuery;

    private Object[] userParams;

    // Replaced by each execute; the Result that execute returns hands out this field as its
    // iterator.
    private SourceDbIteratorInterface sourceDbIterator;

    private TableProperty iidTableProperty;

    private WriteProcedure writer;

    private boolean useMdbFinder = false;

    private TablePopulationObject population;

    private SyncExecutionInterface syncExecution;
    // Set only in generator mode, so that close can release it.
    private Actor rowsGenerator = null;

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        // A single Map is treated as one parent row, and a null input gives an empty iterator on
        // the next line.
        Iterable<Map<String, Object>> parent_rows = rows(input.object("parent_rows"));
        this.parentRows = Optional.ofNullable(parent_rows).map(Iterable::iterator).orElse(Collections.emptyIterator());
        // The fabric session is reached by unwrapping the JDBC connection of a "fabric" IO
        // session; its scope decides generator mode.
        this.fabricSession = ((IoJdbc) context.ioProvider().createSession("fabric").unwrap()).connection().unwrap(Session.class);
        this.rowCount = (Runnable) context.externals().getOrDefault("_K2_ROW_COUNT", EMPTY);

        // Generator mode returns before the interface, LU type, population and finder state are
        // read, so none of those fields is set on that path.
        if (rowsGenerator(input, output, context)) {
            return;
        }

        this.interfaceName = input.string("interface");
        this.parentColumns = Collections.emptyList();
        this.lutype = (LUType) context.externals().get("_K2_LU_TYPE");
        this.population = (TablePopulationObject) context.externals().get("_K2_POPULATION");
        this.syncExecution = (SyncExecutionInterface) context.externals().get("_K2_SYNC_EXECUTION");
        this.groupSize = reCalcGroupingSize(input.integer("size"), interfaceName);

        // Override the supported finder with MDB finder in case of StreamSync
        this.useMdbFinder = input.bool("stream_sync_enabled");
        // Either flag turns the finder on; use_mbd_finder is only read when stream sync is off.
        if (!useMdbFinder) {
            this.useMdbFinder = input.bool("use_mbd_finder");
        }

        if (useMdbFinder) {
            IidFinderProp iidProp = population.iidFinderProp;
            List<TableProperty> props = TableProperties.getInstance().getTablePropertyListForLu(lutype.luName, TableProperties.buildKey(iidProp.sourceTable, iidProp.sourceSchema));
            log.debug("Table {}, schema {},  lu {},  props {} ", iidProp.sourceTable, iidProp.sourceSchema, lutype.luName, props);
            // No matching property leaves iidTableProperty null, and exactly one is taken as is.
            // Among several, the one whose sub-table name equals subName (ignoring case) is taken,
            // and the last match wins.
            if (Util.isEmpty(props)) {
                log.warn("No properties found for Table {}, schema {}, lu {}", iidProp.sourceTable, iidProp.sourceSchema, lutype.luName);
            } else if (props.size() == 1) {
                iidTableProperty = props.get(0);
            } else {
                props.forEach(prop -> {
                    if (prop.getSubTableName() != null && prop.getSubTableName().equalsIgnoreCase(iidProp.subName)) {
                        iidTableProperty = prop;
                    }
                });
            }
            if (iidTableProperty == null) {
                log.debug("iidTableProperty is still null, all table properties {}", TableProperties.getInstance().getLuTablesCache().values());
            }
            // The writer is not created when Utils.isFdbOne is set, and generateFinderMessage
            // skips its work in that case too.
            if (!Utils.isFdbOne) {
                writer = new WriteProcedure(lutype.luName);
            }
        }

        super.action(input, output, context);
    }

    // Returns true when generator mode handled the call and output already holds the result.
    // Without rowsGeneratorFlow it uses "<flow>.generator" and checks that this flow exists by
    // creating and closing it; if that throws, the result is an empty list. Otherwise
    // RowsGenerator runs over the parent rows, and its result is wrapped so rowCount runs once per
    // row as rows are consumed.
    private boolean rowsGenerator(Data input, Data output, Context context) throws Exception {
        if (fabricSession.scope().bool("ROWS_GENERATOR")) {
            String flowName = input.string("rowsGeneratorFlow");
            if (Util.isEmpty(flowName)) {
                flowName = context.flowName() + ".generator";
                try {
                    context.broadway().createFlow(flowName).close();
                } catch (Exception ignore) {
                    output.put("result", Collections.emptyList());
                    return true;
                }
            }

            rowsGenerator = new RowsGenerator();
            rowsGenerator.action(Data.from(
                    "flowName", flowName,
                    "distribution", input.get("rowsGeneratorDistribution"),
                    "parent_rows", AnIterable.from(parentRows)
            ), output, context);
            @SuppressWarnings("unchecked") Iterator<Object> result = (Iterator<Object>) output.iterable("result").iterator();
            Iterator<Object> resultWithCount = new IteratorTranslate(result, (java.util.function.Function<Object, Object>) o -> {
                rowCount.run();
                return o;
            });

            output.put("result", AnIterable.from(resultWithCount));

            return true;
        } else {
            return false;
        }
    }

    // For example, size 0 becomes 1 and size 250 stays 250. An interface whose driver lacks
    // conditional OR always gets 1, so each query then carries one parent row.
    private static long reCalcGroupingSize(long userSize, String interfaceName) {
        DriversDefinition driverDef = InterfacesManager.getInstance().getInterfaceDriversDefinition(interfaceName);
        if (!driverDef.isSupportsConditionalOr()) {
            return 1;
        }

        return userSize <= 1 ? 1 : userSize;
    }

    @SuppressWarnings("unchecked")
    private Iterable<Map<String, Object>> rows(Object parent_rows) {
        if (parent_rows instanceof Map) {
            return Collections.singletonList((Map) parent_rows);
        } else {
            return (Iterable) parent_rows;
        }
    }


    // Marks the sync execution as having applied an incremental sync. It then passes the row, read
    // by column name in any letter case, to IID finder processing with the writer and the chosen
    // table property.
    private void generateFinderMessage(IoCommand.Row row) {
        if (!Utils.isFdbOne) {
            syncExecution.setAppliedIncSync(true);
            IidfProcessorUtils.processRowData(writer, new BroadwayMapGetValue(row), iidTableProperty);
        }

    }

    @Override
    protected IoCommand.Result execute(boolean batch, String sql, Object... params) throws Exception {
        userQuery = sql;
        userParams = params == null ? new Object[0] : params;

        boolean isRef = lutype != null && lutype.isRef();
        IoCommand.Result result = isRef ? doExecuteRef() : doExecute();

        sourceDbIterator = new SourceDbIterator(//
                isRef //
                        ? NULL_SUPPLIER //
                        : this::supplier //
                , rowCount, result);//

        if (useMdbFinder) {
            sourceDbIterator = new IidfIterator(sourceDbIterator);
        }

        // Labels and types come from the first group's result; when no usable parent row existed,
        // that result is null and both are empty arrays.
        return new IoCommand.Result() {
            private final Type[] types = result == null ? new Type[0] : result.types();
            private final String[] labels = result == null ? new String[0] : result.labels();

            @Override
            public String[] labels() {
                return labels;
            }

            @Override
            public Type[] types() {
                return types;
            }

            @Override
            @NotNull
            public Iterator<IoCommand.Row> iterator() {
                return sourceDbIterator;
            }
        };
    }

    // With no parent columns the builder is asked for a query for zero rows, and only the user's
    // parameters are bound.
    IoCommand.Result doExecuteRef() throws Exception {
        if (queryBuilder == null) {
            initBuilder(null);
        }

        String q = queryBuilder.build(0);

        return super.execute(false, q, userParams);
    }

    // Returns null when no usable parent row remains; otherwise the query is built for exactly the
    // group's row count.
    IoCommand.Result doExecute() throws Exception {
        List<Object[]> cache = loadCache();

        if (cache.isEmpty()) {
            return null;
        }

        int size = cache.size();
        String q = queryBuilder.build(size);

        return super.execute(false, q, prepareParams(cache));
    }

    @Override
    public void close() {
        Util.safeClose(sourceDbIterator);
        sourceDbIterator = null;
        queryBuilder = null;
        Util.safeClose(rowsGenerator);
        rowsGenerator = null;
        super.close();
    }

    // Column names are sorted so parameter order does not depend on the map's iteration order; a
    // null map gives no columns, as used for reference types.
    private void initBuilder(Map<String, Object> map) {
        parentColumns = Optional.ofNullable(map).map(Map::keySet).orElse(Collections.emptySet()).stream()
                .sorted().collect(Collectors.toList());

        queryBuilder = new QueryBuilder(fabricSession, fabricSession.environment(), lutype, parentColumns, userQuery, interfaceName);
    }

    // Adapts doExecute, which throws checked exceptions, to the Supplier the iterator takes.
    private IoCommand.Result supplier() {
        return Util.rte(this::doExecute);
    }

    @NotNull
    private List<Object[]> loadCache() {
        List<Object[]> cache = new ArrayList<>();
        if (!parentRows.hasNext()) {
            return cache;
        }

        int i = 0;
        while (parentRows.hasNext() && i < groupSize) {
            Map<String, Object> map = parentRows.next();
            if (queryBuilder == null) {
                initBuilder(map);
            }

            Object[] objects = toArray(map);

            // rows with a null key value are skipped and not counted
            if (objects.length > 0) {
                cache.add(objects);
                i++;
            }
        }
        return cache;
    }

    // For keys ID and CUST the result is [CUST value, ID value]. It returns an empty array as soon
    // as one key is missing or null, and a row read while parentColumns is empty also gives an
    // empty array, so loadCache skips such rows.
    private Object[] toArray(Map<String, Object> row) {
        int size = parentColumns.size();
        Object[] values = new Object[size];
        for (int i = 0; i < size; i++) {
            String key = parentColumns.get(i);
            Object val = row.get(key);
            if (val == null) {
                log.debug("skipping because part of the where cause is null, column {}", key);
                return new Object[0];
            }
            values[i] = val;
        }

        return values;
    }

    // User parameters come first, then each row's values in order. For example, 2 user parameters
    // and 3 rows of 2 columns give 8 parameters: u1, u2, r1c1, r1c2, r2c1, r2c2, r3c1, r3c2.
    // Taking the column count from the first row holds because every cached row has one value per
    // parent column.
    private Object[] prepareParams(List<Object[]> cache) {
        Object[] params = userParams;
        if (!cache.isEmpty()) {
            int rowCount = cache.size();
            int columnCount = cache.get(0).length;
            int userParamsCount = userParams.length;
            params = new Object[(rowCount * columnCount) + userParamsCount];
            int i = 0;
            for (Object obj : userParams) {
                params[i++] = obj;
            }
            for (Object[] row : cache) {
                for (Object obj : row) {
                    params[i++] = obj;
                }
            }
        }

        return params;
    }

    // Sends each row to generateFinderMessage just before returning it, so finder processing
    // happens as rows are consumed, not when the query runs.
    private class IidfIterator implements SourceDbIteratorInterface {
        private final SourceDbIteratorInterface sourceDbIterator;

        public IidfIterator(SourceDbIteratorInterface sourceDbIterator) {
            this.sourceDbIterator = sourceDbIterator;
        }

        @Override
        public boolean hasNext() {
            return sourceDbIterator.hasNext();
        }

        @Override
        public IoCommand.Row next() {
            IoCommand.Row row = sourceDbIterator.next();
            generateFinderMessage(row);
            return row;
        }

        @Override
        public void close() throws Exception {
            sourceDbIterator.close();
        }
    }


    // Copies the row into a case-insensitive map so finder lookups find a column whatever its
    // letter case; the upper-casing in getValueByKey does not change the result.
    private static class BroadwayMapGetValue implements IGetValue {

        private final Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        public BroadwayMapGetValue(IoCommand.Row row) {
            this.row.putAll(row);
        }

        @Override
        public Object getValueByKey(String key) {
            return row.get(key.toUpperCase());
        }
    }

}
