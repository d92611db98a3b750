/*
 * Turns a row of the jobs table into a JobEntity, decoding the arguments JSON and the stored enum
 * names.
 */
package com.jaltenor.cdbms.jobs;

import com.google.gson.reflect.TypeToken;
import com.jaltenor.cdbms.cluster.Affinity;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.internalDb.daoInterface.InternalDbResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a JobEntity from a row of the jobs table.
 */
public class JobEntityBuilder {
    private JobEntityBuilder() {
    }

    public static JobEntity createEntity(InternalDbResult.InternalDbRow row) {
        String args = row.getString("arguments");
        // A null or empty arguments column gives an empty map, so getArguments is never null for a
        // loaded job.
        Map<String, String> arguments = Util.isEmpty(args) ? new HashMap<>()
                : Json.get().fromJson(args, new TypeToken<HashMap<String, String>>() {
                }.getType());
        // valueOf throws IllegalArgumentException on an unknown type or status name, and a null
        // error_msg becomes an empty string.
        return new JobEntity(JobEntity.JobType.valueOf(row.getString("type")), row.getString("name"), row.getString("uid"),
                arguments, Affinity.from(row.getString("affinity")), row.getString("execution_interval"),
                JobStatus.valueOf(row.getString("status")), row.getLong("creation_time"), row.getLong("start_time"),
                row.getLong("end_time"), row.getBoolean("archived"), row.getString("worker_id"), row.getInt("tries"),
                Util.def(row.getString("error_msg"), ""), row.getString("output"));
    }
}
