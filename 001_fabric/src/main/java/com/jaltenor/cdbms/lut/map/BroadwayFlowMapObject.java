package com.jaltenor.cdbms.lut.map;

import com.jaltenor.broadway.Broadway;

/**
 * A map object that runs a Broadway flow.
 */
public class BroadwayFlowMapObject extends MapObject {

    public String flowName;

    /** A new instance of the flow; the caller closes it. */
    public Broadway.Flow getFlow() {
        return getPopulation().getLuType().broadwayFlow(flowName);
    }
}
