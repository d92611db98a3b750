package com.jaltenor.cdbms.lut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The jobs an LU type defines: user jobs (functions or flows run on a schedule) and interface
 * listeners.
 */
public class LudbJobs {

    public List<LudbJob> jobs = new ArrayList<>();

    /** One job definition, as read from the LU or built from an actor's input. */
    public static class LudbJob {
        public String active;
        public String uid;
        public String functionName;
        public String flowName;
        public String interfaceName;
        public String executeEvery;
        public String affinity;
        public Map<String, String> inputParams = new HashMap<>();
    }
}
