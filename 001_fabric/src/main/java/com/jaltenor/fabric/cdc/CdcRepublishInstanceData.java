/*
 * Works out which CDC tables and types of a logical unit a republish should cover, from optional
 * lists of tables and types. Requested types are first reduced to those the LU defines. With
 * nothing requested, all of the LU's CDC tables are used. With types only, the tables indexed for
 * those types are used. With tables, the requested tables are kept if they exist and are indexed.
 */
package com.jaltenor.fabric.cdc;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LudbObject;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.sql.SchemaMetadata;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CdcRepublishInstanceData {

    private Set<String> cdcTables;
    private Set<String> cdcTypes;

    private CdcRepublishInstanceData(List<String> cdcTables, List<String> cdcTypes, LUType lu) {
        // A null or empty type list gives an empty filter set. filterCdcTypes returns null when
        // the LU defines no CDC types.
        Set<String> filteredCdcTypes = Util.isEmpty(cdcTypes) ? new HashSet<>() : filterCdcTypes(cdcTypes, lu.luName);
        // Requested types that all fall outside the LU's types leave both sets empty (else
        // branch). E.g. requesting [X, Y] when the LU has {X} proceeds with {X}.
        if (Util.isEmpty(cdcTypes) || !Util.isEmpty(filteredCdcTypes)) {
            if (Util.isEmpty(cdcTables) && Util.isEmpty(cdcTypes)) {
                this.cdcTables = getAllLuCdcTables(lu.luName);
                this.cdcTypes = Collections.emptySet();
            } else if (Util.isEmpty(cdcTables) && !Util.isEmpty(filteredCdcTypes)){
                this.cdcTables = getCdcTablesByCdcTypes(filteredCdcTypes, lu);
                this.cdcTypes = filteredCdcTypes;
            } else if (!Util.isEmpty(cdcTables)) {
                if (Util.isEmpty(filteredCdcTypes))
                    this.cdcTypes = Collections.emptySet();
                else
                    this.cdcTypes = filteredCdcTypes;
                this.cdcTables = filterTables(new HashSet<>(cdcTables), filteredCdcTypes, lu);
            }
        } else {
            this.cdcTables = Collections.emptySet();
            this.cdcTypes = Collections.emptySet();
        }
    }

    private static Set<String> filterCdcTypes(List<String> cdcTypes, String luName) {
        final Set<String> luCdcTypes = SchemaMetadata.instance().cdcTypes(luName);

        // A null result here means no types were requested or the LU defines none.
        if (Util.isEmpty(luCdcTypes) || Util.isEmpty(cdcTypes))
            return null;

        Set<String> filtered = new HashSet<>();
        cdcTypes.forEach(t -> {
            if (luCdcTypes.contains(t))
                filtered.add(t);
        });
        return filtered;
    }

    private static Set<String> filterTables(Set<String> cdcTables, Set<String> cdcTypes, LUType lut){
        Set<String> result = new HashSet<>();

        for (String tbl : cdcTables)
            for (LudbObject ludbObj : lut.ludbObjects.values())
                if (ludbObj.ludbObjectName.equalsIgnoreCase(tbl)) {
                    if (!Util.isEmpty(ludbObj.dataChangeIndexes) && (Util.isEmpty(cdcTypes) ||
                    ludbObj.dataChangeIndexes.keySet().stream().anyMatch(cdcTypes::contains))) {
                        result.add(tbl);
                        // Stops scanning objects once this requested table is accepted.
                        break;
                    }
                }

        return result;
    }

    public static CdcRepublishInstanceData from(LUType lu) {
        // Null lists mean "everything the LU has" for that dimension.
        return from(null, null, lu);
    }

    public static CdcRepublishInstanceData from(List<String> cdcTables, LUType lu) {
        return from(cdcTables, null, lu);
    }

    public static CdcRepublishInstanceData from(List<String> cdcTables, List<String> cdcTypes, LUType lu) {
        return new CdcRepublishInstanceData(cdcTables, cdcTypes, lu);
    }

    private static Set<String> getCdcTablesByCdcTypes(Set<String> cdcTypes, LUType lut){
        Set<String> result = new HashSet<>();
        for (LudbObject ludbObj : lut.ludbObjects.values())
            if (!Util.isEmpty(ludbObj.dataChangeIndexes))
                for (String t : cdcTypes)
                    if (ludbObj.dataChangeIndexes.containsKey(t)) {
                        // Returns the LU object's own table name, unlike filterTables, which keeps
                        // the caller's spelling.
                        result.add(ludbObj.ludbObjectName);
                        break;
                    }

        return result;
    }

    private static Set<String> getAllLuCdcTables(String luName) {
        return SchemaMetadata.instance().getCdcTables(luName);
    }

    public Set<String> getCdcTables() {
        return cdcTables;
    }

    public Set<String> getCdcTypes() {
        return cdcTypes;
    }
}
