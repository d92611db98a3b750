// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltenor.discovery.ManualOverrideStatus;
import com.jaltenor.discovery.graph.exception.ObjectNotExistsGraphException;
import com.jaltenor.discovery.graph.neo4j.repo.GraphDbRepo;
import com.jaltenor.discovery.schema.model.Property;
import com.jaltenor.discovery.schema.model.impl.PropertyImpl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Saves manual changes (overrides of crawled properties) into the catalog graph. Each element of
 * the JSON array names a node or edge of the latest version by "id" and gives the properties to
 * set, under "properties" or as its other members; they are stored with score 1.0 and source
 * "Manual" and kept in later versions.
 */
public class ManualOverrideService {
    public static final String SOURCE = "Manual";

    private final GraphDbRepo repo;

    public ManualOverrideService(GraphDbRepo repo) {
        this.repo = repo;
    }

    /**
     * Saves the changes given as a JSON array and returns the uuid of the override run. A change
     * of an id that is not in the latest version fails the run (ObjectNotExistsGraphException),
     * after the changes before it were saved.
     */
    public String saveManualChanges(String json) {
        String uuid = UUID.randomUUID().toString();
        ManualOverrideStatus.getInstance().set(uuid, CrawlerJobStatus.RUNNING);
        try {
            JsonArray changes = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement e : changes) {
                JsonObject change = e.getAsJsonObject();
                if (!change.has("id")) throw new IllegalArgumentException("A manual change needs the 'id' of the node it changes");
                String id = change.get("id").getAsString();
                JsonObject values = change.has("properties") ? change.getAsJsonObject("properties") : change;
                Map<String, Property> props = new LinkedHashMap<>();
                values.entrySet().stream().filter(v -> !v.getKey().equals("id")).forEach(v -> props.put(v.getKey(),
                        new PropertyImpl(id + ".property:" + v.getKey(), "", value(v.getValue()), v.getKey(), 1.0, SOURCE, "")));
                CatalogGraph.INSTANCE.override(id, props);
            }
            ManualOverrideStatus.getInstance().set(uuid, CrawlerJobStatus.COMPLETED);
            return uuid;
        } catch (RuntimeException e) {
            ManualOverrideStatus.getInstance().set(uuid, CrawlerJobStatus.ERROR);
            throw e instanceof ObjectNotExistsGraphException || e instanceof IllegalArgumentException ? e
                    : new IllegalArgumentException("Invalid manual changes: " + e.getMessage(), e);
        }
    }

    private static Object value(JsonElement e) {
        if (e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return e.toString();
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        if (e.getAsJsonPrimitive().isNumber()) return e.getAsNumber();
        return e.getAsString();
    }
}
