package com.jaltenor.cdbms.lut;

import java.util.ArrayList;
import java.util.List;

/**
 * The declared parameters (inputs or outputs) of an LU function.
 */
public class FunctionParams {

    public List<FunctionParam> params = new ArrayList<>();

    /** One declared parameter. */
    public static class FunctionParam {
        public String name;
        public String type;
    }
}
