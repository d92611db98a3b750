/*
 * Lists and serves report files per LU type through three GET endpoints. reportsAll walks each LU
 * name from LUType's list and concatenates the per-LU lists from reportsLu, which maps that LU's
 * sorted report file names to ReportInfo entries; reportFile returns one report's content as text.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.api.BaseMB;
import com.jaltenor.fabric.api.endpoint.Endpoint;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ReportsMB extends BaseMB.SimpleMb {

    @Endpoint.webService(path = "reports", verb = Endpoint.MethodType.GET)
    public List<Object> reportsAll() {
        List<Object> res = new LinkedList<>();
        Collection<String> lusList = LUType.getLuTypeList().get();
        // Entries are grouped by LU in the collection's iteration order, and only sorted by file
        // name within each LU.
        for (String luName : lusList)
            res.addAll(reportsLu(luName));
        return res;
    }

    @Endpoint.webService(path = "reports/{luName}", verb = Endpoint.MethodType.GET)
    public List<Object> reportsLu(@Endpoint.param(name = "luName", required = true) String luName) {
        List<Object> res = new LinkedList<>();
        LUType luType = LUType.getTypeByName(luName);

        // get the file names and sort them
        String[] reportsFileNames = luType.getReportsFileNames().stream().sorted().toArray(String[]::new);

        // build an entry per report, named without its file extension
        for (String report : reportsFileNames) {          
            ReportInfo element = new ReportInfo();
            // Only the last extension is cut, so "sales.q1.csv" becomes "sales.q1".
            element.reportName = report.substring(0,report.lastIndexOf("."));
            element.lu = luName;
            res.add(element);
        }
        return res;
    }

    @Endpoint.webService(path = "reports/{luName}/{reportName}", verb = Endpoint.MethodType.GET, isRaw = true)
    public Object reportFile(@Endpoint.param(name = "luName", required = true) String luName,
            @Endpoint.param(name = "reportName", required = true) String reportName) {
        LUType luType = LUType.getTypeByName(luName);
        byte[] bytes = luType.getReportFileContent(reportName);
        // The raw endpoint returns the file bytes decoded as UTF-8.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    protected String[] tags() {
        return new String[]{"fabric"};
    }

    /**
     * Each entry carries its LU name, so entries merged by reportsAll stay tied to their LU.
     */
    class ReportInfo {
        String lu;
        String reportName;
    }
}
