// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.repository;

import java.util.List;
import java.util.Map;

/**
 * A repository of flow and actor definition files that a service contributes to the engine: the
 * resources named by resourceList(), under path() on the classpath.
 */
public abstract class AbstractServiceRepository {

    protected abstract String path();

    protected abstract String[] resourceList();

    /**
     * The repository's files by category; includeOther also lists files of no known category.
     */
    public Map<String, List<FileInfo>> getFilesList(String category, boolean includeOther) {
        throw new UnsupportedOperationException("gap");
    }
}
