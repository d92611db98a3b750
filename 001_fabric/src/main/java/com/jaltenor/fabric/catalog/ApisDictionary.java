/*
 * Crawls web services and graphit files and writes a catalog node for each one into the dictionary
 * updater, attached under the parent LU dictionary. explore first writes a WsNode for every
 * service that WebServiceManager.streamAll yields. It then reads each of wsLu's graphit files
 * whose name does not start with "error.", deserializes it, and, for those exposed as endpoints,
 * writes a GraphitNode and renders the file's contents through GraphitRenderer. Every node
 * property is built by property from a key and a value.
 */
package com.jaltenor.fabric.catalog;

import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.WebServiceManager;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.impl.PropertyImpl;
import com.jaltenor.fabric.catalog.Util.NodeDictionaryUpdater;
import com.jaltenor.fabric.catalog.component.GraphitPojo;
import com.jaltenor.fabric.catalog.component.GraphitPojoParam;
import com.jaltenor.fabric.catalog.component.GraphitRenderer;
import com.jaltenor.fabric.common.Util;

import java.io.File;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;


final class ApisDictionary {


    /**
     * Map keys and property names shared by the web-service and graphit property sets.
     */
    public static final String TECHNOLOGY = "technology";
    public static final String INVOCATION_PATH = "invocation_path";
    public static final String DESCRIPTION = "k2description";

    private final LUType wsLu;
    private final LuDictionary parent;
    private final NodeDictionaryUpdater dictionaryUpdater;
    private final ProjectDictionary project;

    ApisDictionary(LUType wsLu, ProjectDictionary project, LuDictionary parent, NodeDictionaryUpdater dictionaryUpdater) {
        this.wsLu = wsLu;
        this.project = project;
        this.parent = parent;
        this.dictionaryUpdater = dictionaryUpdater;
    }

    public void explore() {
        exploreWs();
        // Collecting into a Set removes duplicate file names, so each graphit is read once, in no
        // particular order.
        explore(Stream.of(graphitFileNames()).collect(Collectors.toSet()));
    }

    private String[] graphitFileNames() {
        // For example, "error.orders.graphit" is skipped while "orders.graphit" is crawled.
        return Stream.of(wsLu.getGraphitFileNames()).filter(fileName -> !fileName.startsWith("error.")).toArray(String[]::new);
    }

    private void exploreWs() {
        WebServiceManager.streamAll().forEach(ws -> {
            // Every service from WebServiceManager.streamAll gets a node, independent of wsLu; the
            // service name becomes the node name.
            WsNode node = new WsNode(ws.name(), parent, ws, props(ws));
            dictionaryUpdater.write(node);
        });
    }

    private void explore(Set<String> graphits) {
        for (Iterator<File> it = graphits.stream().map(File::new).iterator(); it.hasNext(); ) {
            File f = it.next();
            Util.safeExecution(() -> {
                // The extension is stripped, so "orders.graphit" gives "orders", which becomes the
                // invocation path when the graphit sets none.
                final String name = FilenameUtils.removeExtension(f.getName());
                // The bytes come from wsLu's graphit folder and are decoded with the platform
                // default charset.
                GraphitPojo pojo = GraphitRenderer.deserialize(new String(wsLu.getBytesFromGraphitFolder(f.getName())));
                // Graphits not exposed as endpoints produce no node and are not rendered.
                if (pojo.exposeAsEndpoint) {
                    GraphitNode gNode = new GraphitNode(invocationPath(pojo, name), parent, graphitProps(pojo, name));
                    dictionaryUpdater.write(gNode);
                    // The node is written before rendering and handed to the renderer together
                    // with the project and updater.
                    new GraphitRenderer(project, gNode, dictionaryUpdater).render(pojo);
                }
            });
        }
    }

    private static String invocationPath(GraphitPojo pojo, String name) {
        // An explicit path wins; with an empty path, file "orders.graphit" gives "orders".
        return !Util.isEmpty(pojo.path) ? pojo.path : name;
    }

    private Map<String, Property> graphitProps(GraphitPojo pojo, final String name) {
        Map<String, Property> m = Util.map(
                TECHNOLOGY, property(TECHNOLOGY, "graphit"),
                INVOCATION_PATH, property(INVOCATION_PATH, invocationPath(pojo, name))
        );

        // An empty description adds no property, unlike the web-service properties, where the
        // description is always set.
        if (!Util.isEmpty(pojo.description)) {
            m.put(DESCRIPTION, property(DESCRIPTION, pojo.description));
        }

        // Each param contributes up to two properties, name and data type, stored under the
        // property's own name.
        pojo.params.stream().flatMap(param -> graphitParamProps(param).stream())
                .forEach(prop -> m.put(prop.getName(), prop));

        return m;
    }

    private List<PropertyImpl> graphitParamProps(GraphitPojoParam param) {
        List<PropertyImpl> l = new ArrayList<>();
        if (!Util.isEmpty(param.getName())) {
            l.add(property("k2name", param.getName()));
        }
        if (!Util.isEmpty(param.getDataType())) {
            l.add(property("dataType", param.getDataType()));
        }
        return l;
    }

    private Map<String, Property> props(WebServiceManager.InvocationContext ws) {
        // inputs joins the Java method's parameter names with commas, for example "id,date".
        return Util.map(
                "invocation_path", property(INVOCATION_PATH, ws.getInvocationPath()),
                "category", property("category", ws.functionDef().getCategory().value),
                DESCRIPTION, property(DESCRIPTION,ws.functionDef().getDesc()),
                TECHNOLOGY, property(TECHNOLOGY, "web-service"),
                "language", property("language", ws.functionDef().getLanguage().value),
                "scope", property("scope", ws.functionDef().scope),
                "function_level", property("function_level", ws.functionDef().getFunctionLevel().value),
                "inputs", property("inputs", Stream.of(ws.functionDef().getMethod().getParameters()).map(Parameter::getName).collect(Collectors.joining(",")))
        );
    }

    private PropertyImpl property(String key, Object value) {
        // For key "scope", the id argument is "property:scope" and the plain key "scope" is passed
        // too, along with the value and the fixed 1.0 and "Crawler" arguments.
        return new PropertyImpl("property:" + key, "", value, key, 1.0, "Crawler", "");
    }

}
