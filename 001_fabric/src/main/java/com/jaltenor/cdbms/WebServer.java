package com.jaltenor.cdbms;

import com.jaltenor.fabric.common.ini.Settings;

/**
 * The embedded HTTP server of the node.
 */
public class WebServer {

    /**
     * Settings of the web server.
     */
    public static class WebServerConfig extends Settings {
        @Settings.description("The largest accepted request body, in MB")
        public int WEB_SERVICE_MAX_POST_SIZE_IN_MB = 100;
    }
}
