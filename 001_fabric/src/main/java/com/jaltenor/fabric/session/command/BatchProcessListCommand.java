/*
 * Lists batch processes as rows sorted by start date. The status parameter selects a set: empty
 * means the active defaults, "ALL" means every status, and any other value must name one status.
 * Every stored batch is read, and rows whose status is outside the set are dropped before any
 * details are built. The rest must also fall inside the optional date window and match the
 * optional literal, case-insensitive text filter. sortByStartDate orders the result by column
 * position, so its index must track columnsName.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.batchProcess.BatchProcessAPI;
import com.jaltenor.cdbms.batchProcess.BatchProcessDetails;
import com.jaltenor.cdbms.batchProcess.BatchProcessStatus;
import com.jaltenor.cdbms.exceptions.CdbmsException;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition.BATCH_LIST;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import static com.jaltenor.cdbms.batchProcess.BatchProcessDetails.toPercentageString;
import static com.jaltenor.cdbms.batchProcess.BatchProcessStatus.GENERATE_IID_LIST;
import static com.jaltenor.cdbms.batchProcess.BatchProcessStatus.IN_PROGRESS;
import static com.jaltenor.cdbms.batchProcess.BatchProcessStatus.NEW;
import static com.jaltenor.fabric.common.Util.isEmpty;

public class BatchProcessListCommand extends SimpleFabricCommand<CommandDefinition.BATCH_LIST> {

    /**
     * Index 2, Start date, is read by position in sortByStartDate and must stay a Date.
     */
    private static final String[] columnsName = {
            "Id",
            "Status",
            "Start date",
            "Completion %",
            "End date",
            "Fabric command",
            "Created by",
            "Execution id",
            "Error"
    };

    private static final Type[] columnsTypes = {
            String.class,
            String.class,
            Date.class,
            String.class,
            Date.class,
            String.class,
            String.class,
            String.class,
            String.class
    };

    private static final String ALL_BATCH_PROCESSES= "ALL";
    /**
     * Used when no status is given: NEW, GENERATE_IID_LIST and IN_PROGRESS.
     */
    private static final EnumSet<BatchProcessStatus> DEFAULT_STATUSES = EnumSet.of(NEW, GENERATE_IID_LIST, IN_PROGRESS);

    public BatchProcessListCommand() {
        super(columnsName, columnsTypes);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(FabricSession session, StatementParams<CommandDefinition.BATCH_LIST> statementParams) throws Exception {

        StatementParamsFrame<BATCH_LIST> map = statementParams.first();
        EnumSet<BatchProcessStatus> statuses = EnumSet.noneOf(BatchProcessStatus.class);
        String statusStr= map.string(BATCH_LIST.STATUS);
        String filter=map.string(BATCH_LIST.FILTER);

        // StringUtils.isEmpty treats both null and "" as absent.
        if(StringUtils.isEmpty(statusStr)){
            statuses.addAll(DEFAULT_STATUSES);
        }else if(StringUtils.equalsIgnoreCase(ALL_BATCH_PROCESSES, statusStr)){
            statuses.addAll(EnumSet.allOf(BatchProcessStatus.class));
        }else{
            try{
                // Upper-cased before valueOf, so "new" selects NEW; any failure is rethrown as
                // CdbmsException listing the valid names.
                statuses.add(BatchProcessStatus.valueOf(statusStr.toUpperCase()));
            }catch (Exception ex){
                throw new CdbmsException(String.format("Status %s is not valid. for active: don't provide status. For filtered use: %s,  or ALL for non filtered",statusStr,StringUtils.join(BatchProcessStatus.values(),",")));
            }

        }
        String fromDate= map.string(BATCH_LIST.FROM_DATE);
        String toDate= map.string(BATCH_LIST.TO_DATE);

        // Each bound is optional; a null bound is not checked in checkDateRange.
        Date from=isEmpty(fromDate)?null:ParamConvertor.toDate(fromDate);
        Date to=isEmpty(toDate)?null:ParamConvertor.toDate(toDate);

        // Equal from and to dates pass validation, but since both bounds are exclusive they then
        // match nothing.
        validateDates(from, to);

        try (InternalDbResult batches = BatchProcessAPI.dao().getAllBatchProcessesInfo(false)) {

            List<Object[]> res = new LinkedList<>();
            // Pattern.quote makes the filter literal, so "a.b" matches only the text "a.b", not
            // "axb".
            Pattern filterPattern = isEmpty(filter) ? null : Pattern.compile(Pattern.quote(filter),Pattern.CASE_INSENSITIVE);
            batches.stream().forEach(row -> {
                String s= row.getValue("status");
                BatchProcessStatus rowStatus = BatchProcessStatus.valueOf(s.toUpperCase());

                // The cheap status check runs first, so rows with other statuses never build a
                // BatchProcessDetails.
                if (checkStatus(rowStatus, statuses)) {
                    BatchProcessDetails bpDetails = new BatchProcessDetails(row);

                    if (!bpDetails.isBatchProcessExists() || !checkDateRange(bpDetails, from, to) || !checkFilter(filterPattern, bpDetails)) {
                        // Returning from the lambda skips only this row; the stream continues with
                        // the next.
                        return;
                    }

                    res.add(new Object[]{
                            bpDetails.getBatchProcessData().batchProcessId,
                            s,
                            bpDetails.getStartTime(),
                            toPercentageString(bpDetails.getCompletedPercentageTotal(),true),
                            bpDetails.getEndTime(),
                            bpDetails.getBatchProcessData().fabricCommand,
                            row.getValue("owner"),
                            bpDetails.getBatchProcessData().executionId,
                            bpDetails.getBatchProcessData().error
                    });
                }
            });
            // Returns a sorted copy; the collected list is not reordered in place.
            return sortByStartDate(res);
        }
    }

    private static void validateDates(Date from, Date to) {
        if (from != null && to != null && from.after(to)) {
            throw new IllegalArgumentException("From date can't be later than to date");
        }
    }

    private boolean checkStatus(BatchProcessStatus rowStatus, EnumSet<BatchProcessStatus> statuses) {
        return statuses.contains(rowStatus);
    }

    private boolean checkFilter(Pattern filterPattern, BatchProcessDetails bpDetails) {
        if (filterPattern == null) {
            return true;
        }

        String command = bpDetails.getBatchProcessData().batchProcessCommand;
        String fabricCommand = bpDetails.getBatchProcessData().fabricCommand;
        String executionId=bpDetails.getBatchProcessData().executionId;
        // find() matches anywhere in the text, and a hit in any of the three fields keeps the row.
        return (filterPattern.matcher(command).find() || filterPattern.matcher(fabricCommand).find() || filterPattern.matcher(executionId).find());
    }

    private boolean checkDateRange(BatchProcessDetails bpDetails, Date fromDate, Date toDate) {
        Instant startDate = bpDetails.getBatchProcessData().startDate;
        Instant creationDate = bpDetails.getBatchProcessData().creationDate;
        // A batch that has not started is placed by its creation time.
        long startTime = startDate != null ? startDate.toEpochMilli() : creationDate.toEpochMilli();
        // Both bounds are exclusive: with from=1000 and to=2000, start times 1000 and 2000 are
        // dropped and 1500 is kept.
        if (fromDate != null && fromDate.getTime() >= startTime) {
            return false;
        }
        return toDate == null || toDate.getTime() > startTime;
    }

    private static List<Object[]> sortByStartDate(List<Object[]> values) {
        // Ascending by start date, with null dates last: t2, null, t1 becomes t1, t2, null.
        Comparator<Object[]> comparator = (o1, o2) -> {
            if (o1[2] == null) {
                return o2[2] == null ? 0 : 1;
            } else if (o2[2] == null) {
                return -1;
            } else {
                Date m1 = (Date) o1[2];
                Date m2 = (Date) o2[2];
                return m1.compareTo(m2);
            }
        };
        return values.stream().sorted(comparator).collect(Collectors.toList());
    }

    @Override
    public Set<PermissionActions> requiredPermissions() {
        return EnumSet.of(PermissionActions.BATCH, PermissionActions.BATCH_READ);
    }
}
