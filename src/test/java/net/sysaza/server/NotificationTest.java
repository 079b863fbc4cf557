/*
 * Runs a server with the API, SEC and NOTIFY parts against a recreated database and its own
 * redis-server on a free port. It checks websocket delivery, Redis notify and cache messages, and
 * several notification-related HTTP endpoints. start launches Redis first, puts its URL in the
 * server record, and seeds a second, non-admin user directly before starting the server and taking
 * an admin token and that user's token. websocket and redisMessages are ordered: the first opens
 * the sockets that feed the shared queues first and second, and the second reads from them while
 * they are still open. Other tests write rows straight through JDBC and read them back with doc,
 * readStatus and count.
 */
package net.sysaza.server;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Notifications through a server running as on AWS (AWS_REGION) with its own redis-server (DistCachePath of its
 * server record): websocket, Redis notify and cache messages with the one-minute unsent check, mark all as read,
 * the email status callback, workflow approval data and user feedback.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NotificationTest {

    private static final String DB = "nwtest_notify";
    /**
     * The admin user's id as written into the workflow rows, where approvers, supervisors and
     * delegates are named by id.
     */
    private static final String ADMIN_ID = "3c9a7e15-8d2b-4f6a-b0c4-92e5d1a8f733";
    /**
     * The redis-server process started in start and destroyed in stop.
     */
    private static Process redis;
    /**
     * Used only to publish messages on the Redis channels the server listens to.
     */
    private static StatefulRedisConnection<String, String> redisConn;
    private static ServerProcess server;
    private static int port;
    private static String token;
    /**
     * Token of the seeded non-admin user, whose sockets feed first and second.
     */
    private static String carolToken;
    /**
     * Filled by the user's first socket, opened in websocket and read again in redisMessages.
     */
    private static final BlockingQueue<String> first = new LinkedBlockingQueue<>();
    /**
     * Filled by the user's second socket, opened in websocket after the unsent rows were replayed
     * on the first.
     */
    private static final BlockingQueue<String> second = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        // Redis runs on a free port so it cannot clash with any other Redis on the machine.
        int redisPort = ServerProcess.freePort();
        // The save and appendonly options turn off persistence, so nothing is written to disk; the
        // output is discarded.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--save", "",
            "--appendonly", "no").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The server record points DistCachePath at this Redis, and Debug logging makes the log
        // lines that redisMessages waits for appear.
        ServerProcess.recreateDatabase(DB, new Document("ServerName", DB).append("SystemUser", "System")
            .append("LogLevel", "Debug").append("Properties",
                new Document("DistCachePath", "redis://localhost:" + redisPort)));
        // The non-admin user in tenant stripe acme and zone AcmeDev; its nwId is the approver id
        // used in workflowApproval.
        insert("cloudauth", "Users", Document.parse("{\"nwId\": \"u-carol\", \"UserName\": \"Carol\", "
            + "\"EmailAddress\": \"carol@localhost\", \"Active\": true, \"nwTenantStripe\": \"acme\", "
            + "\"DefaultZone\": \"AcmeDev\", \"DefaultLifecycle\": \"dev\", \"LanguageTag\": \"en-US\", "
            + "\"Roles\": [{\"Role\": \"Administrator\", \"Default\": true}], \"AllowedZones\": [{\"Zone\": \"AcmeDev\"}]}"));
        redisConn = RedisClient.create("redis://localhost:" + redisPort).connect();
        // AWS_REGION is set so the server runs as on AWS.
        server = ServerProcess.startServer(Map.of("AWS_REGION", "local"), ServerProcess.dbUrl(DB),
            "NW_SERVER_ID=" + DB, "API", "SEC", "NOTIFY");
        port = server.port();
        token = ServerProcess.adminToken(server);
        carolToken = ServerProcess.userToken(server, "Carol");
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is closed before Redis goes away.
        server.close();
        redisConn.close();
        redis.destroy();
    }

    /** A valid token gets the user's unsent rows (then deleted); no or a bad token is refused. */
    @Test
    @Order(1)
    void websocket() throws Exception {
        // An unsent row written before any socket exists must be sent on the user's first
        // connection.
        insert("cloudtenantadmin", "Notifications", notification("n1", "acme", "Carol").append("Message", "waiting"));
        // Without a token, or with a bad one, the handshake fails and join throws
        // CompletionException.
        assertThrows(CompletionException.class, () -> connect("x", first));
        assertThrows(CompletionException.class, () -> connect("x?Bearer=bad", first));
        connect("a?Bearer=" + carolToken, first);
        assertEquals("waiting", Document.parse(first.poll(10, TimeUnit.SECONDS)).getString("Message"));
        // After sending, the server deletes the row.
        await().atMost(Duration.ofSeconds(10)).until(() -> count("Notifications", "n1") == 0);
        // unsent rows are replayed on the user's first socket only
        insert("cloudtenantadmin", "Notifications", notification("n2", "acme", "Carol").append("Message", "later"));
        connect("b?Bearer=" + carolToken, second);
        // Nothing arrives on the second socket within two seconds, and the row stays for the
        // one-minute check in redisMessages.
        assertNull(second.poll(2, TimeUnit.SECONDS));
        assertEquals(1, count("Notifications", "n2"));
        // a user whose sockets are all closed gets the unsent rows again on the next one
        BlockingQueue<String> admin = new LinkedBlockingQueue<>();
        // The admin opens and closes two sockets; the pause gives the server time to see each
        // close.
        for (String path : List.of("c", "d")) {
            connect(path + "?Bearer=" + token, admin).sendClose(WebSocket.NORMAL_CLOSURE, "").join();
            Thread.sleep(500);
        }
        insert("cloudtenantadmin", "Notifications", notification("n5", "acme", "admin").append("Message", "back"));
        connect("e?Bearer=" + token, admin);
        assertEquals("back", Document.parse(admin.poll(10, TimeUnit.SECONDS)).getString("Message"));
    }

    /**
     * Messages on nw_notify reach the named user's sockets (any case) or all sockets; a message without a user is
     * rejected; one without nwId deletes no rows; nw_cache clears caches; the one-minute check re-sends rows.
     */
    @Test
    @Order(2)
    void redisMessages() throws Exception {
        // A stored row for another user, used below to show that a published message without nwId
        // leaves it in place.
        insert("cloudtenantadmin", "Notifications", notification("n3", "acme", "bob"));
        // Addressed to the admin, so neither of the non-admin user's sockets may receive it.
        publish("nw_notify", notification(null, "acme", "admin").append("Message", "not Carol's"));
        // Has no user, so it must be rejected and reach no socket.
        publish("nw_notify", notification(null, "acme", null).append("Message", "no user"));
        // Tenant and user in upper case still reach the user's sockets.
        publish("nw_notify", notification("n4", "ACME", "CAROL").append("Message", "to Carol"));
        // Tenant and user "all" reach every open socket.
        publish("nw_notify", notification(null, "all", "all").append("Message", "to all"));
        // Each socket must get exactly these two messages in this order, so the admin and no-user
        // messages never reached them.
        for (BlockingQueue<String> socket : List.of(first, second)) {
            assertEquals("to Carol", Document.parse(socket.poll(10, TimeUnit.SECONDS)).getString("Message"));
            assertEquals("to all", Document.parse(socket.poll(10, TimeUnit.SECONDS)).getString("Message"));
        }
        // Waits up to ten seconds for the server to log NRE-00000.
        server.waitFor("NRE-00000", Duration.ofSeconds(10));
        // A message on nw_cache asks the server to clear the Tenants cache; success is read from
        // its log.
        publish("nw_cache", new Document("Cache", "Tenants"));
        server.waitFor("Cache message handled: {\"Cache\"", Duration.ofSeconds(10));
        assertEquals(1, count("Notifications", "n3"), "a message without nwId deletes no row");
        for (BlockingQueue<String> socket : List.of(first, second)) {
            // Row n2 from websocket is still unsent; the one-minute check re-sends it to both
            // sockets, hence the long wait.
            assertEquals("later", Document.parse(socket.poll(100, TimeUnit.SECONDS)).getString("Message"));
        }
        // Once re-sent, the row is deleted.
        await().atMost(Duration.ofSeconds(10)).until(() -> count("Notifications", "n2") == 0);
    }

    /** The caller's inbox rows of the listed severities are marked read and counted; bad lists are refused. */
    @Test
    void markAllAsRead() throws Exception {
        // Four admin rows of three severities and one row for the other user, all unread.
        for (String[] row : new String[][] {{"i1", "admin", "Info"}, {"i2", "admin", "Warning"}, {"i3", "admin", "Info"},
            {"i4", "admin", "Failed"}, {"i5", "Carol", "Info"}}) {
            insert("tenant", "NotificationInbox", new Document("nwId", row[0]).append("nwTenantStripe", "acme")
                .append("NotificationInboxRecipient", row[1])
                .append("NotificationInboxPayload_NotificationSeverity", row[2])
                .append("NotificationInboxReadStatus", false));
        }
        // Marks only the Info and Warning rows of the caller.
        HttpResponse<String> res = post("/v1/notification/markAllAsRead", "{\"NotificationSeverity\": [\"Info\", \"Warning\"]}");
        assertEquals(200, res.statusCode(), res.body());
        // Counts come back as strings: i1 and i3 are Info, giving 2; i2 is Warning, giving 1.
        assertEquals(new Document("Info", "2").append("Warning", "1"), Document.parse(res.body()));
        // i4 is Failed and i5 belongs to another recipient, so both stay unread.
        assertEquals("true true true false false", String.join(" ", List.of(readStatus("i1"), readStatus("i2"),
            readStatus("i3"), readStatus("i4"), readStatus("i5"))));
        // A missing list, a non-list, a non-string item and an unknown severity each answer 500
        // with their own code.
        String[][] errors = {{"{}", "NEE-1001"}, {"{\"NotificationSeverity\": \"Info\"}", "NEE-1002"},
            {"{\"NotificationSeverity\": [1]}", "NEE-1003"}, {"{\"NotificationSeverity\": [\"Bad\"]}", "NEE-1004"}};
        for (String[] error : errors) {
            HttpResponse<String> refused = post("/v1/notification/markAllAsRead", error[0]);
            assertEquals(500, refused.statusCode());
            assertTrue(refused.body().contains(error[1]), refused.body());
        }
    }

    /** The status of the named message record is set (204); unknown record 404, not JSON 400, bad type 422. */
    @Test
    void emailNotification() throws Exception {
        // The message record the callback updates, owned by the admin with status Send.
        insert("tenant", "EmailMessages", new Document("nwId", "m1").append("nwTenantStripe", "acme")
            .append("MessageId", "msg-1").append("MessageUser", "admin").append("MessageStatus", "Send"));
        Document event = new Document("TenantID", "acme").append("Zone", "AcmeDev").append("UserName", "admin")
            .append("MessageId", "msg-1").append("NotificationType", "Delivery");
        // Sent without a token, as patchEmail adds none.
        assertEquals(204, patchEmail(event.toJson()));
        assertEquals("Delivery", doc("tenant", "m1").getString("MessageStatus"));
        // The same message id with another user matches no record, so 404.
        assertEquals(404, patchEmail(new Document(event).append("UserName", "Carol").toJson()));
        assertEquals(400, patchEmail("not json"));
        assertEquals(422, patchEmail(new Document(event).append("NotificationType", "Weird").toJson()));
    }

    /** Each WorkList row with the inline approver's supervisor, escalation and delegate rights; bad requests. */
    @Test
    void workflowApproval() throws Exception {
        // w1's approver is the admin, and its escalation config e1 is set up below.
        insert("tenant", "WorkList", workList("w1", ADMIN_ID).append("EscalationConfig", "e1"));
        // w2's approver is the inline approver itself, so no supervisor, escalation or delegate
        // rights apply.
        insert("tenant", "WorkList", workList("w2", "u-carol"));
        // w3 is delegated, and its audit trail names the admin.
        insert("tenant", "WorkList", workList("w3", "u-carol").append("WorklistStatus", "DELEGATED")
            .append("WorklistAuditTrail", List.of(new Document("WorkflowUser", "admin"))));
        // The non-admin user is the admin's primary supervisor, giving w1 PrimarySupervisor.
        insert("tenant", "WorkflowSupervisors", tenantDoc("s1").append("WorkflowUser", ADMIN_ID)
            .append("PrimarySupervisor", "u-carol"));
        // The non-admin user is a backup approver in e1, giving w1 EscalationConfigSupervisor.
        insert("tenant", "WorkflowEscalationConfigs", tenantDoc("e1").append("BackupApprovers",
            List.of(new Document("BackupApprover", "u-carol"))));
        // The admin's delegation to the non-admin user ends in the far future, so it is active.
        // The next delegation has already ended and counts for nothing.
        insert("tenant", "WorkflowDelegates", tenantDoc("d1").append("WorkflowUser", ADMIN_ID).append("Delegate", "Carol")
            .append("DelegateEndDate", "2099-01-01T00:00:00.000Z"));
        insert("tenant", "WorkflowDelegates", tenantDoc("d2").append("WorkflowUser", "u-carol").append("Delegate", "Carol")
            .append("DelegateEndDate", "2020-01-01T00:00:00.000Z"));
        // Every WorkList row shares approval a1 and transaction t1, so this one request matches
        // all three.
        Document single = new Document("WorkflowApprovalId", "a1").append("WorkflowTransactionId", "t1")
            .append("InlineApprover", "u-carol").append("ApprovalType", "Single");
        HttpResponse<String> res = approve(List.of(single));
        assertEquals(200, res.statusCode(), res.body());
        // Joins each row's nwId with its three flags, in the order PrimarySupervisor,
        // EscalationConfigSupervisor, ActiveDelegate.
        StringBuilder flags = new StringBuilder();
        for (Document entry : Document.parse(res.body()).getList("InlineWorkflowApprovalResponse", Document.class)) {
            flags.append(entry.get("WorkList", Document.class).getString("nwId")).append(entry.getBoolean("PrimarySupervisor"))
                .append(entry.getBoolean("EscalationConfigSupervisor")).append(entry.getBoolean("ActiveDelegate")).append(' ');
        }
        assertEquals("w1truetruetrue w2falsefalsefalse w3truefalsetrue ", flags.toString());
        // An empty list and mixed approval types are refused with their own codes.
        assertTrue(approve(List.of()).body().contains("WAEE-1001"));
        assertTrue(approve(List.of(single, new Document(single).append("ApprovalType", "Multiple"))).body().contains("WAEE-1006"));
        // A request without WorkflowApprovalId answers 404 with WAEE-1002.
        Document noId = new Document(single);
        noId.remove("WorkflowApprovalId");
        HttpResponse<String> missing = approve(List.of(noId));
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("WAEE-1002"), missing.body());
    }

    /** The feedback is stored with the caller's user, tenant and zone and whether it has a comment. */
    @Test
    void feedback() throws Exception {
        HttpResponse<String> res = post("/v1/feedback:submit", "{\"UserFeedbackBody\": \"Nice\", \"Rating\": 5}");
        assertEquals(200, res.statusCode(), res.body());
        try (Connection conn = jdbc(); PreparedStatement ps = conn.prepareStatement(
            "SELECT doc FROM nw_tenant.records WHERE table_name = 'UserFeedback'"); ResultSet rs = ps.executeQuery()) {
            assertTrue(rs.next());
            Document stored = Document.parse(rs.getString(1));
            // UserFeedbackHasComment is Yes because the body is not empty.
            assertEquals("admin acme AcmeDev Yes Nice", String.join(" ", stored.getString("UserFeedbackUser"),
                stored.getString("UserFeedbackTenant"), stored.getString("UserFeedbackZone"),
                stored.getString("UserFeedbackHasComment"), stored.getString("UserFeedbackBody")));
        }
    }

    /**
     * An unsent notification stamped now; nwId is added only when given, so published messages
     * without one carry no id.
     */
    private static Document notification(String nwId, String tenant, String user) {
        Document doc = new Document("NotificationStatus", "Unsent").append("TenantID", tenant).append("UserName", user)
            .append("NotificationType", "Info").append("Message", "hello").append("Sender", "test")
            .append("nwLastModifiedDate", Instant.now().toString());
        return nwId == null ? doc : doc.append("nwId", nwId);
    }

    /**
     * Each row gets the same approval and transaction ids, status PENDING and the given approver
     * id.
     */
    private static Document workList(String nwId, String approver) {
        return tenantDoc(nwId).append("WorkflowApprovalId", "a1").append("WorkflowTransactionId", "t1")
            .append("ApproverName", approver).append("WorklistStatus", "PENDING");
    }

    /**
     * Rows in tenant stripe acme, the stripe of both test users.
     */
    private static Document tenantDoc(String nwId) {
        return new Document("nwId", nwId).append("nwTenantStripe", "acme");
    }

    /**
     * Opens a socket under the notification endpoint and blocks until the handshake ends, so a
     * refused handshake throws CompletionException. Each text frame is queued, and request(1) asks
     * for the next one so delivery continues.
     */
    private static WebSocket connect(String path, BlockingQueue<String> received) {
        return HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI.create("ws://localhost:" + port + "/API/Nextbot/Notification/" + path), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                    received.add(data.toString());
                    socket.request(1);
                    return null;
                }
            }).join();
    }

    private static void publish(String channel, Document message) {
        redisConn.sync().publish(channel, message.toJson());
    }

    /**
     * Sends as the admin, so server-side records name the admin user and tenant acme.
     */
    private static HttpResponse<String> post(String path, String body) throws Exception {
        return ServerProcess.send(port, "POST", path, body, "Authorization", "Bearer " + token,
            "Content-Type", "application/json");
    }

    private static HttpResponse<String> approve(List<Document> items) throws Exception {
        return post("/v1/WorkflowApproval/bulk", new Document("InlineWorkflowApprovalRequest", items).toJson());
    }

    /**
     * Sent without an Authorization header; only the status code is returned.
     */
    private static int patchEmail(String body) throws Exception {
        return ServerProcess.send(port, "PATCH", "/v1/internal/EmailNotification", body,
            "Content-Type", "application/json").statusCode();
    }

    /**
     * Gives the stored read flag as "true" or "false" so all five can be compared in one string.
     */
    private static String readStatus(String nwId) throws Exception {
        return String.valueOf(doc("tenant", nwId).getBoolean("NotificationInboxReadStatus"));
    }

    private static Connection jdbc() throws Exception {
        return DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER, ServerProcess.DB_PWD);
    }

    /**
     * Binds the values in order to the placeholders and runs the statement on its own connection.
     */
    private static void sql(String sql, Object... binds) throws Exception {
        try (Connection conn = jdbc(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < binds.length; i++) {
                ps.setObject(i + 1, binds[i]);
            }
            ps.execute();
        }
    }

    /**
     * Keeps a given nwId or makes a random one, writing it into the document as well as the key
     * column; the passed document is changed.
     */
    private static void insert(String schema, String table, Document doc) throws Exception {
        String nwId = doc.containsKey("nwId") ? doc.getString("nwId") : java.util.UUID.randomUUID().toString();
        sql("INSERT INTO nw_" + schema + ".records (table_name, nw_id, doc) VALUES (?, ?, ?::jsonb)", table, nwId,
            doc.append("nwId", nwId).toJson());
    }

    /**
     * Finds the row by nw_id in any table of the schema; null when there is none.
     */
    private static Document doc(String schema, String nwId) throws Exception {
        try (Connection conn = jdbc(); PreparedStatement ps = conn.prepareStatement(
            "SELECT doc FROM nw_" + schema + ".records WHERE nw_id = ?")) {
            ps.setString(1, nwId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Document.parse(rs.getString(1)) : null;
            }
        }
    }

    /**
     * Looks only in the nw_cloudtenantadmin schema, where the notification rows live.
     */
    private static int count(String table, String nwId) throws Exception {
        try (Connection conn = jdbc(); PreparedStatement ps = conn.prepareStatement(
            "SELECT count(*) FROM nw_cloudtenantadmin.records WHERE table_name = ? AND nw_id = ?")) {
            ps.setString(1, table);
            ps.setString(2, nwId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }
}
