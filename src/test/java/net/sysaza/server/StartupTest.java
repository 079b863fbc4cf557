/*
 * Runs the server as a separate process in three ways. It starts twice on one freshly created
 * database, to check that the second start leaves the first start's records exactly as they were.
 * It starts once without a database password, to check that the process exits with an error naming
 * the user and the database. It starts once with argument spellings other than the canonical
 * NAME=value forms.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Starting the server from the command line, on an empty database and again on the same one; the arguments.
 */
class StartupTest {

    private static final String DB = "nwtest_startup";

    @Test
    void startsOnEmptyDatabaseAndAgainWithoutChangingData() throws Exception {
        ServerProcess.recreateDatabase(DB);
        List<String> firstData;
        try (ServerProcess server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC", "NOTIFY")) {
            assertTrue(server.log().contains("API Server:           true"), server.log());
            assertTrue(server.log().contains("Notification Server:  true"), server.log());
            assertEquals(200, ServerProcess.get(server.port(), "/HealthCheck").statusCode());
            // The snapshot is taken while the first server is still running; the try block then
            // stops it before the second start.
            firstData = allRecords();
            assertTrue(firstData.size() > 0, "the start creates the schema and its data");
        }
        try (ServerProcess server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC", "NOTIFY")) {
            assertEquals(200, ServerProcess.get(server.port(), "/HealthCheck").statusCode());
            // Equal lists mean the second start added, removed and changed no row in any records
            // table.
            assertEquals(firstData, allRecords());
        }
    }

    @Test
    void stopsWithoutPassword() throws Exception {
        // start() does not wait for Startup complete, and NW_AUTH_PWD is left out; the database is
        // not recreated by this test.
        try (ServerProcess server = ServerProcess.start("NWEC2=false", "NW_AUTH_USER=someone",
            "NW_SYS_DB=" + ServerProcess.dbUrl(DB), "NW_PORT=" + ServerProcess.freePort())) {
            assertNotEquals(0, server.waitForExit(Duration.ofSeconds(60)));
            String log = server.log();
            assertTrue(log.contains("STE-00003") && log.contains("someone") && log.contains(DB), log);
        }
    }

    @Test
    void readsDashedLowerCaseBareAndAliasArguments() throws Exception {
        int port = ServerProcess.freePort();
        // The forms under test are a leading dash with lower case (-nwec2, -pwd), aliases without
        // the NW_ prefix (USER, SYSDB, PORT), a bare lower-case role (api) and an unknown name,
        // which must be logged and skipped rather than stop the start.
        try (ServerProcess server = ServerProcess.start("-nwec2=false", "USER=" + ServerProcess.DB_USER,
            "-pwd=" + ServerProcess.DB_PWD, "SYSDB=" + ServerProcess.dbUrl("nwtest"), "PORT=" + port, "api",
            "NOT_AN_ARG=1")) {
            server.waitFor("Startup complete", Duration.ofSeconds(90));
            // port() reads the Network Port line of the log, so equality shows the PORT alias was
            // used.
            assertEquals(port, server.port());
            String log = server.log();
            assertTrue(log.contains("API Server:           true"), log);
            assertTrue(log.contains("Invalid argument - ignoring: NOT_AN_ARG"), log);
            assertEquals(200, ServerProcess.get(port, "/HealthCheck").statusCode());
        }
    }

    /**
     * Returns every row of every schema's records table as schema|table|id|document, sorted by
     * schema, table and id so that two snapshots compare element by element.
     */
    private static List<String> allRecords() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER,
            ServerProcess.DB_PWD); Statement st = conn.createStatement()) {
            ResultSet schemas = st.executeQuery(
                "SELECT schemaname FROM pg_tables WHERE tablename = 'records' ORDER BY schemaname");
            // The schema names are copied out first because running the next query on the same
            // Statement closes the open ResultSet.
            List<String> names = new ArrayList<>();
            while (schemas.next()) {
                names.add(schemas.getString(1));
            }
            for (String schema : names) {
                ResultSet rs = st.executeQuery("SELECT table_name, nw_id, doc::text FROM " + schema
                    + ".records ORDER BY table_name, nw_id");
                while (rs.next()) {
                    rows.add(schema + "|" + rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
                }
            }
        }
        return rows;
    }
}
