/*
 * Tests logic blocks through two server processes on one database. Server A has the API, SEC and
 * BLOCKGEN roles; server B has the ASYNC role and is started lazily by asyncServer(). Before A
 * starts, start creates three records schemas and seeds table schemas, a lookup row, a header with
 * two detail rows, block definitions, an application, the Sales security group and the clerk user.
 * Requests go through call(), which swaps single quotes for double quotes, and job and record
 * state is read directly from nw_tenant.records by field(). generation alone has an @Order, so it
 * runs first while B is still absent; tests needing B start it themselves.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Logic blocks through the running servers: server A (API, SEC, BLOCKGEN) serves the requests and runs logic block
 * generation jobs only; server B (ASYNC) joins later and runs the other job types. Table LbOrder (security group
 * Sales, insert block LbTestCounter) and the test logic blocks LbTestCounter, LbTestFail (src/test) are defined by
 * records inserted before the start; the user "clerk" may run the blocks of group Sales only.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LogicBlockTest {

    private static final String DB = "nwtest_lb_jobs";
    private static ServerProcess server;
    private static ServerProcess asyncServer;
    private static int port;
    /**
     * Full Authorization header values, already prefixed with "Bearer ".
     */
    private static String admin;
    private static String clerk;

    @BeforeAll
    static void start() throws Exception {
        ServerProcess.recreateDatabase(DB);
        try (Connection conn = db(); Statement st = conn.createStatement()) {
            // Each schema gets a records table keyed by (table_name, nw_id) that holds the JSON
            // document.
            for (String schema : List.of("nw_tenantcore", "nw_cloudauth", "nw_tenant")) {
                st.execute("CREATE SCHEMA " + schema + "; CREATE TABLE " + schema + ".records (table_name text"
                    + " NOT NULL, nw_id text NOT NULL, doc jsonb NOT NULL, PRIMARY KEY (table_name, nw_id))");
            }
            // LbOrder names LbTestCounter as its insert block, and its Region field looks up
            // LbRegion.
            insert(conn, "nw_tenantcore", "TableSchemas", "{'TableName': 'LbOrder', 'BdmType': 'TENANT',"
                + " 'SecurityGroup': 'Sales', 'InsertBlock': 'LbTestCounter', 'Fields': [{'FieldName': 'Name'},"
                + " {'FieldName': 'Region', 'LookupTable': 'LbRegion'}]}");
            insert(conn, "nw_tenantcore", "TableSchemas", "{'TableName': 'LbRegion', 'BdmType': 'TENANT',"
                + " 'SecurityGroup': 'Sales', 'Fields': [{'FieldName': 'RegionName'}]}");
            // Region r1 (East, tenant acme) is what the lookup in executeBlocks resolves.
            insert(conn, "nw_tenant", "LbRegion", "{'nwId': 'r1', 'RegionName': 'East', 'nwTenantStripe': 'acme'}");
            insert(conn, "nw_tenantcore", "TableSchemas", "{'TableName': 'LbHead', 'BdmType': 'TENANT',"
                + " 'SecurityGroup': 'Sales', 'HeaderDetail': true, 'DetailTables': ['LbLine']}");
            insert(conn, "nw_tenantcore", "TableSchemas", "{'TableName': 'LbLine', 'BdmType': 'TENANT'}");
            // Header h1 with detail rows d1 and d2 is what the containers test runs against.
            insert(conn, "nw_tenant", "LbHead", "{'nwId': 'h1', 'nwTenantStripe': 'acme'}");
            for (String line : List.of("d1", "d2")) {
                insert(conn, "nw_tenant", "LbLine", "{'nwId': '" + line + "', 'nwHeaderId': 'h1',"
                    + " 'nwTenantStripe': 'acme'}");
            }
            insert(conn, "nw_tenantcore", "LogicBlocks", "{'LogicBlock': 'LbTestCounter', 'TableSchema': 'LbOrder',"
                + " 'SecurityGroup': 'Sales'}");
            // LbTestFail sits in group Restricted. Clerk's only role belongs to Sales, so clerk
            // may not run it.
            insert(conn, "nw_tenantcore", "LogicBlocks", "{'LogicBlock': 'LbTestFail', 'TableSchema': 'LbOrder',"
                + " 'SecurityGroup': 'Restricted'}");
            insert(conn, "nw_tenantcore", "Applications", "{'ApplicationName': 'LbOrderApp', 'Table': 'LbOrder'}");
            insert(conn, "nw_tenant", "SecurityGroups", "{'SecurityGroup': 'Sales', 'nwTenantStripe': 'acme',"
                + " 'Roles': [{'Role': 'Clerk', 'Permissions': ['Read', 'Modify', 'Execute']}]}");
            // Clerk is an active acme user whose default Clerk role holds Read, Modify and Execute
            // in Sales, in zone AcmeDev.
            insert(conn, "nw_cloudauth", "Users", "{'UserName': 'clerk', 'EmailAddress': 'clerk@localhost',"
                + " 'Active': true, 'nwTenantStripe': 'acme', 'DefaultZone': 'AcmeDev', 'LanguageTag': 'en-US',"
                + " 'Roles': [{'Role': 'Clerk', 'Default': true}], 'AllowedZones': [{'Zone': 'AcmeDev'}]}");
        }
        server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC", "BLOCKGEN");
        port = server.port();
        admin = "Bearer " + ServerProcess.adminToken(server);
        clerk = "Bearer " + ServerProcess.userToken(server, "clerk");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        // Null when no test needed the ASYNC server.
        if (asyncServer != null) {
            asyncServer.close();
        }
    }

    /**
     * The output of one block feeds the next; with an Application the record's lookups are loaded; the block's errors come back on the record (throwErrorsAsException);
     * a block of another security group is refused; no blocks: ENDPT-0018; two debug blocks: ENDPT-0020.
     */
    @Test
    void executeBlocks() throws Exception {
        // Two LbTestCounter runs starting from Counter 5 give 5 → 6 → 7, which shows the second
        // block received the first block's output.
        Document rec = execute(admin, "[{'logicBlockName': 'LbTestCounter'}, {'logicBlockName': 'LbTestCounter'}]", "");
        assertEquals(7, rec.get("appData", Document.class).get("Counter"), rec.toJson());
        // The admin's LbTestFail failure comes back as a record error LB-00003. Clerk's refusal on
        // the Restricted group comes back as LB-00001, still with status 200.
        assertEquals("LB-00003", error(execute(admin, "[{'logicBlockName': 'LbTestFail'}]", "")));
        assertEquals("LB-00001", error(execute(clerk, "[{'logicBlockName': 'LbTestFail'}]", "")));
        // A single run by clerk on the Sales block gives 5 + 1 = 6.
        assertEquals(6, execute(clerk, "[{'logicBlockName': 'LbTestCounter'}]", "").get("appData", Document.class)
            .get("Counter"));
        // The replace swaps Counter 5 for Region r1 in the body. The Application header then makes
        // the response include Region_RegionName East.
        HttpResponse<String> lookup = call(admin, "PUT", "/v2/LogicBlocks/LbOrder:execute", body("[{'logicBlockName':"
            + " 'LbTestCounter'}]", "").replace("'Counter': 5", "'Region': 'r1'"), "Application", "LbOrderApp");
        assertTrue(lookup.body().contains("\"Region_RegionName\": \"East\""), lookup.body());
        // An empty block list is answered with ENDPT-0018, and two debug blocks in one request
        // with ENDPT-0020.
        assertTrue(call(admin, "PUT", "/v2/LogicBlocks/LbOrder:execute", body("[]", "")).body().contains("ENDPT-0018"));
        assertTrue(call(admin, "PUT", "/v2/LogicBlocks/LbOrder:execute", body("[{'logicBlockName': 'LbTestCounter',"
            + " 'debug': true}, {'logicBlockName': 'LbTestCounter', 'debug': true}]", "")).body().contains("ENDPT-0020"));
    }

    /**
     * Execution with containers: createContainer and commitContainer in one request make the pushed record live (the insert
     * block's own insert goes into the container too); a header/detail table runs the blocks once per detail row.
     */
    @Test
    void containers() throws Exception {
        // preRunNatePush, createContainer and commitContainer together leave the record's stored
        // nwNateId at LIVE.
        Document rec = execute(admin, "[{'logicBlockName': 'LbTestCounter'}]", ", 'createContainer': true,"
            + " 'commitContainer': true, 'preRunNatePush': true");
        assertEquals("LIVE", field(rec.get("appData", Document.class).getString("nwId"), "nwNateId"), rec.toJson());
        // An empty version, and childrenNwIds lists the details to run. The head's Rows collects
        // one entry per detail run and is sorted before comparing, since run order is not fixed.
        HttpResponse<String> hd = call(admin, "PUT", "/v2/LogicBlocks/LbHead:execute", "{'createContainer': true,"
            + " 'logicBlocks': [{'logicBlockName': 'LbTestCounter'}], 'records': [{'appData': {'nwId': 'h1'},"
            + " 'version': '', 'childrenNwIds': [{'nwTable': 'LbLine', 'nwIds': ['d1', 'd2']}]}]}");
        Document head = Document.parse(hd.body()).get("Data", Document.class).getList("records", Document.class).get(0)
            .get("appData", Document.class);
        assertEquals(List.of("d1", "d2"), head.getList("Rows", String.class).stream().sorted().toList(), hd.body());
    }

    /** The system library method and GenAllLBByFilter: SHUTDOWN_UNDO clears the caches and returns its input; the filter queues LB jobs. */
    @Test
    void systemLibraryAndGenAll() throws Exception {
        // SHUTDOWN_UNDO on znwServers returns the input record unchanged and logs the cache clear,
        // awaited for up to 5 seconds.
        HttpResponse<String> undo = call(admin, "PUT", "/v2/LogicBlocks/znwServers:execute", "{'logicBlocks':"
            + " [{'logicBlockName': 'SHUTDOWN_UNDO'}], 'records': [{'appData': {'ServerName': 'x'}, 'version': ''}]}");
        assertTrue(undo.body().contains("\"ServerName\": \"x\""), undo.body());
        server.waitFor("Clearing local caches: ShutdownUndo for x", java.time.Duration.ofSeconds(5));
        // Two LogicBlocks rows have TableSchema LbOrder (LbTestCounter and LbTestFail), hence two
        // job ids. Only the first is awaited.
        Document rec = execute(admin, "[{'logicBlockName': 'GenAllLBByFilter'}]", ", 'nwFilter': {'TableSchema':"
            + " 'LbOrder'}");
        List<String> jobs = rec.get("appData", Document.class).getList("GenerationJobs", String.class);
        assertEquals(2, jobs.size(), rec.toJson());
        waitForStatus(jobs.get(0), "COMPLETED");
    }

    /** V0 runs of a named block, and the table's insert block on a v0 insert. */
    @Test
    void l3V0Runs() throws Exception {
        // A v0 call of a named block with an nwDriverDoc: Counter 2 becomes 3. The direct form
        // below turns 10 into 11.
        HttpResponse<String> named = call(admin, "PUT", "/AcmeDev/API/LogicBlocks/LbOrder/LbTestCounter",
            "{'nwDriverDoc': {'Counter': 2}}");
        assertTrue(named.body().contains("\"Counter\": 3"), named.body());
        HttpResponse<String> direct = call(admin, "PUT", "/AcmeDev/API/LbOrder/LbTestCounter", "{'Counter': 10}");
        assertTrue(direct.body().contains("\"Counter\": 11"), direct.body());
        // A v0 insert answers 200 with nwId under Data. The insert block's stored Counter is read
        // back as the text "1".
        HttpResponse<String> inserted = call(admin, "POST", "/AcmeDev/API/LbOrder", "{'Name': 'v0'}");
        assertEquals(200, inserted.statusCode(), inserted.body());
        String nwId = Document.parse(inserted.body()).get("Data", Document.class).getString("nwId");
        assertEquals("1", field(nwId, "Counter"), "the insert block stored the record");
    }

    /**
     * Generation and job states: both generation jobs are queued; server A runs the LB job only, so the application job stays
     * queued until the ASYNC server starts; GetApp returns the application; a user without generation gets 403.
     */
    @Test
    @Order(1)
    void generation() throws Exception {
        String appId = id("Applications", "ApplicationName", "LbOrderApp");
        // Both generation jobs are only queued here; jobId requires 200 and reads JobId.
        String appJob = jobId(call(admin, "PUT", "/AcmeDev/API/Nextbot/Applications/Generation/" + appId, "{}"));
        String lbJob = jobId(call(admin, "PUT", "/AcmeDev/API/Nextbot/LogicBlocks/Generation/"
            + id("LogicBlocks", "LogicBlock", "LbTestCounter"), "{}"));
        waitForStatus(lbJob, "COMPLETED");
        // The application job can still be QUEUED only because this test runs first, before any
        // other test starts the ASYNC server.
        assertEquals("QUEUED", field(appJob, "JobStatus"));
        assertTrue(call(admin, "PUT", "/AcmeDev/API/Nextbot/Applications/Generation/" + appId, "{'GetApp': true}")
            .body().contains("LbOrderApp"));
        assertEquals(403, call(clerk, "PUT", "/AcmeDev/API/Nextbot/Applications/Generation/" + appId, "{}")
            .statusCode());
        // Once B runs, the queued application job completes.
        asyncServer();
        waitForStatus(appJob, "COMPLETED");
    }

    /** The probe's jobs are found and complete; an unknown job id gives HCG-00002. */
    @Test
    void healthProbe() throws Exception {
        asyncServer();
        // The submit answer maps Application and LogicBlock to job ids, and that same document is
        // sent back to the check.
        Document ids = Document.parse(call(admin, "POST", "/HealthCheckAsyncSubmit",
            "{'LogicBlock': 'LbTestCounter', 'Application': 'LbOrderApp'}").body());
        waitForStatus(ids.getString("Application"), "COMPLETED");
        waitForStatus(ids.getString("LogicBlock"), "COMPLETED");
        HttpResponse<String> check = call(admin, "POST", "/HealthCheckAsyncCheck", ids.toJson());
        assertEquals("Completed", Document.parse(check.body()).getString("Application"), check.body());
        // An unknown LogicBlock job id makes the check answer HCG-00002.
        ids.put("LogicBlock", "no-such-job");
        assertTrue(call(admin, "POST", "/HealthCheckAsyncCheck", ids.toJson()).body().contains("HCG-00002"));
    }

    /** A debug request returns a session that the ASYNC server runs to completion; the user is notified. */
    @Test
    void debugger() throws Exception {
        asyncServer();
        // debug true returns a DebugSession id, which is also tracked as a job with a JobStatus.
        String session = Document.parse(call(admin, "PUT", "/v2/LogicBlocks/LbOrder:execute", body(
            "[{'logicBlockName': 'LbTestCounter', 'debug': true}]", "")).body()).getString("DebugSession");
        waitForStatus(session, "COMPLETED");
        HttpResponse<String> done = call(admin, "PUT", "/v2/Nextbot/Debugger", "{'DebugSession': '" + session + "'}");
        assertEquals("COMPLETED", Document.parse(done.body()).getString("Status"), done.body());
        assertEquals(403, call(clerk, "PUT", "/v2/Nextbot/Debugger", "{'DebugSession': '" + session + "'}")
            .statusCode());
        // Exactly one notification whose payload names this session must exist.
        try (Connection conn = db(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
            "SELECT count(*) FROM nw_cloudtenantadmin.records WHERE doc->'Payload'->>'DebugSession' = '" + session + "'")) {
            assertTrue(rs.next() && rs.getInt(1) == 1, "notification stored");
        }
    }

    /** The diff of two definitions. */
    @Test
    void diff() throws Exception {
        HttpResponse<String> diff = call(admin, "PUT", "/v2/LogicBlocks/DiffTool",
            "{'Original': {'Name': 'A', 'Old': 1}, 'Revised': {'Name': 'B'}}");
        Document data = Document.parse(diff.body()).get("Data", Document.class);
        // Old, absent from Revised, is listed under Removed with its value 1; Name, changed from A
        // to B, is listed under Changed.
        assertEquals(1, data.get("Removed", Document.class).get("Old"), diff.body());
        assertEquals("B", data.get("Changed", Document.class).get("Name", Document.class).get("Revised"));
    }

    /**
     * Synchronized lazy start: the first caller starts B, and it then runs until stop closes it.
     */
    private static synchronized void asyncServer() throws Exception {
        if (asyncServer == null) {
            asyncServer = ServerProcess.startServer(ServerProcess.dbUrl(DB), "ASYNC");
        }
    }

    /**
     * Builds a request with one record at Counter 5 and an empty version. extra is inserted before
     * the closing brace, so it must start with a comma or be empty.
     */
    private static String body(String blocks, String extra) {
        return "{'logicBlocks': " + blocks + ", 'records': [{'appData': {'Counter': 5}, 'version': ''}]" + extra + "}";
    }

    /**
     * Requires 200 and returns the first record of Data.records.
     */
    private static Document execute(String token, String blocks, String extra) throws Exception {
        HttpResponse<String> r = call(token, "PUT", "/v2/LogicBlocks/LbOrder:execute", body(blocks, extra));
        assertEquals(200, r.statusCode(), r.body());
        return Document.parse(r.body()).get("Data", Document.class).getList("records", Document.class).get(0);
    }

    private static String error(Document record) {
        return record.getList("ErrorMessages", Document.class).get(0).getString("ErrorCode");
    }

    private static String jobId(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return Document.parse(r.body()).getString("JobId");
    }

    private static HttpResponse<String> call(String token, String method, String path, String json,
        String... headers) throws Exception {
        List<String> all = new java.util.ArrayList<>(List.of("Authorization", token, "Content-Type", "application/json"));
        all.addAll(List.of(headers));
        // Every single quote in json becomes a double quote, so values cannot contain apostrophes.
        // Extra headers are appended as name/value pairs after Authorization and Content-Type.
        return ServerProcess.send(port, method, path, json.replace('\'', '"'), all.toArray(new String[0]));
    }

    private static void waitForStatus(String jobId, String status) throws Exception {
        // Polls up to 60 times at 500 ms, about 30 seconds. The final assertion then reports the
        // last status seen.
        for (int i = 0; i < 60 && !status.equals(field(jobId, "JobStatus")); i++) {
            Thread.sleep(500);
        }
        assertEquals(status, field(jobId, "JobStatus"), jobId);
    }

    private static String field(String nwId, String key) throws Exception {
        try (Connection conn = db(); PreparedStatement ps = conn.prepareStatement(
            "SELECT doc->>? FROM nw_tenant.records WHERE nw_id = ?")) {
            ps.setString(1, key);
            ps.setString(2, nwId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static String id(String table, String key, String value) throws Exception {
        try (Connection conn = db(); PreparedStatement ps = conn.prepareStatement(
            "SELECT nw_id FROM nw_tenantcore.records WHERE table_name = ? AND doc->>? = ?")) {
            ps.setString(1, table);
            ps.setString(2, key);
            ps.setString(3, value);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next(), value);
                return rs.getString(1);
            }
        }
    }

    private static Connection db() throws Exception {
        return DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER, ServerProcess.DB_PWD);
    }

    private static void insert(Connection conn, String schema, String table, String json) throws Exception {
        Document doc = Document.parse(json.replace('\'', '"'));
        // The given nwId is kept; otherwise a random one is added. It doubles as the nw_id column
        // of the primary key.
        doc.putIfAbsent("nwId", java.util.UUID.randomUUID().toString());
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + schema + ".records VALUES (?, ?, ?::jsonb)")) {
            ps.setString(1, table);
            ps.setString(2, doc.getString("nwId"));
            ps.setString(3, doc.toJson());
            ps.executeUpdate();
        }
    }
}
