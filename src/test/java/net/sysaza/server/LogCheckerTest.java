/*
 * Runs the server daemon inside the test's own JVM, not as a separate process, so the test can
 * call LogCheckerHandler and ProcessNotificationRequests directly and read ConfigProperties. The
 * server record starts at Debug with LogLevelResetRate 0, so a reset is due without waiting. The
 * first checkLogLevel only notes the level, and the second steps it to INFO, both in memory and in
 * the stored server record. The finally block calls Startup.terminate even when an assertion
 * fails.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwLevel;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * The log-level reset and the late-result notification, in-process: the log checker steps a level more verbose than INFO
 * back toward INFO once LogLevelResetRate hours have passed, in the server record too; notifyUser leaves an unsent
 * Notifications row for the user.
 */
class LogCheckerTest {

    private static final String DB = "nwtest_notify_log";

    @Test
    void logLevelResetAndNotifyUser() throws Exception {
        // The Document becomes the server record of the recreated database: server name, system
        // user, starting log level, and a reset rate of 0 hours.
        ServerProcess.recreateDatabase(DB, new Document("ServerName", DB).append("SystemUser", "System")
            .append("LogLevel", "Debug").append("Properties", new Document("LogLevelResetRate", 0)));
        // Handed to init through the DaemonContext below in KEY=value form. The database URL,
        // credentials and a free port match those the test uses for its own queries.
        String[] args = {"NWEC2=false", "NW_AUTH_USER=" + ServerProcess.DB_USER, "NW_AUTH_PWD=" + ServerProcess.DB_PWD,
            "NW_SYS_DB=" + ServerProcess.dbUrl(DB), "NW_PORT=" + ServerProcess.freePort(), "NW_SERVER_ID=" + DB};
        Startup daemon = new Startup();
        daemon.init(new DaemonContext() {
            @Override
            public DaemonController getController() {
                // The context supplies no controller; only the arguments carry data.
                return null;
            }

            @Override
            public String[] getArguments() {
                return args;
            }
        });
        daemon.start();
        try {
            LogCheckerHandler.checkLogLevel();
            assertEquals(NwLevel.DEBUG, ConfigProperties.getLogLevel(), "the first check only notes the level");
            LogCheckerHandler.checkLogLevel();
            assertEquals(NwLevel.INFO, ConfigProperties.getLogLevel());
            // The reset is written back to the server record (nw_id 'server') as Info.
            assertEquals("Info", query("SELECT doc->>'LogLevel' FROM nw_cloudauth.records WHERE nw_id = 'server'"));

            // The context for user Carol in tenant acme is closed right after notifyUser.
            try (NwContext ctx = new NwUserContextBuilder("Carol").setTenant("acme").build()) {
                ProcessNotificationRequests.notifyUser(ctx, "Success", "Saved", new Document("nwNateId", "c1"));
            }
            // concat_ws joins the Notifications row's status, tenant, user, type, message and
            // payload nwNateId with spaces.
            assertEquals("Unsent acme Carol Success Saved c1", query("SELECT concat_ws(' ', doc->>'NotificationStatus', "
                + "doc->>'TenantID', doc->>'UserName', doc->>'NotificationType', doc->>'Message', "
                + "doc->'Payload'->>'nwNateId') FROM nw_cloudtenantadmin.records WHERE table_name = 'Notifications'"));
        } finally {
            Startup.terminate();
        }
    }

    private static Connection jdbc() throws Exception {
        return DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER, ServerProcess.DB_PWD);
    }

    private static String query(String sql) throws Exception {
        // Expects at least one row and returns the first column of the first row.
        try (Connection conn = jdbc(); PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getString(1);
        }
    }
}
