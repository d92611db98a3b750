/*
 * Turns crawled data nodes into schema-model objects: tables and APIs become datasets defined by
 * class nodes, columns and API fields become fields contained by classes, and population-key links
 * become refers-to relations between classes. processNode is the entry point; it handles a node's
 * own dataset first and then walks its links. Datasets and class nodes come from the two injected
 * accessors, and new datasets are attached to the one shared schema node. Inner API fields rely on
 * their parent field having been recorded on the parent node by an earlier call.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.discovery.schema.model.Category;
import com.jaltenor.discovery.schema.model.ClassNode;
import com.jaltenor.discovery.schema.model.Id;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.RefersTo;
import com.jaltenor.discovery.schema.model.impl.ConcreteClassNode;
import com.jaltenor.discovery.schema.model.impl.ConcreteDataset;
import com.jaltenor.discovery.schema.model.impl.ConcreteField;
import com.jaltenor.discovery.schema.model.impl.ConcreteRefersToRelation;
import com.jaltenor.discovery.schema.model.impl.ConcreteSchemaNode;
import com.jaltenor.discovery.schema.model.impl.PropertyImpl;
import com.jaltenor.fabric.catalog.component.ApiFieldNode;
import com.jaltenor.fabric.catalog.model.DataLink;
import com.jaltenor.fabric.catalog.model.DataNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

class DataNodeProcessor {

    private static final String PROPERTY_PREFIX = "property:";
    private static final String ENTITY_NAME = "entityName";
    private static final String CRAWLER = "Crawler";
    public static final String POPULATION = "population";
    private static final String FIELD_NAME = "fieldName";
    private static final String CLASS_NAME = "className";
    /**
     * Supplies the dataset object for a table or API id.
     */
    private final Function<String, ConcreteDataset> datasetAccessor;
    /**
     * Supplies the class node for a name, given a property map that may be null.
     */
    private final BiFunction<String, Map<String, Property>, ConcreteClassNode> classAccessor;
    private final ConcreteSchemaNode schemaNode;

    DataNodeProcessor(ConcreteSchemaNode schemaNode,
                      Function<String, ConcreteDataset> datasetAccessor,
                      BiFunction<String, Map<String, Property>, ConcreteClassNode> classAccessor) {
        this.datasetAccessor = datasetAccessor;
        this.classAccessor = classAccessor;
        this.schemaNode = schemaNode;
    }

    private void processLinks(DataNode node) {
        for (DataLink link : node.getLinks()) {
            Id otherNode = link.other();
            switch (link.type()) {
                case CONTAINED:
                    processContainedLink(node, otherNode);
                    break;
                case USE:
                    processUseLink(node, otherNode);
                    break;
                case POPULATION_KEYS:
                    processPopulationKeysLink(node, otherNode);
                    break;
            }
        }
    }

    private void processContainedLink(DataNode node, Id otherNode) {
        // A column always becomes a top-level field of the node it is contained in, and so does an
        // API field whose container is not itself an API field.
        if (isDataNodeOfType(node, NodeTypes.COLUMN) || (isDataNodeOfType(node, NodeTypes.API_FIELD) && !isDataNodeOfType(otherNode, NodeTypes.API_FIELD))) {
            addTopLevelField(otherNode.getId(), node);
        }
        // An API field nested in another API field goes under the parent's own class node, never
        // the top-level class.
        if (isDataNodeOfType(node, NodeTypes.API_FIELD) && isDataNodeOfType(otherNode, NodeTypes.API_FIELD)) {
            addInnerApiField((ApiFieldNode) node, (ApiFieldNode) otherNode);
        }
    }

    private void processUseLink(DataNode node, Id otherNode) {

    }

    private void processPopulationKeysLink(DataNode node, Id otherNode) {
        // The source id splits into at most two parts, "table:columns"; the target id splits into
        // at most three, "table:population:columns". For example, "orders:id" and
        // "lines:p1:order_id" give the tables ORDERS and LINES, the columns ID and ORDER_ID, and
        // the population p1, which keeps its case. An id with fewer colons throws
        // ArrayIndexOutOfBoundsException.
        String[] from =  node.getId().split(":", 2);
        String[] to = otherNode.getId().split(":", 3);
        String fromCols = from[1].toUpperCase();
        String fromTable = from[0].toUpperCase();
        String toCols = to[2].toUpperCase();
        String toTable = to[0].toUpperCase();
        String population = to[1];

        Map<String,Property> edgeProps = new HashMap<>();
        edgeProps.put(ConcreteRefersToRelation.FkCategory.fkTableName.name(),
                new PropertyImpl(PROPERTY_PREFIX + ConcreteRefersToRelation.FkCategory.fkTableName.name(), ConcreteRefersToRelation.FkCategory.fkTableName.name(),
                        toTable, ConcreteRefersToRelation.FkCategory.fkTableName.name(), 1.0, CRAWLER, ""));
        edgeProps.put(ConcreteRefersToRelation.FkCategory.pkTableName.name(),
                new PropertyImpl(PROPERTY_PREFIX + ConcreteRefersToRelation.FkCategory.pkTableName.name(), ConcreteRefersToRelation.FkCategory.pkTableName.name(),
                        fromTable, ConcreteRefersToRelation.FkCategory.pkTableName.name(), 1.0, CRAWLER, ""));
        edgeProps.put(ConcreteRefersToRelation.FkCategory.fkColumnName.name(),
                new PropertyImpl(PROPERTY_PREFIX + ConcreteRefersToRelation.FkCategory.fkColumnName.name(), ConcreteRefersToRelation.FkCategory.fkColumnName.name(),
                        toCols, ConcreteRefersToRelation.FkCategory.fkColumnName.name(), 1.0, CRAWLER, ""));
        edgeProps.put(ConcreteRefersToRelation.FkCategory.pkColumnName.name(),
                new PropertyImpl(PROPERTY_PREFIX + ConcreteRefersToRelation.FkCategory.pkColumnName.name(), ConcreteRefersToRelation.FkCategory.pkColumnName.name(),
                        fromCols, ConcreteRefersToRelation.FkCategory.pkColumnName.name(), 1.0, CRAWLER, ""));
        // This first population value has the form "LINES:p1" and is what the map holds while the
        // two class nodes are fetched. It is replaced further down before the relation is made.
        edgeProps.put(POPULATION, new PropertyImpl(PROPERTY_PREFIX + POPULATION, POPULATION, "%s:%s".formatted(toTable, population), POPULATION, 1.0, CRAWLER, ""));

        ConcreteClassNode fromClass = classAccessor.apply(fromTable, edgeProps);
        ConcreteClassNode toClass = classAccessor.apply(toTable, edgeProps);
        String populationValue = population;
        // If the target class already refers to the source over the same column pair, that
        // relation's population is put in front. With an earlier "p0", the value becomes "p0,p1".
        for(RefersTo<ClassNode> rt : toClass.getReferences()){
            if(fromCols.equals(rt.property(ConcreteRefersToRelation.FkCategory.pkColumnName.name()).getValue()) &&
                toCols.equals(rt.property(ConcreteRefersToRelation.FkCategory.fkColumnName.name()).getValue())) {
                populationValue = "%s,%s".formatted(rt.property(POPULATION).getValue(), populationValue);
            }
        }
        edgeProps.put(POPULATION, new PropertyImpl(PROPERTY_PREFIX + POPULATION, POPULATION, populationValue, POPULATION, 1.0, CRAWLER, ""));
        toClass.refersTo(fromClass, toCols, fromCols, 1.0, CRAWLER, "", "", edgeProps);
    }

    /**
     * Builds a field for the child and stores it on the child, so the child can later act as a
     * parent. The parent's class node is created only once and cached on the parent.
     */
    private void addInnerApiField(ApiFieldNode child, ApiFieldNode parent){
        ConcreteField newField = new ConcreteField(child.getId(), 1.0, CRAWLER, "", "", child.getId(), child.propertyMap());
        child.setField(newField);
        ConcreteClassNode parentClass = parent.getClassNode();
        if(parentClass == null){
            String parentClassId = parent.getClassName();
            parentClass = new ConcreteClassNode(parentClassId, 1.0, CRAWLER, "", "", parentClassId, Map.of(parentClassId + "." + PROPERTY_PREFIX + ENTITY_NAME, new PropertyImpl(parentClassId + "." + PROPERTY_PREFIX + ENTITY_NAME, "", parentClassId, ENTITY_NAME, 1.0, CRAWLER, "")));
            // The parent's field is linked to its new class and marked with fieldName and
            // className properties. This expects parent.getField() to have been set already, so a
            // parent must be processed before its children.
            parent.getField().definedBy(parentClass, 1.0, CRAWLER, "", Map.of(
                    FIELD_NAME, new PropertyImpl(PROPERTY_PREFIX + FIELD_NAME, "", parent.getField().getName(), FIELD_NAME, 1.0, CRAWLER, ""),
                    CLASS_NAME, new PropertyImpl(PROPERTY_PREFIX + CLASS_NAME, "", parentClass.getName(), CLASS_NAME, 1.0, CRAWLER, "")
            ));
            parent.getField().addProperty(Category.definedBy.name(), new PropertyImpl(parentClassId + "." + PROPERTY_PREFIX + Category.definedBy.name(), "Data type for field", parent.getFieldType(), Category.definedBy.name(), 1.0, CRAWLER, ""));
            parent.setClassNode(parentClass);
        }
        parentClass.contains(newField, 1.0, CRAWLER, "");
    }

    static boolean isDataNodeOfType(Id id, NodeTypes type) {
        if (id instanceof DataNode) {
            DataNode dataNode = (DataNode) id;
            // A DataNode with a null type makes requireNonNull throw a NullPointerException
            // instead of returning false. Ids that are not DataNodes return false.
            return (Objects.requireNonNull(dataNode.getType())) == type;
        } else {
            return false;
        }
    }

    /**
     * processNode only calls this for TABLE or API nodes, so every other type gets the "API" note.
     * Both the class and the dataset receive an entityName property holding the raw node id.
     */
    private void processDataset(DataNode node, ConcreteSchemaNode schemaNode) {
        String table = node.getId();
        Map<String, Property> tableProps = node.propertyMap();
        NodeTypes type = node.getType();
        ConcreteDataset tableToAdd = datasetAccessor.apply(table);
        schemaNode.contains(tableToAdd, 1.0, CRAWLER, "");
        ConcreteClassNode classToAdd= classAccessor.apply(table, tableProps);
        tableToAdd.definedBy(classToAdd, 1.0, CRAWLER, "");
        String nodeNotes = "Name of the " + (type.equals(NodeTypes.TABLE) ? "table" : "API");
        classToAdd.addProperty("class:" + classToAdd.getId(), ENTITY_NAME, nodeNotes, table, 1.0, CRAWLER, "");
        tableToAdd.addProperty("dataset:" + tableToAdd.getId(), ENTITY_NAME, nodeNotes, table, 1.0, CRAWLER, "");
    }

    private void addTopLevelField(String table, DataNode node) {
        ConcreteField fieldNode = new ConcreteField(node.getId(), 1.0, CRAWLER, "", "", node.getId(), node.propertyMap());
        // A null property map is passed here, so the class is looked up by the container's id
        // without new properties.
        ConcreteClassNode parentClass = classAccessor.apply(table, null);
        parentClass.contains(fieldNode, 1.0, CRAWLER, "");
        // Only API fields keep their field, so that fields nested inside them can be attached
        // later.
        if (isDataNodeOfType(node, NodeTypes.API_FIELD)) {
            ((ApiFieldNode) node).setField(fieldNode);
        }
    }

    void processNode(DataNode node) {
        if (isDataNodeOfType(node, NodeTypes.TABLE) || isDataNodeOfType(node, NodeTypes.API)) {
            processDataset(node, schemaNode);
        }
        processLinks(node);
    }
}
