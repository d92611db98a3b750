/*
 * Builds a DataChangeEvent from separate input fields (schema, table, operation, timestamps,
 * position, and the before and after maps). It puts the event into "data_change", where
 * MdbFinderDataChangeExposeActor can read it back.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.mdbf.event.DataChangeEvent;

import java.util.Date;
import java.util.Map;

public class MdbFinderDcCtorActor implements Actor {
    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        // Each cast throws ClassCastException on a wrong type; a missing field passes null into
        // the event.
        String pSchema = (String)input.fields().get("schema");
        String pTableName = (String)input.fields().get("table");
        String pOperation = (String)input.fields().get("operation");
        Date pOpTs = (Date)input.fields().get("operation_time");
        Date pGetCurrentTs = (Date)input.fields().get("current_time");
        String pPos = (String)input.fields().get("pos");
        // Unchecked casts: the map's entry types are not verified here.
        Map<String, Object> pBefore = (Map<String, Object>)input.fields().get("values_before");
        Map<String, Object> pAfter = (Map<String, Object>)input.fields().get("values_after");
        DataChangeEvent dcMessage = new DataChangeEvent(pSchema, pTableName, pOperation, pOpTs, pGetCurrentTs, pPos, pBefore, pAfter);

        output.fields().put( "data_change", dcMessage);
    }
}
