// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.graph.neo4j;

/**
 * Converts the nodes and edges read from Neo4j into schema models.
 */
public class SchemaModelNeo4jConverter {
}
