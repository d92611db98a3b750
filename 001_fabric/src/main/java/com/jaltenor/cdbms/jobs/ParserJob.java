package com.jaltenor.cdbms.jobs;

import com.jaltenor.cdbms.exceptions.JobException;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.map.ParserMap;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.Fabric;

import java.util.HashMap;
import java.util.Map;

/**
 * The PARSER job of the scheduler: its name is "LU.parser", a parser of the LU, run on the
 * parser's schedule (syncEvery). A run runs the parser's flow or function as a USER_JOB runs it
 * (BroadwayJob), with the job's arguments; a parser the LU no longer defines fails the job.
 */
public class ParserJob extends Job {
    private volatile BroadwayJob run;

    public ParserJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        int dot = name.indexOf('.');
        LUType luType = Fabric.getTypeByName(name.substring(0, Math.max(dot, 0)));
        ParserMap parser = luType.ludbParserMap.get(name.substring(dot + 1));
        if (parser == null) {
            JobExecutor.failJob(new JobException(String.format("Parser %s does not exist", name)), JobExecutor.FailAnd.noRetry);
        }
        Map<String, String> runArgs = new HashMap<>(args);
        if (!Util.isEmpty(parser.flowName)) {
            runArgs.put("flowName", parser.flowName);
        }
        run = new BroadwayJob(JobsUtils.generateJobIdentifier(luType.luName, Util.def(parser.flowName, parser.functionName)), runArgs);
        return run.process(runArgs);
    }

    @Override
    public void quit() {
        BroadwayJob r = run;
        if (r != null) {
            r.quit();
        }
    }
}
