/*
 * Serves one accepted connection on a pool thread. It renames the thread after the peer, passes
 * the socket's streams to the server's Talk handler, and in every case restores the name and
 * closes the socket afterwards. close shuts the socket from another thread, which ends a handler
 * blocked on it.
 */
package com.jaltenor.fabric.common.tcp;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.threadPool.AutoCloseableRunnable;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpServerWorkerRunnable implements AutoCloseableRunnable {
    private static final Log log = Log.a(TcpServerWorkerRunnable.class);
    private final Socket socket;
    private final TcpServer server;

    TcpServerWorkerRunnable(Socket clientSocket, TcpServer server) {
        this.socket = clientSocket;
        this.server = server;
    }

    //receive
    public void run() {
        // The original name is kept so that finally can restore it for the thread's next task.
        String name = Thread.currentThread().getName();
        try (InputStream in = socket.getInputStream();
             OutputStream out = socket.getOutputStream()) {
            threadName(name, socket.getRemoteSocketAddress());
            server.talk.handle(socket, in, out);
        } catch (Exception e) {
            // Errors are expected while the server shuts down, so they are logged only when it is
            // not.
            if (!server.shuttingDown) {
                log.error(e);
            }
        } finally {
            Thread.currentThread().setName(name);
            Util.safeClose(socket);
        }
    }
    private void threadName(String name, SocketAddress remoteSocketAddress) {
        String suffix = "waiting";
        if (name.endsWith(suffix)) {
            name = name.substring(0, name.length() - suffix.length());
        }
        Thread.currentThread().setName(name + remoteSocketAddress);
    }

    @Override
    public void close() {
        Util.safeClose(socket);
    }
}
