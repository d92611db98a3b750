/*
 * Holds one parser job request as ParserJobEntityBuilder assembles it. The LU, uid, affinity and
 * arguments are fixed at construction, while the parser name and its ParserMap can be replaced
 * later through their setters.
 */
package com.jaltenor.cdbms.jobs.parser;

import com.jaltenor.cdbms.lut.map.ParserMap;

import java.util.Map;

/**
 * A parser job request: the LU and parser (empty parser = all of the LU's parsers), uid, affinity,
 * arguments and the parser's definition.
 */
public class ParserJobEntity {
    private final String luName;
    private String parserName;
    private final String uid;
    private final String affinity;
    private ParserMap parserMap;
    private final Map<String, String> arguments;

    /**
     * Package-private, so code outside this package cannot call it and builds through the public
     * ParserJobEntityBuilder instead.
     */
    ParserJobEntity(String luName, String parserName, String uid, String affinity, ParserMap parserMap, Map<String, String> arguments) {
        this.luName = luName;
        this.parserName = parserName;
        this.uid = uid;
        this.affinity = affinity;
        this.parserMap = parserMap;
        // The map is kept by reference, so later changes the caller makes to it show through
        // getArguments.
        this.arguments = arguments;
    }

    public String getLuName() {
        return luName;
    }

    public String getParserName() {
        return parserName;
    }

    public void setParserName(String parserName) {
        this.parserName = parserName;
    }

    public String getUid() {
        return uid;
    }

    public String getAffinity() {
        return affinity;
    }

    public ParserMap getParserMap() {
        return parserMap;
    }

    public void setParserMap(ParserMap parserMap) {
        this.parserMap = parserMap;
    }

    public Map<String, String> getArguments() {
        return arguments;
    }
}
