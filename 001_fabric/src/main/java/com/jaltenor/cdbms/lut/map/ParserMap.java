package com.jaltenor.cdbms.lut.map;

import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.interfaces.GenericInterface;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.Util;

/**
 * A parser of an LU: a flow or function run as a job, on a schedule, optionally fed by an interface.
 */
public class ParserMap {

    public String name;
    /** The flow the parser runs, or null when it runs a function. */
    public String flowName;
    /** The LU function the parser runs, when it runs no flow. */
    public String functionName;
    public String interfaceName;
    public String affinity;
    /** The schedule of the parser job. */
    public String syncEvery;
    public boolean enabled;
    private LUType luType;

    public ParserMap(LUType luType) {
        this.luType = luType;
    }

    public LUType getLuType() {
        return luType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The interface the parser reads from (a non-JDBC interface of the active environment), or null. */
    public GenericInterface getGenericInterface() {
        FabricInterface fabricInterface = Util.isEmpty(interfaceName) ? null : InterfacesManager.getInstance().getInterface(interfaceName);
        return fabricInterface instanceof GenericInterface generic ? generic : null;
    }
}
