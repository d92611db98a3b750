/*
 * Collects the six fields of a ParserJobEntity through chained setters, each returning this same
 * builder, and hands them to the package-private constructor in build(). A field never set stays
 * null, and no value is checked.
 */
package com.jaltenor.cdbms.jobs.parser;

import com.jaltenor.cdbms.lut.map.ParserMap;

import java.util.Map;

/**
 * Fluent builder of a ParserJobEntity.
 */
public class ParserJobEntityBuilder {
    private String luName;
    private String parserName;
    private String uid;
    private String affinity;
    private ParserMap parserMap;
    private Map<String, String> arguments;

    private ParserJobEntityBuilder() {
    }

    public static ParserJobEntityBuilder builder() {
        return new ParserJobEntityBuilder();
    }

    public ParserJobEntityBuilder luName(String luName) {
        this.luName = luName;
        return this;
    }

    public ParserJobEntityBuilder parserName(String parserName) {
        this.parserName = parserName;
        return this;
    }

    public ParserJobEntityBuilder uid(String uid) {
        this.uid = uid;
        return this;
    }

    public ParserJobEntityBuilder affinity(String affinity) {
        this.affinity = affinity;
        return this;
    }

    public ParserJobEntityBuilder parserMap(ParserMap parserMap) {
        this.parserMap = parserMap;
        return this;
    }

    public ParserJobEntityBuilder arguments(Map<String, String> arguments) {
        this.arguments = arguments;
        return this;
    }

    /**
     * Each call makes a new entity from the current fields, so one builder can build several; all
     * of them share the same arguments map and ParserMap.
     */
    public ParserJobEntity build() {
        return new ParserJobEntity(luName, parserName, uid, affinity, parserMap, arguments);
    }
}
