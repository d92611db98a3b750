/*
 * Supplies the base service repository with the project-versioning flow files under
 * "flows/versioning/". It overrides getFilesList to report no files for any category or
 * includeOther flag.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.repository.AbstractServiceRepository;
import com.jaltenor.broadway.repository.FileInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FabricVersioningFlowsRepository extends AbstractServiceRepository {

    private static final String[] RESOURCES = new String[]{
            "diffWithRef.flow",
            "extractProjectVersion.flow",
            "getRemoteRefList.flow",
            "k2projPath.flow",
            "saveProjectVersion.flow",
            "tagNameValid.flow",
            "validateNoChanges.flow",
            "versionTag.flow"
    };

    @Override
    protected String path() {
        return "flows/versioning/";
    }

    @Override
    protected String[] resourceList() {
        return RESOURCES;
    }

    /**
     * Returns the shared immutable empty map, so callers can neither find nor add entries through
     * it.
     */
    @Override
    public Map<String, List<FileInfo>> getFilesList(String category, boolean includeOther) {
        return Collections.emptyMap();
    }
}
