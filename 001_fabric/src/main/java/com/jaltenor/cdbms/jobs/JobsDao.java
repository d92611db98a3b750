package com.jaltenor.cdbms.jobs;

import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.internalDb.InternalDb;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The jobs table of the system DB. Every change of a row goes through {@link #LOCK}, so the API
 * calls and the scheduler see each other's changes in order on this node.
 */
public class JobsDao implements K2JobsInfo {
    public static final JobsDao INSTANCE = new JobsDao();

    /**
     * Held while a job row is read and changed.
     */
    public static final Object LOCK = new Object();

    private JobsDao() {
    }

    private static String table() {
        return ClusterUtil.getCdbmsKeyspace() + ".jobs";
    }

    @Override
    public Stream<InternalDbResult.InternalDbRow> getAllJobs() {
        return InternalDb.instance.execute("SELECT * FROM " + table() + " ORDER BY type, name, uid", List.of()).stream();
    }

    /**
     * The jobs of the type (null for any) matching name and uid; a null filter matches every job.
     */
    public List<JobEntity> select(JobEntity.JobType type, String name, String uid) {
        StringBuilder sql = new StringBuilder("SELECT * FROM " + table() + " WHERE 1=1");
        List<Object> params = new ArrayList<>();
        if (type != null) {
            sql.append(" AND type=?");
            params.add(type.name());
        }
        if (name != null) {
            sql.append(" AND name=?");
            params.add(name);
        }
        if (uid != null) {
            sql.append(" AND uid=?");
            params.add(uid);
        }
        sql.append(" ORDER BY type, name, uid");
        return InternalDb.instance.execute(sql.toString(), params).stream().map(JobEntityBuilder::createEntity).collect(Collectors.toList());
    }

    public JobEntity get(JobEntity.JobType type, String name, String uid) {
        List<JobEntity> jobs = select(type, name, uid);
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    /**
     * Writes the whole row, replacing the stored one.
     */
    public void save(JobEntity e) {
        InternalDb.instance.execute("INSERT OR REPLACE INTO " + table() + " (type, name, uid, arguments, affinity, execution_interval, status,"
                        + " creation_time, start_time, end_time, archived, worker_id, tries, error_msg, output) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                Arrays.asList(e.getType().name(), e.getName(), e.getUid(), Json.get().toJson(e.getArguments()), e.getAffinity().toString(),
                        e.getExecutionInterval(), e.getStatus().name(), e.getCreationTime(), e.getStartTime(), e.getEndTime(),
                        e.isArchived() ? 1 : 0, e.getWorkerId(), e.getTries() == null ? 0 : e.getTries(), e.getErrorMsg(), e.getOutput()));
    }

    /**
     * Sets the columns (name to value) of one job.
     */
    public void update(JobEntity e, Map<String, Object> columns) {
        List<Object> params = new ArrayList<>(columns.values());
        params.addAll(List.of(e.getType().name(), e.getName(), e.getUid()));
        String set = columns.keySet().stream().map(c -> c + "=?").collect(Collectors.joining(", "));
        InternalDb.instance.execute("UPDATE " + table() + " SET " + set + " WHERE type=? AND name=? AND uid=?", params);
    }

    /**
     * Marks as archived the jobs that reached a final state before the time.
     */
    public void archiveEndedBefore(long time) {
        InternalDb.instance.execute("UPDATE " + table() + " SET archived=1 WHERE archived=0 AND status IN ('PROCESSED','FAILED','TERMINATED')"
                + " AND end_time>0 AND end_time<?", List.of(time));
    }
}
