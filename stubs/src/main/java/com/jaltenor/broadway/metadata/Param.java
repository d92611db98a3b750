// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.metadata;

import com.jaltenor.broadway.model.Model;
import com.jaltenor.fabric.common.ParamConvertor;

import java.util.Map;

/**
 * A declared input or output port of an actor type, as read from its definition: name, constant
 * (default) value, schema, remark, and the mandatory/hidden flags and editor of the port.
 */
public class Param implements Model.Actor.Param {
    private final String name;
    private final Object constValue;
    private final Schema schema;
    private final String remark;
    private final boolean mandatory;
    private final boolean hidden;
    private final Object editor;

    public Param(String name, Object constValue, Schema schema, String remark, boolean mandatory, boolean hidden, Object editor) {
        this.name = name;
        this.constValue = constValue;
        this.schema = schema;
        this.remark = remark;
        this.mandatory = mandatory;
        this.hidden = hidden;
        this.editor = editor;
    }

    /**
     * Reads a port from its definition entry: {"name", "const", "schema", "remark", "mandatory",
     * "hidden", "editor"}; a port without "const" has no constant.
     */
    public static Param parse(Map<?, ?> m) {
        String name = ParamConvertor.toString(m.get("name"));
        if (name.isEmpty()) throw new IllegalArgumentException("A port without a name: " + m);
        return new Param(name, m.containsKey("const") ? m.get("const") : NO_CONST_VALUE, Schema.parse(m.get("schema")),
                ParamConvertor.toString(m.get("remark")), ParamConvertor.toBool(m.get("mandatory")),
                ParamConvertor.toBool(m.get("hidden")), m.get("editor") == null ? Map.of() : m.get("editor"));
    }

    /**
     * The same port with another constant.
     */
    public Param withConst(Object value) {
        return new Param(name, value, schema, remark, mandatory, hidden, editor);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Object constValue() {
        return constValue;
    }

    @Override
    public Schema schema() {
        return schema;
    }

    @Override
    public String remark() {
        return remark;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public Object editor() {
        return editor;
    }
}
