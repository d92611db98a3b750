package com.jaltenor.fabric.common.io;

import java.util.Map;

public interface IoMetadataProvider {

    /***
     * Get IO Metadata
     * @param params - optional parameters, used to select returned metadata
     * @param <T> metadata class
     * @return metadata
     * @throws Exception Exception)
     */

    default <T> T getMetadata(Map<String, Object> params) throws Exception {
        return getMetadata();
    }

    /***
     * Get IO Metadata
     * @param <T> metadata class
     * @return metadata
     * @throws Exception Exception)
     */
    @SuppressWarnings("unused")
    @Deprecated
    default <T> T getMetadata() throws Exception {
        return null;
    }
}
