package com.jaltenor.cdbms;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import jakarta.servlet.http.HttpServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The embedded HTTP server of the node (Jetty), bound to the host and port of its settings. It
 * serves one servlet under a path spec and stops when the JVM shuts down.
 */
public class WebServer {
    private static final Log log = Log.a(WebServer.class);
    private static Server server;

    private WebServer() {
    }

    /**
     * Settings of the web server.
     */
    @Settings.section("web")
    public static class WebServerConfig extends Settings {
        @Settings.description("The largest accepted request body, in MB")
        public int WEB_SERVICE_MAX_POST_SIZE_IN_MB = 100;
        @Settings.description("The address the web server binds to")
        public String WEB_HOST = "127.0.0.1";
        @Settings.description("The port of the web server")
        public int WEB_PORT = 3213;
    }

    /**
     * Starts the server with the servlet mapped to the path spec (e.g. "/api/*").
     *
     * @param maxFormBytes the largest accepted form body, in bytes
     */
    public static synchronized void start(String pathSpec, HttpServlet servlet, long maxFormBytes) throws Exception {
        if (server != null) {
            throw new IllegalStateException("The web server is already started");
        }
        WebServerConfig config = Configurator.load(WebServerConfig.class);
        Server s = new Server();
        ServerConnector connector = new ServerConnector(s);
        connector.setHost(config.WEB_HOST);
        connector.setPort(config.WEB_PORT);
        s.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler("/");
        context.setMaxFormContentSize((int) Math.min(Integer.MAX_VALUE, maxFormBytes));
        context.addServlet(new ServletHolder(servlet), pathSpec);
        s.setHandler(context);
        s.setStopAtShutdown(true);
        s.start();
        server = s;
        log.info("Web server listening on http://{}:{}{}", config.WEB_HOST, connector.getLocalPort(), pathSpec);
    }

    /**
     * The port the server listens on, or -1 when it is not started.
     */
    public static synchronized int port() {
        return server == null ? -1 : ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Stops the server if it runs.
     */
    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
