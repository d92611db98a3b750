package com.jaltenor.cdbms.lut;

import java.util.ArrayList;
import java.util.List;

/**
 * An index of an LUDB object.
 */
public class LudbIndex {

    public boolean pk;
    public Boolean unique;
    public List<String> columns = new ArrayList<>();
}
