/*
 * Runs a Broadway flow for a named LU type and turns the flow's output into a Fabric result.
 * boundExecute walks the parameter frames: recovery settings go to the FlowBuilder, two reserved
 * names pick the output shape, and every other name becomes a flow input in a Data map. The flow
 * is then built and executed through a BroadwayExecution, and formatRes shapes the returned rows.
 * An explicit parameter decides the output shape and metadata depth first, then the one-shot batch
 * flag, then the configured default. The BroadwayExecution is handed to the result as its
 * closeable, and is closed here only when something throws first.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.broadway.Broadway;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.session.FabricIoSessionProvider;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.IteratorTranslate;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.BROADWAY;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.Fabric;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;
import com.jaltenor.fabric.session.broadway.execution.BroadwayExecution;
import com.jaltenor.fabric.session.broadway.flow.FlowBuilder;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BroadwayCommand extends SimpleFabricCommand<BROADWAY> {
    @Settings.section("fabric")
    static class BroadwayCommandConfig extends Settings {
        /**
         * Applies only when no RESULT_STRUCTURE parameter was given and the session is not flagged
         * as a batch process.
         */
        @Settings.hidden
        @Settings.description("Format of the output. The valid values are: COLUMN/ROW/CURSOR (default: COLUMN)")
        public ResultFormat BROADWAY_COMMAND_RESULT_STRUCTURE = ResultFormat.COLUMN;
    }

    public BroadwayCommand() {
        // Declares a two-column column/value shape, but formatRes builds its own columns for every
        // format, so the returned result carries the shape chosen there.
        super(new String[]{"column", "value"}, new Type[]{String.class, Object.class});
    }

    public enum ResultFormat {
        COLUMN, ROW, CURSOR
    }

    private static final String RESULT_FORMAT_PARAM = "RESULT_STRUCTURE";

    /**
     * Number of leading cursor rows scanned to infer column names and types when no
     * METADATA_ROWS_COUNT parameter is given and the session is not in batch.
     */
    private static final int DEFAULT_METADATA_ROWS_COUNT = 1000;
    private static final Set<PermissionActions> permissionActions = EnumSet.of(
            PermissionActions.BROADWAY
    );

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return permissionActions;
    }

    @Override
    protected FabricResult boundExecute(FabricSession session, StatementParams<BROADWAY> args) throws Exception {
        String flowName = args.first().string(BROADWAY.FLOW_NAME);
        String luName = args.first().string(BROADWAY.LU_NAME);
        // inBatch also removes the flag from the session scope, so it is read once here and the
        // value is passed to both format and maxMetadataRows.
        boolean inBatch = inBatch(session);
        ResultFormat paramsResultFormat = null;
        // -1 marks METADATA_ROWS_COUNT as not given, because maxMetadataRows treats any negative
        // value as unset.
        long paramsMetaDataMaxRows = -1;

        LUType luType = Fabric.getTypeByName(luName);
        BroadwayExecution broadwayExecution = new BroadwayExecution();
        // Everything up to the return is guarded so that broadwayExecution is closed on failure;
        // on success the returned result owns it.
        try {
        FabricIoSessionProvider ioSessionProvider = new FabricIoSessionProvider(session, broadwayExecution);

        FlowBuilder flowBuilder = new FlowBuilder(session, luType, flowName, ioSessionProvider);
        Data data = Data.create();

        for (StatementParamsFrame<BROADWAY> frame : args.params()) {
            String value = frame.string(BROADWAY.VALUE);
            // Frames with an empty value are skipped entirely, so an empty value neither sets a
            // flow input nor changes a recovery setting.
            if (Util.isEmpty(value)) continue;
            String name = frame.string(BROADWAY.NAME);
            switch (name) {
                case "recoveryId":
                    flowBuilder.withRecoveryId(value);
                    break;
                case "recoveryTtl":
                    flowBuilder.withTtl((int) ParamConvertor.toInteger(value));
                    break;
                case "recoveryMaxTries":
                    flowBuilder.withMaxRetries((int) ParamConvertor.toInteger(value));
                    break;
                case "METADATA_ROWS_COUNT":
                    paramsMetaDataMaxRows = ParamConvertor.toInteger(value);
                    break;
                default:
                    // RESULT_STRUCTURE is matched case-insensitively, unlike the other reserved
                    // names, and its value is upper-cased before parsing, so "row" selects ROW.
                    if (RESULT_FORMAT_PARAM.equalsIgnoreCase(name)) {
                        paramsResultFormat = Util.parseEnum(ResultFormat.class, value.toUpperCase());
                        break;
                    }
                    // The raw object is stored rather than its string form, so flow inputs keep
                    // the type they were given.
                    data.put(name, frame.object(BROADWAY.VALUE));
            }
        }
        FlowBuilder.FlowDetails flowDetails = flowBuilder.build();
        Data recoveryInfo = flowDetails.getData();
        String recoveryId = recoveryInfo.string("recoveryId");

        // Recovery details from the builder reach the flow as a nested "recoveryInfo" input, and
        // only when they contain fields.
        if (!recoveryInfo.fields().isEmpty()) data.put("recoveryInfo", recoveryInfo);

        Broadway.Flow flow = flowDetails.getFlow();
        Broadway.Flow.ExecutionContext ec = flowDetails.getExecutionContext();
        BroadwayExecution.Input input = new BroadwayExecution.Input(session, luType, data, flow, ec, recoveryId);
        List<Object[]> res = broadwayExecution.execute(input);
        return formatRes(res, format(inBatch, paramsResultFormat), maxMetadataRows(inBatch, paramsMetaDataMaxRows), session, broadwayExecution);
        } catch (Throwable t) {
            Util.safeClose(broadwayExecution);
            throw t;
        }
    }


    /**
     * Examples: 0 gives 1, 50 gives 50, -1 in batch gives 1, and -1 outside batch gives 1000.
     */
    private long maxMetadataRows(boolean inBatch, long paramsMetaDataMaxRows) {
        if (paramsMetaDataMaxRows >= 0) {
            return paramsMetaDataMaxRows == 0 ? 1 : paramsMetaDataMaxRows;
        }
        if (inBatch) {
            return 1;
        }
        return DEFAULT_METADATA_ROWS_COUNT;
    }

    private ResultFormat format(boolean inBatch, ResultFormat paramsResultFormat) {
        if (paramsResultFormat != null) {
            return paramsResultFormat;
        }
        if (inBatch) {
            return ResultFormat.CURSOR;
        }
        return Configurator.load(BroadwayCommandConfig.class).BROADWAY_COMMAND_RESULT_STRUCTURE;
    }

    private boolean inBatch(FabricSession session) {
        // The flag is consumed by the first command that reads it, so later commands in the same
        // session are not treated as batch.
        if (session.scope().bool(Options.IS_IN_BATCH_PROCESS_PROCESS.name())) {
            session.scope().remove(Options.IS_IN_BATCH_PROCESS_PROCESS.name());
            return true;
        }
        return false;
    }

    /**
     * ROW returns res unchanged as column/value rows. CURSOR expands the first entry's value into
     * a stream of rows. The default branch, COLUMN, turns each entry into one column of a single
     * row.
     */
    private FabricResult formatRes(List<Object[]> res, ResultFormat resultFormat, long metadataRowsCount, FabricSession session, AutoCloseable autoCloseable) {
        if (resultFormat == ResultFormat.ROW) {
            String[] columns = {"column", "value"};
            Type[] columnsTypes = {String.class, Object.class};
            return FabricResult.simple(columns, columnsTypes, res, autoCloseable);
        }
        if (resultFormat == ResultFormat.CURSOR) {
            // An empty result, or a first entry with no cells, gives an empty table; the execution
            // is closed at once because no result will hold it.
            if (Util.isEmpty(res) || res.get(0).length < 1) {
                Util.safeClose(autoCloseable);
                return FabricResult.simple(new String[]{}, new Type[]{}, Collections.emptyList());
            }
            // The combined closeable closes the session's late-close task first and then the
            // execution, both when the cursor result is closed.
            AutoCloseable latelyClose = latelyCloseTask(session);
            AutoCloseable finalAutoCloseable = autoCloseable;
            autoCloseable = () -> {
                Util.safeClose(latelyClose);
                Util.safeClose(finalAutoCloseable);
            };

            // Only the first entry of res is used in cursor mode. Its name, or "Result" when the
            // name is null, names the single column used for non-map rows, and its value is
            // iterated as the row source.
            String firstColName = res.get(0)[0] == null ? "Result" : ParamConvertor.toString(res.get(0)[0]);
            Object firstVal = res.get(0)[1];

            return cursorResult(firstColName, ParamConvertor.toIterable(firstVal).iterator(), metadataRowsCount, autoCloseable);
        } else {
            // Column
            List<String> columns = new ArrayList<>(res.size());
            List<Object> values = new ArrayList<>(res.size());
            List<Type> columnsTypes = new ArrayList<>(res.size());
            res.forEach(arr -> {
                columns.add(String.valueOf(arr[0]));
                values.add(arr[1]);
                // Each column's type is the runtime class of its value, or Object for null. For
                // example, entries (a,1) and (b,null) give columns a and b typed Integer and
                // Object, and one row [1, null].
                columnsTypes.add(arr[1] != null ? arr[1].getClass() : Object.class);
            });
            return FabricResult.simple(columns.toArray(new String[0]), columnsTypes.toArray(new Type[0]), new ArrayList<>(Collections.singleton(values.toArray())), autoCloseable);
        }
    }

    /**
     * Reads up to metadataRowsCount items ahead to work out the columns, then replays those items
     * followed by the unread rest of the iterator. While every scanned item is a Map, the columns
     * are the union of their keys in first-seen order. The first non-map item switches the result
     * to a single column named firstColName.
     */
    private FabricResult cursorResult(String firstColName, Iterator<?> resIterator, long metadataRowsCount, AutoCloseable autoCloseable) {
        int mdRowsCounter = 0;
        Map<String, Type> md = new LinkedHashMap<>();
        List<Object> mdObjResults = new ArrayList<>();
        boolean maps = true;
        while (resIterator.hasNext() && (mdRowsCounter < metadataRowsCount)) {
            Object o = resIterator.next();
            if (o instanceof Map resMap) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) resMap).entrySet()) {
                    String key = ParamConvertor.toString(e.getKey());
                    Type type = e.getValue() == null ? Object.class : e.getValue().getClass();
                    // A null value, or non-null values of different classes, leave the key typed
                    // Object; for example a=1 followed by a="x" gives Object, while a=1 followed
                    // by a=2 stays Integer.
                    if (md.containsKey(key) && e.getValue() != null && md.get(key) != type) {
                        type = Object.class;
                    }
                    md.put(key, type);
                }
                mdObjResults.add(resMap);
                mdRowsCounter++;
            } else {
                mdObjResults.add(o);
                // Any map keys gathered so far are discarded and the scan stops, so every buffered
                // item, maps included, becomes a one-cell row holding the whole item.
                md.clear();
                md.put(firstColName, Object.class);
                maps = false;
                break;
            }
        }

        // Effectively final copy so the row-mapping lambdas can read it.
        final boolean isMaps = maps;
        IteratorTranslate<Object[], ?> mdResultsData = new IteratorTranslate(mdObjResults.iterator(), obj -> {
            List<Object> row = new ArrayList<>();
            if (isMaps) {
                // A buffered map that lacks one of the keys gives a null cell for that key.
                md.keySet().forEach(k -> {
                    row.add(((Map<?, ?>) obj).get(k));
                });
            } else {
                md.keySet().forEach(k -> {
                    row.add(obj);
                });
            }
            return row.toArray();
        });
        IteratorTranslate<Object[], ?> restResultsData = new IteratorTranslate(resIterator, rowValue -> {
            List<Object> row = new ArrayList<>();
            if (isMaps) {
                // Once the scanned rows were maps, every later row must be a map too. A non-map
                // row throws while the caller iterates, after the result has been returned, and
                // keys never seen during the scan are dropped from later rows.
                if (!(rowValue instanceof Map)) {
                    throw new RuntimeException("Incorrect row format: " + ParamConvertor.toString(rowValue));
                }
                Map<?, ?> map = (Map<?, ?>) rowValue;
                md.keySet().forEach(k -> {
                    row.add(map.get(k));
                });
            } else {
                md.keySet().forEach(k -> {
                    row.add(rowValue);
                });
            }
            return row.toArray();
        });
        Iterator<Object[]> combinedIterables = Util.concatIterators(mdResultsData, restResultsData);

        // The supplier returns the same iterator on every call, so the rows can be consumed only
        // once.
        return FabricResult.simple(md.keySet().toArray(new String[0]), md.values().toArray(new Type[0]), ()-> combinedIterables, autoCloseable);
    }
}
