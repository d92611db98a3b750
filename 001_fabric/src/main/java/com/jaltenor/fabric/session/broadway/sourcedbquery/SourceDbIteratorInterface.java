/*
 * Joins row iteration with AutoCloseable so callers can release results.
 */
package com.jaltenor.fabric.session.broadway.sourcedbquery;

import com.jaltenor.fabric.common.io.IoCommand;

import java.util.Iterator;

public interface SourceDbIteratorInterface extends Iterator<IoCommand.Row>, AutoCloseable {
}
