/*
 * Represents one named field of a Graphit definition as a catalog node contained in its parent
 * node. The constructor gives the node an id supplier that returns the field name, two properties
 * (the field type and the field name) and a single CONTAINED link to the parent. The canonical id
 * is encoded from the parent's id plus an API_FIELD token that carries the field name. Class names
 * are built by walking up the chain of parent field nodes. The field and class-node slots stay
 * null until their setters are called.
 */
package com.jaltenor.fabric.catalog.component;

import com.jaltenor.discovery.plugins.complexfield.ComplexFieldPlugin;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.impl.ConcreteClassNode;
import com.jaltenor.discovery.schema.model.impl.ConcreteField;
import com.jaltenor.discovery.schema.model.impl.ConcreteNode;
import com.jaltenor.discovery.schema.model.impl.PropertyImpl;
import com.jaltenor.fabric.catalog.LinkTypes;
import com.jaltenor.fabric.catalog.NodeTypes;
import com.jaltenor.fabric.catalog.model.DataLink;
import com.jaltenor.fabric.catalog.model.DataNode;
import com.jaltenor.fabric.common.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class ApiFieldNode extends DataNode {

    /**
     * Separator between a parent field's class name and a nested field's class name in
     * getClassName.
     */
    private static final String INNER_CLASS_DELIMITER = ";";

    private static final String PROPERTY_PREFIX = "property:";

    private static final String FIELD_TYPE = "fieldType";
    /**
     * Capitalizes each space-separated word, lower-cases the rest of it and joins the words.
     */
    private static final UnaryOperator<String> toPascalCase = input ->
            Arrays.stream(input.split(" "))
                    .filter(word -> !word.isEmpty())
                    .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1).toLowerCase())
                    .collect(Collectors.joining());

    public static final String ENTITY_NAME = "entityName";

    private final GraphitPojo pojo;

    private final ConcreteNode pNode;

    private ConcreteField field;

    private ConcreteClassNode classNode;

    public ApiFieldNode(GraphitPojo pojo, ConcreteNode pNode) {
        // The id is supplied lazily from the pojo name, and the only link is CONTAINED to the
        // parent node passed in.
        super(() -> pojo.name, NodeTypes.API_FIELD, props(pojo),
                Collections.singleton(new DataLink(LinkTypes.CONTAINED, pNode)));
        this.pojo = pojo;
        this.pNode = pNode;
    }

    private static Map<String, Property> props(GraphitPojo pojo) {
        // Both property keys get the "property:" prefix, and both entries share the same constant
        // trailing arguments; an empty type is stored as "untyped".
        return Util.map(FIELD_TYPE, new PropertyImpl(PROPERTY_PREFIX + FIELD_TYPE, "Field Type", nonEmptyType(pojo.type), FIELD_TYPE, 1d, "Crawler", ""),
                ENTITY_NAME, new PropertyImpl(PROPERTY_PREFIX + ENTITY_NAME, "Name of the field", pojo.name, ENTITY_NAME, 1d, "Crawler", ""));
    }

    @Override
    public String getCanonicalId() {
        // The canonical id is scoped by the parent's id, so two fields with the same name under
        // different parents get different ids.
        return com.jaltenor.fabric.catalog.Util.encodeId(pNode.getId(), Collections.singletonList(com.jaltenor.fabric.catalog.Util.IdToken.of(NodeTypes.API_FIELD.name(), pojo.name)));
    }

    public void setField(ConcreteField field) {
        this.field = field;
    }

    public ConcreteField getField(){
        return field;
    }

    public void setClassNode(ConcreteClassNode classNode){
        this.classNode = classNode;
    }

    public ConcreteClassNode getClassNode() {
        return classNode;
    }

    public String getFieldType() {
        return nonEmptyType(pojo.type);
    }

    public String getClassName() {
        // The name is first Pascal-cased, so "line item" becomes "LineItem" before it is passed to
        // createClassName.
        String fieldClass = ComplexFieldPlugin.createClassName(toPascalCase.apply(pojo.name));
        // A nested field prefixes its parent's full class name; for example, a child of field
        // "orders" yields the parent's class name, then ";", then the child's class name. The
        // recursion stops at the first parent that is not an ApiFieldNode.
        if (pNode instanceof ApiFieldNode) {
            ApiFieldNode parentFieldNode = (ApiFieldNode) pNode;
            return parentFieldNode.getClassName() + INNER_CLASS_DELIMITER + fieldClass;
        }
        return fieldClass;
    }

    private static String nonEmptyType(String type){
        // A null or empty type becomes "untyped"; props and getFieldType both go through this
        // method, so the stored property and the getter agree.
        return Util.isEmpty(type) ? "untyped" : type;
    }
}
