/*
 * Drives the NATE container endpoints of a server started as a separate process against the
 * nwtest_nate_jobs database. start seeds the table schemas and the server record straight into two
 * records tables and only then starts the server, so every test depends on it. Each test then goes
 * through call, which swaps single quotes for double quotes and adds the admin bearer token.
 * Results are checked through data and assertError. Tests share the server, port, token and
 * database, so each uses its own order names or a random mark to keep other tests' records out of
 * its filters.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * NATE containers through the running server (API, SEC), on table NtOrder (detail NtLine); the server record
 * "natetest" sets NateLockWaitSeconds 1 and AsyncSaveTimeout 0 (every async commit answers asyncSave).
 */
class NateContainerTest {

    /**
     * Names the database both for the server URL and for the direct JDBC connections opened by
     * db().
     */
    private static final String DB = "nwtest_nate_jobs";
    /**
     * Set once in start and closed in stop; port and token are read from it right after it starts.
     */
    private static ServerProcess server;
    private static int port;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        // The database is recreated before any seeding, so the rows written below are the only
        // schema and server records the server sees.
        ServerProcess.recreateDatabase(DB);
        try (Connection conn = db(); Statement st = conn.createStatement()) {
            // Both schemas get the same records table, keyed by table name and nwId; insert gives
            // each seed row a random UUID, so the key never collides.
            for (String schema : List.of("nw_tenantcore", "nw_cloudauth")) {
                st.execute("CREATE SCHEMA " + schema + "; CREATE TABLE " + schema + ".records (table_name text"
                    + " NOT NULL, nw_id text NOT NULL, doc jsonb NOT NULL, PRIMARY KEY (table_name, nw_id))");
            }
            // NtOrder is a header with NtLine as its detail table; OrderName is the field every
            // fetch filters on, and Amount is the number the commit tests change.
            insert(conn, "nw_tenantcore", "TableSchemas", "{'TableName': 'NtOrder', 'BdmType': 'TENANT',"
                + " 'HeaderDetail': true, 'DetailTables': ['NtLine'], 'Fields': [{'FieldName': 'OrderName',"
                + " 'FieldType': 'TEXT'}, {'FieldName': 'Amount', 'FieldType': 'NUMBER'}]}");
            insert(conn, "nw_tenantcore", "TableSchemas", "{'TableName': 'NtLine', 'BdmType': 'TENANT',"
                + " 'Fields': [{'FieldName': 'Item', 'FieldType': 'TEXT'}]}");
            // NtNote shares the OrderName field with NtOrder, so the join table below can match a
            // note to its order.
            insert(conn, "nw_tenantcore", "TableSchemas", "{'TableName': 'NtNote', 'BdmType': 'TENANT', 'Fields':"
                + " [{'FieldName': 'OrderName', 'FieldType': 'TEXT'}, {'FieldName': 'Note', 'FieldType': 'TEXT'}]}");
            // A join of NtOrder and NtNote on OrderName; commit reads a note through it, where
            // joined fields come back prefixed with their table name and a dollar sign.
            insert(conn, "nw_tenantcore", "TableSchemas", "{'TableName': 'NtOrderNote', 'BdmType': 'TENANT',"
                + " 'JoinKey': 'OrderName', 'JoinTables': ['NtOrder', 'NtNote'], 'Fields': []}");
            // The server record that NW_SERVER_ID selects; a one-second lock wait keeps
            // lockIsExclusive fast.
            insert(conn, "nw_cloudauth", "znwServers", "{'ServerName': 'natetest', 'SystemUser': 'System',"
                + " 'DefaultZone': 'System', 'Properties': {'NateLockWaitSeconds': 1, 'AsyncSaveTimeout': 0}}");
        }
        // Started after the seed rows are written; the JDBC connection is in auto-commit mode, so
        // they are already visible to the server.
        server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC", "NW_SERVER_ID=natetest");
        port = server.port();
        token = ServerProcess.adminToken(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Create gives 201 and a PENDING container; with nwNateId a nested one; an unknown type: NATE-00004. */
    @Test
    void createContainer() throws Exception {
        // A nested client state must come back exactly as sent; the number 2 is compared as an int
        // by Document equality.
        Document created = data(call("POST", "/v2/NateContainer/create",
            "{'clientState': {'form': {'tab': 2}}, 'containerType': 'DEFAULT'}"), 201);
        assertEquals("PENDING", created.getString("state"));
        assertEquals("DEFAULT", created.getString("type"));
        assertEquals(new Document("form", new Document("tab", 2)), created.get("clientState"));
        // Passing the new container's id as parent creates a second, nested container with its own
        // id.
        String nested = create(created.getString("nwNateId"));
        assertNotEquals(created.getString("nwNateId"), nested);
        assertError(call("POST", "/v2/NateContainer/create", "{'containerType': 'BOGUS'}"), "NATE-00004");
    }

    /** The list and the client-state rules: the filter selects, the keys project, paging gives pageData and Content-Range. */
    @Test
    void list() throws Exception {
        // A random mark isolates this test's three containers from the PENDING containers that
        // other tests create.
        String mark = UUID.randomUUID().toString();
        for (int i = 0; i < 3; i++) {
            data(call("POST", "/v2/NateContainer/create", "{'clientState': {'m': '" + mark + "', 'o': 'x'}}"), 201);
        }
        // A container without the mark must be dropped by the client-state filter.
        create(null);
        // Filters to PENDING containers whose client state has m equal to the mark. Only key m is
        // projected, so o is left out, and paging starts at offset 0 with limit 2.
        HttpResponse<String> list = call("GET", "/v2/NateContainer?nwContainerStates=PENDING&nwClientStateFilter="
            + encode("{\"m\":\"" + mark + "\"}") + "&nwClientStateKeys=m&nwPaging=" + encode("{\"offset\":0,\"limit\":2}"),
            null);
        Document page = data(list, 200);
        List<Document> containers = page.getList("containers", Document.class);
        // Three containers match but the limit is 2, so the page holds two.
        assertEquals(2, containers.size(), list.body());
        assertEquals(new Document("m", mark), containers.get(0).get("clientState"));
        // The total counts every match, not the page size.
        assertEquals(3, page.get("pageData", Document.class).get("total"));
        // The range runs from offset 0 to offset plus page size minus one, so 0 + 2 - 1 = 1,
        // followed by the total of 3.
        assertEquals("0-1/3", list.headers().firstValue("Content-Range").orElse(""));
    }

    /** Validate answers 200 for a usable container, an error for an unknown or deleted one. */
    @Test
    void validate() throws Exception {
        String id = create(null);
        data(call("POST", "/v2/NateContainer/validateContainer?nwNateId=" + id, "{}"), 200);
        // An id that was never created gives a different code from a deleted one below.
        assertError(call("POST", "/v2/NateContainer/validateContainer?nwNateId=nope", "{}"), "NATE-00011");
        // The delete response is not checked here; the delete test covers it.
        call("DELETE", "/v2/NateContainer/delete?nwNateId=" + id, null);
        assertError(call("POST", "/v2/NateContainer/validateContainer?nwNateId=" + id, "{}"), "NCE-00002");
    }

    /** A container by id. */
    @Test
    void byId() throws Exception {
        String id = create(null);
        Document found = data(call("GET", "/v2/NateContainer/" + id, null), 200);
        assertEquals(id, found.getString("nwNateId"));
        assertEquals("PENDING", found.getString("state"));
    }

    /** Client state is stored, removed by null, read by key; committed containers and a missing id refused. */
    @Test
    void clientState() throws Exception {
        String id = create(null);
        // Key c is stored first so that the null sent for it next has something to remove.
        data(call("PUT", "/v2/NateContainer/clientState?nwNateId=" + id, "{'clientState': {'c': 'gone'}}"), 200);
        // The second PUT merges into the stored state: it adds a and b and removes c because c is
        // null.
        data(call("PUT", "/v2/NateContainer/clientState?nwNateId=" + id,
            "{'clientState': {'a': {'x': 1}, 'b': 's', 'c': null}}"), 200);
        // Asks for a and c; c was removed and b was not requested, so only a comes back.
        Document read = data(call("GET", "/v2/NateContainer/clientState?nwNateId=" + id + "&nwClientStateKeys=a,c",
            null), 200);
        assertEquals(new Document("a", new Document("x", 1)), read.get("clientState"));
        // Without nwNateId the read is refused before any container is looked up.
        assertError(call("GET", "/v2/NateContainer/clientState", null), "NCE-00001");
        // Once committed, the container's client state can no longer be written.
        data(call("POST", "/v2/NateContainer/commit?nwNateId=" + id, "{}"), 200);
        assertError(call("PUT", "/v2/NateContainer/clientState?nwNateId=" + id, "{'clientState': {'a': 'b'}}"),
            "NCE-00005");
    }

    /**
     * Changes in a container are seen only there (INSERTED, with nwFields too, and through a join table) until
     * commit; inline create and commit; one per record.
     */
    @Test
    void commit() throws Exception {
        String id = create(null);
        // The record is created inside the container, and the server's nwId is kept to check that
        // the committed live record keeps it.
        String nwId = insert("?nwNateId=" + id, "N6");
        assertEquals(1, fetch("N6", "&nwNateId=" + id).size());
        assertEquals("INSERTED", fetch("N6", "&nwNateId=" + id + "&nwFields=OrderName,Amount").get(0)
            .getString("nateDisposition"), "a pending record keeps its disposition with nwFields");
        // A note in the same container lets the join below prove that joins also see the
        // container's pending records.
        data(call("POST", "/v2/data/NtNote?nwNateId=" + id, "{'records': [{'appData': {'OrderName': 'N6', 'Note': 'n'}}]}"),
            201);
        assertEquals("n", app(data(call("GET", "/v2/data/NtOrderNote?nwNateId=" + id + "&nwFilter="
            + encode("{\"OrderName\":\"N6\"}"), null), 200).getList("records", Document.class).get(0)).get("NtNote$Note"));
        // Without nwNateId the pending record is invisible until commit.
        assertTrue(fetch("N6", "").isEmpty());
        assertEquals("COMMITTED", data(call("POST", "/v2/NateContainer/commit?nwNateId=" + id, "{}"), 200)
            .getString("state"));
        assertEquals(nwId, app(fetch("N6", "").get(0)).getString("nwId"));
        // A committed container refuses further writes with the same code as a deleted one.
        assertError(call("POST", "/v2/data/NtOrder?nwNateId=" + id, "{'records': [{'appData': {}}]}"), "NATE-00013");

        // Creates a container, writes the record and commits it in one request, so the record is
        // live at once.
        data(call("POST", "/v2/data/NtOrder", "{'createContainer': true, 'commitContainer': true,"
            + " 'records': [{'appData': {'OrderName': 'N6inline'}}]}"), 201);
        assertEquals(1, fetch("N6inline", "").size());

        // Reads both live records to send their nwIds, with the current version for the first
        // only.
        List<Document> live = List.of(fetch("N6", "").get(0), fetch("N6inline", "").get(0));
        // With containerPerRecord, each record gets its own container. The second sends a version
        // that matches no stored version, so only its container's commit fails.
        HttpResponse<String> perRecord = call("PUT", "/v2/data/NtOrder", new Document("createContainer", true)
            .append("containerPerRecord", true).append("commitContainer", true).append("records", List.of(
                new Document("appData", new Document("nwId", app(live.get(0)).getString("nwId")).append("Amount", 1))
                    .append("version", live.get(0).getString("version")),
                new Document("appData", new Document("nwId", app(live.get(1)).getString("nwId")).append("Amount", 1))
                    .append("version", "c3RhbGU=")))
            .toJson());
        // The request as a whole still answers 200 although one record's container fails.
        assertEquals(200, perRecord.statusCode(), perRecord.body());
        assertEquals(1, app(fetch("N6", "").get(0)).get("Amount"), "the first record's container committed");
        assertEquals(null, app(fetch("N6inline", "").get(0)).get("Amount"), "the stale one's container did not");
    }

    /** The async commit runs on the NateSaveExecutor; past AsyncSaveTimeout the answer says asyncSave. */
    @Test
    void asyncCommit() throws Exception {
        String id = create(null);
        insert("?nwNateId=" + id, "N6async");
        // An async commit answers at once with asyncSave true, and the state is reached later.
        assertEquals(true, data(call("POST", "/v2/NateContainer/commit?nwNateId=" + id, "{'asyncSave': true}"), 200)
            .get("asyncSave"));
        // Polls until the background commit marks the container COMMITTED.
        assertEquals("COMMITTED", awaitState(id, "COMMITTED"));
        assertEquals(1, fetch("N6async", "").size());
    }

    /** Delete marks DELETED, its records never become live; a nested one answers its parent's id. */
    @Test
    void delete() throws Exception {
        String root = create(null);
        String nested = create(root);
        insert("?nwNateId=" + nested, "N7");
        // Deleting a nested container answers 200 with its parent's id.
        HttpResponse<String> deleted = call("DELETE", "/v2/NateContainer/delete?nwNateId=" + nested, null);
        assertEquals(root, data(deleted, 200).getString("nwNateId"));
        // Deleting a root container answers 204 with no body.
        assertEquals(204, call("DELETE", "/v2/NateContainer/delete?nwNateId=" + root, null).statusCode());
        // A deleted container can still be read, showing state DELETED.
        assertEquals("DELETED", data(call("GET", "/v2/NateContainer/" + nested, null), 200).getString("state"));
        assertError(call("POST", "/v2/NateContainer/commit?nwNateId=" + nested, "{}"), "NATE-00013");
        // The nested container's records were not moved into the parent, nor made live.
        assertTrue(fetch("N7", "&nwNateId=" + root).isEmpty());
        assertTrue(fetch("N7", "").isEmpty());
    }

    /** Nesting and the nested commit: it hands back the parent id and moves the records into the parent only. */
    @Test
    void nested() throws Exception {
        String root = create(null);
        String nested = create(root);
        // The full list from the root gives the root first, then its nested container, each under
        // nwId.
        List<Document> list = data(call("GET", "/v2/NateContainer/fullNestedList/" + root, null), 200)
            .getList("containers", Document.class);
        assertEquals(List.of(root, nested), list.stream().map(c -> c.getString("nwId")).toList());
        // Asking from a nested container and asking for an unknown id fail with different codes.
        assertError(call("GET", "/v2/NateContainer/fullNestedList/" + nested, null), "NATE-00006");
        assertError(call("GET", "/v2/NateContainer/fullNestedList/none", null), "NATE-00005");

        insert("?nwNateId=" + nested, "N8");
        // Before the nested commit, the parent does not see the nested container's record.
        assertTrue(fetch("N8", "&nwNateId=" + root).isEmpty());
        // A nested commit answers the parent's id and moves the record one level up only.
        assertEquals(root, data(call("POST", "/v2/NateContainer/commit?nwNateId=" + nested, "{}"), 200)
            .getString("nwNateId"));
        assertEquals(1, fetch("N8", "&nwNateId=" + root).size());
        assertTrue(fetch("N8", "").isEmpty());
        // Only the root's commit makes the record live.
        data(call("POST", "/v2/NateContainer/commit?nwNateId=" + root, "{}"), 200);
        assertEquals(1, fetch("N8", "").size());
    }

    /** Lock: a container another holder locks is refused after NateLockWaitSeconds; an expired lock is taken over. */
    @Test
    void lockIsExclusive() throws Exception {
        String id = create(null);
        // A lock held by another owner with the current time is still fresh, so this write waits
        // the one-second NateLockWaitSeconds and is refused.
        setLock(id, java.time.Instant.now().toString());
        assertError(call("PUT", "/v2/NateContainer/clientState?nwNateId=" + id, "{'clientState': {'a': 'b'}}"),
            "NATE-00012");
        // A lock time far in the past counts as expired, so the next write takes the lock over.
        setLock(id, "2020-01-01T00:00:00.000Z");
        data(call("PUT", "/v2/NateContainer/clientState?nwNateId=" + id, "{'clientState': {'a': 'b'}}"), 200);
        // A second write also succeeds, so the lock taken over by the previous write does not
        // refuse the next request here.
        data(call("PUT", "/v2/NateContainer/clientState?nwNateId=" + id, "{'clientState': {'a': 'c'}}"), 200);
    }

    /** A refused commit leaves the live records unchanged: sync the container stays PENDING, async it is marked. */
    @Test
    void failedCommitChangesNothing() throws Exception {
        // The record is inserted live, since the empty query names no container.
        String nwId = insert("", "Fail");
        Document live = fetch("Fail", "").get(0);
        String sync = create(null);
        String async = create(null);
        // Both containers change the same record from the same version, to Amount 5.
        for (String id : List.of(sync, async)) {
            data(call("PUT", "/v2/data/NtOrder?nwNateId=" + id, new Document("records", List.of(new Document("appData",
                new Document("nwId", nwId).append("Amount", 5)).append("version", live.getString("version")))).toJson()),
                200);
        }
        // A live update to 7 leaves the version held by both containers out of date, so their
        // commits must fail.
        data(call("PUT", "/v2/data/NtOrder", new Document("records", List.of(new Document("appData",
            new Document("nwId", nwId).append("Amount", 7)).append("version", live.getString("version")))).toJson()), 200);
        // A refused sync commit leaves the container PENDING.
        assertError(call("POST", "/v2/NateContainer/commit?nwNateId=" + sync, "{}"), "NATE-00008");
        assertEquals("PENDING", data(call("GET", "/v2/NateContainer/" + sync, null), 200).getString("state"));
        // The async commit's response is not checked; only the state it ends in is.
        call("POST", "/v2/NateContainer/commit?nwNateId=" + async, "{'asyncSave': true}");
        assertEquals("ASYNC_COMMIT_ERRORS", awaitState(async, "ASYNC_COMMIT_ERRORS"));
        // Neither failed commit overwrote the live value 7.
        assertEquals(7, app(fetch("Fail", "").get(0)).get("Amount"));
    }

    /**
     * Polls every 100 ms for up to 100 tries, about ten seconds, and returns the last state read.
     * On timeout that state differs, so the caller's assertEquals shows what was reached. found
     * starts null, so at least one read is made.
     */
    private static String awaitState(String id, String state) throws Exception {
        String found = null;
        for (int i = 0; i < 100 && !state.equals(found); i++) {
            Thread.sleep(100);
            found = data(call("GET", "/v2/NateContainer/" + id, null), 200).getString("state");
        }
        return found;
    }

    /**
     * Writes a lock owned by "other" directly into the container row. jsonb concatenation replaces
     * any existing NateLockId and NateLockTime. The row is matched by nw_id alone, and exactly one
     * updated row is required.
     */
    private static void setLock(String id, String time) throws Exception {
        try (Connection conn = db(); PreparedStatement ps = conn.prepareStatement("UPDATE nw_tenant.records SET doc ="
            + " doc || jsonb_build_object('NateLockId', 'other', 'NateLockTime', ?::text) WHERE nw_id = ?")) {
            ps.setString(1, time);
            ps.setString(2, id);
            assertEquals(1, ps.executeUpdate());
        }
    }

    /** A new container (nested under the parent when given); its id. */
    private static String create(String parent) throws Exception {
        // The parent, when given, goes in as nwNateId; 201 is required.
        return data(call("POST", "/v2/NateContainer/create" + (parent == null ? "" : "?nwNateId=" + parent), "{}"), 201)
            .getString("nwNateId");
    }

    /** Inserts an NtOrder (the query string may name a container); its nwId. */
    private static String insert(String query, String name) throws Exception {
        // Writes one NtOrder with only OrderName, requires 201, and returns the nwId the server
        // gave the first returned record.
        Document body = new Document("records", List.of(new Document("appData", new Document("OrderName", name))));
        return app(data(call("POST", "/v2/data/NtOrder" + query, body.toJson()), 201)
            .getList("records", Document.class).get(0)).getString("nwId");
    }

    /** The NtOrder records of that name (the extra query may name a container). */
    private static List<Document> fetch(String name, String query) throws Exception {
        // The extra query is appended after the filter, so it must be empty or start with an
        // ampersand.
        return data(call("GET", "/v2/data/NtOrder?nwFilter=" + encode("{\"OrderName\":\"" + name + "\"}") + query,
            null), 200).getList("records", Document.class);
    }

    private static Document app(Document record) {
        return record.get("appData", Document.class);
    }

    /**
     * Fails with the body as message when the status differs, then returns the Data member of the
     * JSON answer, or null when it has none.
     */
    private static Document data(HttpResponse<String> response, int status) {
        assertEquals(status, response.statusCode(), response.body());
        return Document.parse(response.body()).get("Data", Document.class);
    }

    /**
     * Every refusal checked in these tests answers 404; the code must appear as a quoted JSON
     * string in the body.
     */
    private static void assertError(HttpResponse<String> response, String code) {
        assertEquals(404, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"" + code + "\""), response.body());
    }

    /**
     * Single quotes become double quotes, so bodies written with single quotes become JSON; a null
     * body is sent as null.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return ServerProcess.send(port, method, path, body == null ? null : body.replace('\'', '"'),
            "Content-Type", "application/json", "Authorization", "Bearer " + token);
    }

    /**
     * URL-encodes JSON filters and paging for the query string.
     */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Connection db() throws Exception {
        return DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER, ServerProcess.DB_PWD);
    }

    /**
     * Seed JSON uses single quotes too. A random nwId is appended to the document and used as the
     * row key, keeping the two in step.
     */
    private static void insert(Connection conn, String schema, String table, String json) throws Exception {
        Document doc = Document.parse(json.replace('\'', '"')).append("nwId", UUID.randomUUID().toString());
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + schema + ".records VALUES (?, ?, ?::jsonb)")) {
            ps.setString(1, table);
            ps.setString(2, doc.getString("nwId"));
            ps.setString(3, doc.toJson());
            ps.executeUpdate();
        }
    }
}
