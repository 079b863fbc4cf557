/*
 * Runs the server in the test JVM through the commons-daemon init and start calls, with API and
 * SEC arguments on a free port. It checks that the health check answers 200, then terminates the
 * server and expects the port to refuse connections.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ConnectException;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.jupiter.api.Test;

/**
 * The commons-daemon life cycle brings the server up and down.
 */
class DaemonTest {

    @Test
    void initStartTerminate() throws Exception {
        int port = ServerProcess.freePort();
        // Settings travel as NAME=value strings in the daemon arguments, next to the API and SEC
        // words.
        String[] args = {"NWEC2=false", "NW_TEST=true", "NW_AUTH_USER=" + ServerProcess.DB_USER,
            "NW_AUTH_PWD=" + ServerProcess.DB_PWD, "NW_SYS_DB=" + ServerProcess.dbUrl("nwtest"), "NW_PORT=" + port,
            "API", "SEC"};
        Startup daemon = new Startup();
        daemon.init(new DaemonContext() {
            @Override
            public DaemonController getController() {
                return null;
            }

            @Override
            public String[] getArguments() {
                return args;
            }
        });
        daemon.start();
        assertEquals(200, ServerProcess.get(port, "/HealthCheck").statusCode());

        // terminate is static, so it stops the server without the daemon instance; afterwards the
        // connection itself must fail, not merely return an error status.
        Startup.terminate();
        assertThrows(ConnectException.class, () -> ServerProcess.get(port, "/HealthCheck"));
    }
}
