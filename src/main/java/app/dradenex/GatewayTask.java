package app.dradenex;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import helper.HelperClient;

/**
 * The web server's jobs, by kind: 0 the accept loop of {@link HelperClient}; 1 giving back one
 * unauthenticated WebSocket slot (runs once); 2 serving one accepted connection (the body the
 * merged {@code app/mirror/RunnableTask} 15 holds, which is not in this build). The sessions'
 * sender loops are {@code AcceptLoop} 9 and 10.
 */
public final class GatewayTask implements Runnable {
    public final Object target;
    public final Object argument;
    public final int kind;
    public final AtomicBoolean done = new AtomicBoolean(false);

    public GatewayTask(Object target, int kind) {
        this(target, null, kind);
    }

    public GatewayTask(Object target, Object argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                HelperClient server = (HelperClient) target;
                ServerSocket listener;
                synchronized (server) {
                    listener = (ServerSocket) server.serverSocket;
                }
                if (listener == null) return;
                while (true) {
                    Socket socket;
                    try {
                        socket = listener.accept();
                    } catch (IOException e) {
                        return;
                    }
                    synchronized (server.connections) {
                        // Beyond 32 live connections new sockets are closed without a response.
                        if (server.connections.size() >= HelperClient.MAX_CONNECTIONS) {
                            WebControlSession.closeQuietly(socket);
                            continue;
                        }
                        server.connections.add(socket);
                    }
                    Thread thread = new Thread(new GatewayTask(server, socket, 2), "web-conn");
                    thread.setDaemon(true);
                    thread.start();
                }
            }
            case 1:
                if (done.compareAndSet(false, true)) ((HelperClient) target).releaseUnauthenticatedSlot();
                return;
            default: {
                HelperClient server = (HelperClient) target;
                Socket socket = (Socket) argument;
                try {
                    server.serve(socket);
                } finally {
                    synchronized (server.connections) {
                        server.connections.remove(socket);
                    }
                    WebControlSession.closeQuietly(socket);
                }
                return;
            }
        }
    }
}
