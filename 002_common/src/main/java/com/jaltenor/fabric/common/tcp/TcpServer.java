/*
 * Runs a blocking TCP accept loop on its own thread and hands each accepted connection to a
 * bounded thread pool with no queue, where the Talk handler serves it. Each connection gets a read
 * timeout and no-delay, an optional raw greeting written in plain bytes, and optional TLS wrapping
 * before dispatch. close sets the volatile shuttingDown flag, which lets the listener and workers
 * tell shutdown errors from real ones. It then closes the server socket, stops the pool and waits
 * for the listener.
 */
package com.jaltenor.fabric.common.tcp;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.threadPool.K2ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class TcpServer implements AutoCloseable {
    private static final Log log = Log.a(TcpServer.class);
    private static final int DEFAULT_CONNECTION_READ_TIMEOUT = Time.MINUTE; //1 min
    private final ServerSocket serverSocket;
    private final String name;

    private final boolean secure;
    private final byte[] rawHello;
    volatile boolean shuttingDown = false;
    Talk talk;
    private final K2ThreadPool threadPool;
    private Thread listenerThread;
    private static final int THREAD_POOL_WAIT = 1000;

    public TcpServer(String name, int port, int maxConnections, Talk talk) throws IOException {
        this(name, "", port, maxConnections, false, null, talk);
    }

    public TcpServer(String name, int port, int maxConnections, boolean secure, Talk talk) throws IOException {
        this(name, "", port, maxConnections, secure, null, talk);
    }

    public TcpServer(String name, String address, int port, int maxConnections, boolean secure, byte[] rawHello, Talk talk) throws IOException {
        this.name = name;
        this.secure = secure;
        this.rawHello = rawHello;
        // An empty address binds all interfaces with the default backlog, while a given address
        // binds only there with a backlog of 50. Port 0 picks a free port, which port() reports.
        this.serverSocket = Util.isEmpty(address) ? new ServerSocket(port) : new ServerSocket(port, 50, InetAddress.getByName(address));

        try {
            this.talk = talk;
            // maxConnections sizes the pool, and with no queue any connection that tryExecute
            // cannot place is refused in execute.
            threadPool = new K2ThreadPool.Builder(name, maxConnections)
                    .withNoQueue()
                    .withWaitForThreadTimeout(THREAD_POOL_WAIT).build();
            listenerThread = Util.thread(name, this::listener);
        }catch (Exception e) {
            // If pool or thread setup fails, the server socket bound above is closed before
            // rethrowing so the port is not left held.
            Util.safeClose(serverSocket);
            throw e;
        }

    }

    //Usually this is a waste of time, but when listening on 0, it can be quite useful
    public int port() {
        return serverSocket.getLocalPort();
    }

    private void listener() {
        while (!this.shuttingDown) {
            try {
                execute(serverSocket.accept());
            } catch (Exception e) {
                // Closing the server socket in close() makes accept throw; the flag check turns
                // that into a quiet exit instead of a logged error.
                if (this.shuttingDown) break;
                log.error(e);
            }
        }
    }

    private void execute(Socket socket) throws IOException {
        try {
            socket.setSoTimeout(DEFAULT_CONNECTION_READ_TIMEOUT);
            socket.setTcpNoDelay(true);
            OutputStream out = socket.getOutputStream();

            // The greeting is written before any TLS wrap, so clients read it unencrypted ahead of
            // the handshake.
            if (rawHello != null) {
                out.write(rawHello);
                out.flush();
            }

            if (secure) {
                socket = SSLConnections.wrapServer(socket);
            }
        } catch (IOException | RuntimeException e) {
            // On setup failure the socket is closed here, and the listener logs the rethrown error
            // and goes on accepting.
            Util.safeClose(socket);
            throw e;
        }

        if (!threadPool.tryExecute(new TcpServerWorkerRunnable(socket, this))) {
            log.warn(name + " max connections reached. Refusing connection.");
            Util.safeClose(socket);
        }
    }

    public void close() {
        // The flag is set first so that errors caused by closing the socket and stopping workers
        // count as shutdown and are not logged.
        shuttingDown = true;
        Util.safeClose(serverSocket);
        shutdownThreads();
    }

    private void shutdownThreads() {
        try {
            threadPool.shutdownNow(5 * Time.SECOND, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            log.error(ex);
        }
        try {
            listenerThread.join(10000);
        } catch (Exception ex) {
            log.error(ex);
        }
    }

    public interface Talk {
        void handle(Socket socket, InputStream in, OutputStream out) throws Exception;
    }
}
