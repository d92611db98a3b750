package com.jaltenor.fabric.fabricdb.storage;

import java.io.InputStream;

/**
 * A micro-DB blob read from a storage: the hash of its schema, its version (a time in ms) and its content.
 *
 * @param schemaHash the hash of the schema it was written with
 * @param version    the version, the time it was stored in ms
 * @param buffer     the content; close it after use
 */
public record StoredMDB(long schemaHash, long version, InputStream buffer) {
}
