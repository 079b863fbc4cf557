/*
 * Shows that the health endpoint follows database reachability by pointing a server at a local TCP
 * relay (DatabaseGate) instead of directly at PostgreSQL. The relay forwards each accepted
 * connection to port 5432 using two copier threads. Closing the gate drops every relayed socket
 * and refuses new connections, and opening it lets new connections through again. With the gate
 * closed the server answers 500 and logs that the failure threshold was passed, yet it stays
 * alive.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * GET /HealthCheck answers 200 while PostgreSQL answers, 500 while it does not, and 200 when it is back; past the
 * allowed consecutive failures the instance termination is asked for and the server keeps running.
 */
class HealthCheckTest {

    @Test
    void followsTheDatabase() throws Exception {
        // The server's JDBC URL names the gate's port. Try-with-resources closes the server before
        // the gate.
        try (DatabaseGate gate = new DatabaseGate();
             ServerProcess server = ServerProcess.startServer(
                 "jdbc:postgresql://localhost:" + gate.port() + "/nwtest", "API")) {
            int port = server.port();
            assertEquals(200, ServerProcess.get(port, "/HealthCheck").statusCode());

            gate.setOpen(false);
            // Four failing checks in a row produce the log line with failure count 4; it is
            // awaited for up to 10 seconds.
            for (int i = 0; i < 4; i++) {
                assertEquals(500, ServerProcess.get(port, "/HealthCheck").statusCode());
            }
            server.waitFor("Health Check Failure threshold exceeded. Failure count: 4", Duration.ofSeconds(10));
            assertTrue(server.isAlive());

            // Reopening affects only new connections, so this 200 shows the server made a fresh
            // database connection.
            gate.setOpen(true);
            assertEquals(200, ServerProcess.get(port, "/HealthCheck").statusCode());
        }
    }

    /** A TCP relay to the local PostgreSQL that the test can close (every connection dropped) and open again. */
    private static final class DatabaseGate implements AutoCloseable {
        /**
         * Port 0 picks a free port, with a backlog of 50, bound to loopback only.
         */
        private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * The acceptor and copier setup add sockets on their own thread while setOpen iterates on
         * the test thread, so the list must tolerate concurrent modification.
         */
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();
        /**
         * Volatile so the acceptor thread sees setOpen's changes.
         */
        private volatile boolean open = true;

        DatabaseGate() throws IOException {
            Thread acceptor = new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        Socket client = listener.accept();
                        // While closed, a connection is accepted and closed at once, so the client
                        // sees it dropped rather than hanging.
                        if (!open) {
                            client.close();
                            continue;
                        }
                        Socket db = new Socket(InetAddress.getLoopbackAddress(), 5432);
                        sockets.add(client);
                        sockets.add(db);
                        // One copier per direction gives a full-duplex relay.
                        pipe(client, db);
                        pipe(db, client);
                    } catch (IOException ignored) {
                        // closed listener or refused connection
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
        }

        int port() {
            return listener.getLocalPort();
        }

        void setOpen(boolean open) throws IOException {
            this.open = open;
            // Only closing touches sockets. Reopening just flips the flag, and the dropped relays
            // are not restored.
            if (!open) {
                for (Socket socket : sockets) {
                    socket.close();
                }
                sockets.clear();
            }
        }

        /**
         * transferTo copies until end of stream or an I/O error. Closing either socket ends the
         * thread, and the try block's close of the streams closes the sockets as well.
         */
        private static void pipe(Socket from, Socket to) {
            Thread copier = new Thread(() -> {
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    in.transferTo(out);
                } catch (IOException ignored) {
                    // one side closed
                }
            });
            copier.setDaemon(true);
            copier.start();
        }

        @Override
        public void close() throws IOException {
            // Drops all relays, then closes the listener. accept then throws and the loop ends on
            // isClosed.
            setOpen(false);
            listener.close();
        }
    }
}
