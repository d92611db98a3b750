// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.metadata;

import com.jaltenor.broadway.exception.BroadwayException;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.ParamConvertor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An actor type read from its {@code .actor} definition, a JSON object:
 * <pre>{"class": "java class", "parent": "type it extends", "remark": "...", "tags": [...],
 *  "inputs": [{"name", "const", "schema", "remark", "mandatory", "hidden", "editor"}, ...],
 *  "outputs": [{"name", "schema", "remark"}, ...]}</pre>
 * A type with a parent takes the parent's class when it names none, and the parent's ports, which
 * its own ports of the same name replace.
 */
public class ActorDefinition {
    private final String name;
    private final String className;
    private final String parentType;
    private final String remark;
    private final String[] tags;
    private final Map<String, Param> inputs;
    private final Map<String, Param> outputs;

    public ActorDefinition(String name, String className, String parentType, String remark, String[] tags, Map<String, Param> inputs, Map<String, Param> outputs) {
        this.name = name;
        this.className = className;
        this.parentType = parentType;
        this.remark = remark;
        this.tags = tags;
        this.inputs = inputs;
        this.outputs = outputs;
    }

    /**
     * Resolves the parent type of a definition by name.
     */
    @FunctionalInterface
    public interface Resolver {
        ActorDefinition resolve(String name) throws BroadwayException;
    }

    public static ActorDefinition parse(String name, String json, Resolver parents) throws BroadwayException {
        Map<?, ?> m;
        try {
            m = Json.get().fromJson(json);
        } catch (RuntimeException e) {
            throw new BroadwayException("Actor " + name + " is not valid JSON: " + e.getMessage(), e);
        }
        if (m == null) throw new BroadwayException("Actor " + name + " is empty");
        String parent = m.get("parent") == null ? null : ParamConvertor.toString(m.get("parent"));
        ActorDefinition p = parent == null ? null : parents.resolve(parent);
        String className = m.get("class") == null ? (p == null ? null : p.className) : ParamConvertor.toString(m.get("class"));
        if (className == null) throw new BroadwayException("Actor " + name + " names no class and no parent");
        Map<String, Param> inputs = new LinkedHashMap<>(p == null ? Map.of() : p.inputs);
        Map<String, Param> outputs = new LinkedHashMap<>(p == null ? Map.of() : p.outputs);
        ports(m.get("inputs"), inputs);
        ports(m.get("outputs"), outputs);
        List<String> tags = new ArrayList<>();
        ParamConvertor.toIterable(m.get("tags")).forEach(t -> tags.add(ParamConvertor.toString(t)));
        String remark = m.get("remark") == null ? (p == null ? "" : p.remark) : ParamConvertor.toString(m.get("remark"));
        return new ActorDefinition(name, className, parent, remark, tags.toArray(new String[0]), inputs, outputs);
    }

    /**
     * A type for a bare class name: no declared ports.
     */
    public static ActorDefinition ofClass(String className) {
        String simple = className.substring(className.lastIndexOf('.') + 1);
        return new ActorDefinition(simple, className, null, "", new String[0], new LinkedHashMap<>(), new LinkedHashMap<>());
    }

    private static void ports(Object list, Map<String, Param> into) {
        for (Object o : ParamConvertor.toIterable(list)) {
            Param param = Param.parse(ParamConvertor.toMap(o));
            into.put(param.name(), param);
        }
    }

    public String name() {
        return name;
    }

    public String className() {
        return className;
    }

    public String parentType() {
        return parentType;
    }

    public String remark() {
        return remark;
    }

    public String[] tags() {
        return tags;
    }

    public Map<String, Param> inputs() {
        return inputs;
    }

    public Map<String, Param> outputs() {
        return outputs;
    }
}
