/*
 * Exercises the data endpoints of a server that ServerProcess starts against a freshly recreated
 * database. start creates the nw_tenantcore and nw_cloudauth schemas, each with one records table
 * keyed by table name and nwId that holds a jsonb document. It seeds them before the server is
 * launched. Most requests go through call, which sends as the administrator and turns single
 * quotes into double quotes. record, data and app unwrap Data.records[0].appData from the replies.
 * All tests share one server and database, so each uses its own order names and regions to keep
 * its assertions apart.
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
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Insert, update, delete, copy, aggregate, audit diff, CSV export and application data items through the
 * running server (API, SEC), on a header table DaOrder (detail table DaOrderLine, security group Sales) that
 * TableSchemas records inserted before the start define; MaxDetailRecsForCopy is 2 (server record "dataapi").
 */
class DataApiTest {

    /**
     * Database used only by this class; start drops and recreates it on every run.
     */
    private static final String DB = "nwtest_dataapi";
    /**
     * Set once in start and shared by all tests: the server handle, its port and an administrator
     * bearer token.
     */
    private static ServerProcess server;
    private static int port;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        // Starting empty keeps records from an earlier run from changing counts such as aggregate
        // groups or fetch results.
        ServerProcess.recreateDatabase(DB);
        try (Connection conn = DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER,
            ServerProcess.DB_PWD); Statement st = conn.createStatement()) {
            for (String schema : List.of("nw_tenantcore", "nw_cloudauth")) {
                // Two statements in one execute call: the schema, then its records table, whose
                // key (table_name, nw_id) needs a distinct nwId per seeded record, which insert
                // supplies.
                st.execute("CREATE SCHEMA " + schema + "; CREATE TABLE " + schema + ".records (table_name text"
                    + " NOT NULL, nw_id text NOT NULL, doc jsonb NOT NULL, PRIMARY KEY (table_name, nw_id))");
            }
            String core = "nw_tenantcore";
            // Region is a TEXT field with a lookup into DaRegion; dataItems relies on this to see
            // Region_RegionName with IncludeTLU.
            insert(conn, core, "TableSchemas", "{'TableName': 'DaOrder', 'BdmType': 'TENANT', 'SecurityGroup': 'Sales',"
                + " 'HeaderDetail': true, 'DetailTables': ['DaOrderLine'], 'Fields': [{'FieldName': 'OrderName',"
                + " 'FieldType': 'TEXT'}, {'FieldName': 'Region', 'FieldType': 'TEXT', 'LookupTable': 'DaRegion'},"
                + " {'FieldName': 'Amount', 'FieldType': 'NUMBER'}]}");
            insert(conn, core, "TableSchemas", "{'TableName': 'DaOrderLine', 'BdmType': 'TENANT', 'SecurityGroup':"
                + " 'Sales', 'Fields': [{'FieldName': 'Item', 'FieldType': 'TEXT'}, {'FieldName': 'Qty'}]}");
            // DaRegion has no security group and no rows; it serves only as the lookup target.
            insert(conn, core, "TableSchemas", "{'TableName': 'DaRegion', 'BdmType': 'TENANT', 'Fields':"
                + " [{'FieldName': 'RegionName', 'FieldType': 'TEXT'}]}");
            insert(conn, core, "Applications", "{'ApplicationName': 'DaOrderApp', 'Table': 'DaOrder'}");
            // The limit of 2 is why copy succeeds for an order with two lines and fails for one
            // with three.
            insert(conn, "nw_cloudauth", "znwServers", "{'ServerName': 'dataapi', 'SystemUser': 'System',"
                + " 'DefaultZone': 'System', 'Properties': {'MaxDetailRecsForCopy': 2}}");
            // No permissions for the Sales group are seeded for clerk, which csvExport relies on
            // for the 403 and the NATE-00010 replies.
            insert(conn, "nw_cloudauth", "Users", "{'UserName': 'clerk', 'EmailAddress': 'clerk@localhost',"
                + " 'Active': true, 'nwTenantStripe': 'acme', 'DefaultZone': 'AcmeDev', 'DefaultLifecycle': 'dev',"
                + " 'LanguageTag': 'en-US', 'Roles': [{'Role': 'Clerk', 'Default': true}],"
                + " 'AllowedZones': [{'Zone': 'AcmeDev'}]}");
        }
        server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC", "NW_SERVER_ID=dataapi");
        port = server.port();
        // The administrator token is fetched once and reused by every call.
        token = ServerProcess.adminToken(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Insert with children returns 201 and the stored records; the deprecated path too; no records: ENDPT-0001. */
    @Test
    void insertRecords() throws Exception {
        // Two lines are sent; the reply nests them under children[0].records, and the first must
        // carry the header's nwId as nwHeaderId.
        Document order = insertOrder("D3", "East", 10, "a", "b");
        assertTrue(order.getString("version").length() > 0, order.toJson());
        List<Document> lines = order.getList("children", Document.class).get(0).getList("records", Document.class);
        assertEquals(id(order), app(lines.get(0)).getString("nwHeaderId"));
        // The older /v2/{table} path still inserts but must answer with a Deprecation header and a
        // Link to /v2/data/{table}.
        HttpResponse<String> old = call("POST", "/v2/DaOrder", "{'records': [{'appData': {'OrderName': 'D3old'}}]}");
        assertEquals(201, old.statusCode(), old.body());
        assertEquals("true", old.headers().firstValue("Deprecation").orElse(""));
        assertTrue(old.headers().firstValue("Link").orElse("").contains("</v2/data/{table}>"), old.headers().map()
            .toString());
        // An empty body holds no records, and the server answers 404 rather than 400.
        assertError(call("POST", "/v2/data/DaOrder", "{}"), 404, "ENDPT-0001");
    }

    /** PUT many and PUT one return new versions; a stale version is refused and the record stays unchanged. */
    @Test
    void updateRecords() throws Exception {
        Document order = insertOrder("D4", "East", 10);
        // update sends the version returned by the insert; a new version must come back with
        // Amount 20.
        Document updated = record(update(order.getString("version"), id(order), 20), 200);
        assertNotEquals(order.getString("version"), updated.getString("version"));
        assertEquals(20, app(updated).get("Amount"));
        // The single-record PUT takes nwLastModifiedDate from the latest state as its concurrency
        // check instead of a version.
        Document body = new Document("nwId", id(order)).append("Amount", 30)
            .append("nwLastModifiedDate", app(updated).getString("nwLastModifiedDate"));
        assertEquals(30, app(record(call("PUT", "/v2/data/DaOrder/" + id(order), body.toJson()), 200)).get("Amount"));

        // Reuses the first version, now two writes old: the bulk call still answers 200 but
        // carries NATE-00008 in the record, and a fetch shows Amount still 30.
        Document stale = record(update(order.getString("version"), id(order), 99), 200);
        assertTrue(stale.toJson().contains("NATE-00008"), stale.toJson());
        assertEquals(30, app(fetch("DaOrder", new Document("nwId", id(order))).get(0)).get("Amount"));
    }

    /** DELETE one removes the record and its details; a bulk delete reports errors per record. */
    @Test
    void delete() throws Exception {
        String nwId = id(insertOrder("D5", "West", 1, "x"));
        // The single delete reports DELETED as nateDisposition of its one record.
        assertEquals("DELETED", record(call("DELETE", "/v2/data/DaOrder/" + nwId, null), 200).get("nateDisposition"));
        assertTrue(fetch("DaOrder", new Document("nwId", nwId)).isEmpty());
        assertTrue(fetch("DaOrderLine", new Document("nwHeaderId", nwId)).isEmpty(), "details deleted with the header");

        String other = id(insertOrder("D5b", "West", 1));
        // POST with the :delete suffix is the bulk form; the unknown nwId gets one error on its
        // own record, while the second record is deleted and the response stays 200.
        HttpResponse<String> bulk = call("POST", "/v2/data/DaOrder:delete",
            "{'records': [{'appData': {'nwId': 'no-such-id'}}, {'appData': {'nwId': '" + other + "'}}]}");
        assertEquals(200, bulk.statusCode(), bulk.body());
        List<Document> records = data(bulk).getList("records", Document.class);
        assertEquals(1, records.get(0).getList("ErrorMessages", Document.class).size(), bulk.body());
        assertTrue(records.get(1).getList("ErrorMessages", Document.class).isEmpty(), bulk.body());
        assertTrue(fetch("DaOrder", new Document("nwId", other)).isEmpty());
    }

    /** Copy returns 201 with a new record and copies of the details; more than MaxDetailRecsForCopy: ENDPT-0011. */
    @Test
    void copy() throws Exception {
        String nwId = id(insertOrder("D6", "North", 5, "p", "q"));
        // Copy is a POST to the record's own path with an Application header; the selector sorts
        // the copied lines by Item, so p, q comes back in a fixed order.
        Document copied = record(call("POST", "/v2/data/DaOrder/" + nwId, "{'nwChildren': {'nwSelectors':"
            + " [{'nwTable': 'DaOrderLine', 'nwSort': 'Item'}]}}", "Application", "DaOrderApp"), 201);
        assertNotEquals(nwId, id(copied));
        assertEquals("D6", app(copied).getString("OrderName"));
        List<Document> lines = copied.getList("children", Document.class).get(0).getList("records", Document.class);
        assertEquals(List.of("p", "q"), lines.stream().map(l -> app(l).getString("Item")).toList());
        // The original still has two lines, so copying adds records rather than moving them.
        assertEquals(2, fetch("DaOrderLine", new Document("nwHeaderId", nwId)).size(), "original kept");

        // Three lines exceed the limit of 2, so this copy must be refused with 404 and ENDPT-0011.
        String big = id(insertOrder("D6big", "North", 5, "1", "2", "3"));
        assertError(call("POST", "/v2/data/DaOrder/" + big, "{}", "Application", "DaOrderApp"), 404, "ENDPT-0011");
    }

    /** GET and POST aggregates give one document per group, computed in SQL; nwAggregate on the GET: ENDPT-0038. */
    @Test
    void aggregate() throws Exception {
        // Regions AggA and AggB belong to this test only, so the $in filter keeps out orders from
        // other tests.
        insertOrder("D7a", "AggA", 1);
        insertOrder("D7b", "AggA", 2);
        insertOrder("D7c", "AggB", 4);
        HttpResponse<String> get = call("GET", "/v2/aggregate/DaOrder?nwGroupBy=Region&nwSort=Region&nwFilter="
            + encode("{\"Region\": {\"$in\": [\"AggA\", \"AggB\"]}}") + "&nwFields="
            + encode("count(*),sum(Amount)"), null);
        assertEquals(200, get.statusCode(), get.body());
        List<Document> groups = data(get).getList("records", Document.class);
        // Worked numbers: AggA holds amounts 1 and 2, giving count 2 and sum_Amount 3; AggB holds
        // one order of 4. Results are named function_field, and count(*) appears as count.
        assertEquals(new Document("Region", "AggA").append("count", 2).append("sum_Amount", 3), groups.get(0));
        assertEquals(4, groups.get(1).get("sum_Amount"), get.body());

        // The POST form puts the filter at the top and a list of aggregate blocks below it; each
        // block's result sits in AggregateData with its own Data.
        HttpResponse<String> post = call("POST", "/v2/aggregate", "{'nwTable': 'DaOrder', 'nwFilter': {'Region':"
            + " 'AggA'}, 'nwAggregate': [{'nwGroupBy': 'Region', 'nwFields': 'max(Amount)', 'nwPaging': {'limit': 10,"
            + " 'offset': 0}}]}");
        assertEquals(200, post.statusCode(), post.body());
        Document block = data(Document.parse(post.body()).getList("AggregateData", Document.class).get(0));
        // The max of 1 and 2 is 2, and total 1 counts the groups, the single region AggA.
        assertEquals(2, block.getList("records", Document.class).get(0).get("max_Amount"), post.body());
        assertEquals(1, block.get("pageData", Document.class).get("total"), post.body());
        assertError(call("GET", "/v2/aggregate/DaOrder?nwAggregate=x", null), 404, "ENDPT-0038");
    }

    /** After an update, the audit record comes with its diff against the previous one; nwFilter: ENDPT-0009. */
    @Test
    void auditDiff() throws Exception {
        Document order = insertOrder("D8", "South", 7);
        record(update(order.getString("version"), id(order), 8), 200);
        // The audit record's nwId is looked up by SQL, matching the order and the action.
        String auditNwId = auditNwId(id(order), "UPDATE");
        HttpResponse<String> audit = call("GET", "/v2/data/DaOrder/" + auditNwId + ":fetch_audit", null);
        Document appData = app(record(audit, 200));
        assertEquals(auditNwId, appData.getString("AuditNwId"));
        Document diff = appData.get("nwDiff", Document.class);
        // Changed maps each field to Before and After, here Amount from 7 to 8; an update adds no
        // fields.
        assertEquals(new Document("Before", 7).append("After", 8), diff.get("Changed", Document.class).get("Amount"));
        assertTrue(diff.get("Added", Document.class).isEmpty(), audit.body());
        // The INSERT audit has no earlier record to compare with, so its fields appear under
        // Added, OrderName among them.
        String first = "/v2/data/DaOrder/" + auditNwId(id(order), "INSERT") + ":fetch_audit";
        Document firstDiff = app(record(call("GET", first, null), 200)).get("nwDiff", Document.class);
        assertEquals("D8", firstDiff.get("Added", Document.class).get("OrderName"));
        // %7B%7D is an encoded {}; even an empty nwFilter on fetch_audit is refused.
        assertError(call("GET", "/v2/data/DaOrder/" + auditNwId + ":fetch_audit?nwFilter=%7B%7D", null), 404,
            "ENDPT-0009");
    }

    /** CSV of the matching records; a user without export permission: 403; another application: 404. */
    @Test
    void csvExport() throws Exception {
        // The name holds a comma and quotes: CSV must wrap it in quotes and double each inner
        // quote, with CRLF line ends.
        insertOrder("D9 b, \"quoted\"", "CsvRegion", 2);
        insertOrder("D9 a", "CsvRegion", 1);
        String body = "{'nwTable': 'DaOrder', 'nwFilter': {'Region': 'CsvRegion'}, 'nwSort': 'OrderName'}";
        HttpResponse<String> csv = call("POST", "/AcmeDev/API/ReportGenerator/GenerateReport", body);
        assertEquals(200, csv.statusCode(), csv.body());
        assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").contains("dataexport.csv"));
        // Sorted by OrderName, "D9 a" comes before "D9 b"; the header row lists the fields in
        // schema order.
        assertEquals("OrderName,Region,Amount\r\nD9 a,CsvRegion,1\r\n\"D9 b, \"\"quoted\"\"\",CsvRegion,2\r\n",
            csv.body());
        assertEquals(404, call("POST", "/AcmeDev/API/Other/GenerateReport", body).statusCode());
        String clerk = "Bearer " + ServerProcess.userToken(server, "clerk");
        // ServerProcess.send is called directly because call always adds the administrator token,
        // so the quote swap on the body is done here by hand.
        HttpResponse<String> denied = ServerProcess.send(port, "POST", "/AcmeDev/API/ReportGenerator/GenerateReport",
            body.replace('\'', '"'), "Content-Type", "application/json", "Authorization", clerk);
        assertEquals(403, denied.statusCode(), denied.body());
        // without Read / Modify in the table's security group the records are neither read nor changed
        HttpResponse<String> unread = ServerProcess.send(port, "GET", "/v2/data/DaOrder", null, "Authorization", clerk);
        // Only the body is checked: NATE-00010 must appear for the read and for the insert.
        assertTrue(unread.body().contains("NATE-00010"), unread.body());
        HttpResponse<String> unchanged = ServerProcess.send(port, "POST", "/v2/data/DaOrder",
            "{\"records\": [{\"appData\": {\"OrderName\": \"x\"}}]}", "Content-Type", "application/json",
            "Authorization", clerk);
        assertTrue(unchanged.body().contains("NATE-00010"), unchanged.body());
    }

    /** The application's data items; with IncludeTLU the lookup table's fields follow the lookup field. */
    @Test
    void dataItems() throws Exception {
        String path = "/v1/AdvancedSearch/Application?ApplicationName=";
        HttpResponse<String> items = call("GET", path + "DaOrderApp", null);
        assertEquals(200, items.statusCode(), items.body());
        // Without IncludeTLU the list is exactly the three DaOrder fields in schema order, each
        // tagged with its table and type.
        assertEquals(List.of(item("OrderName", "TEXT"), item("Region", "TEXT"), item("Amount", "NUMBER")),
            Document.parse(items.body()).getList("DataItemList", Document.class));
        HttpResponse<String> tlu = call("GET", path + "DaOrderApp&IncludeTLU=true", null);
        // Lookup items are named field_lookupField, here Region_RegionName.
        assertTrue(tlu.body().contains("\"DataItem\": \"Region_RegionName\""), tlu.body());
        // An unknown application gives 204, not 404.
        assertEquals(204, call("GET", path + "NoSuchApp", null).statusCode());
    }

    // ------------------------------------------------------------------ helpers

    /** Inserts an order with lines (items) and returns its record (status 201). */
    private static Document insertOrder(String name, String region, int amount, String... items) throws Exception {
        // Lines are added only when items are given; each gets Qty 1 and no nwHeaderId, which
        // insertRecords shows the server fills in.
        Document order = new Document("appData", new Document("OrderName", name).append("Region", region)
            .append("Amount", amount));
        if (items.length > 0) {
            order.put("children", List.of(new Document("nwTable", "DaOrderLine").append("records", Arrays.stream(items)
                .map(i -> new Document("appData", new Document("Item", i).append("Qty", 1))).toList())));
        }
        // Expects 201 and returns the stored header, whose version and nwId later calls reuse.
        return record(call("POST", "/v2/data/DaOrder", new Document("records", List.of(order)).toJson()), 201);
    }

    /**
     * Bulk PUT of one record: version is the concurrency token, and nwId in appData picks the
     * record.
     */
    private static HttpResponse<String> update(String version, String nwId, int amount) throws Exception {
        return call("PUT", "/v2/data/DaOrder", "{'records': [{'version': '" + version + "', 'appData': {'nwId': '"
            + nwId + "', 'Amount': " + amount + "}}]}");
    }

    /** The records of the table matching the filter (POST :fetch). */
    private static List<Document> fetch(String table, Document filter) throws Exception {
        // Fetch requires 200, so an empty list means no match rather than a failed call.
        HttpResponse<String> response = call("POST", "/v2/data/" + table + ":fetch",
            new Document("nwFilter", filter).toJson());
        assertEquals(200, response.statusCode(), response.body());
        return data(response).getList("records", Document.class);
    }

    /**
     * Reads the server's nw_tenant.records table directly and returns the first matching row; with
     * no row the test fails, naming the action and nwId.
     */
    private static String auditNwId(String nwId, String action) throws Exception {
        try (Connection conn = DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER,
            ServerProcess.DB_PWD); PreparedStatement ps = conn.prepareStatement("SELECT nw_id FROM nw_tenant.records"
            + " WHERE table_name = 'DaOrder_Audit' AND doc->>'nwId' = ? AND doc->>'AuditAction' = ?")) {
            ps.setString(1, nwId);
            ps.setString(2, action);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next(), "no " + action + " audit record of " + nwId);
                return rs.getString(1);
            }
        }
    }

    /** Inserts a record (JSON with ' for ") with a new nwId into the schema's records table. */
    private static void insert(Connection conn, String schema, String table, String json) throws Exception {
        // Quotes are swapped before parsing, so seeded JSON cannot hold a literal single quote;
        // the random UUID is both the row key and the document's nwId.
        Document doc = Document.parse(json.replace('\'', '"')).append("nwId", UUID.randomUUID().toString());
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + schema
            + ".records VALUES (?, ?, ?::jsonb)")) {
            ps.setString(1, table);
            ps.setString(2, doc.getString("nwId"));
            ps.setString(3, doc.toJson());
            ps.executeUpdate();
        }
    }

    /** Calls the server as the administrator; a body is JSON with ' for ". */
    private static HttpResponse<String> call(String method, String path, String body, String... headers)
        throws Exception {
        // Default headers come first and the extra ones follow, all as name, value pairs in the
        // order ServerProcess.send takes them.
        List<String> all = new ArrayList<>(List.of("Content-Type", "application/json",
            "Authorization", "Bearer " + token));
        all.addAll(List.of(headers));
        // A null body stays null for GET and DELETE.
        return ServerProcess.send(port, method, path, body == null ? null : body.replace('\'', '"'),
            all.toArray(new String[0]));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Document item(String name, String type) {
        return new Document("DataItem", name).append("TableSchema", "DaOrder").append("FieldType", type);
    }

    private static Document data(HttpResponse<String> response) {
        return data(Document.parse(response.body()));
    }

    private static Document data(Document response) {
        return response.get("Data", Document.class);
    }

    private static Document app(Document record) {
        return record.get("appData", Document.class);
    }

    private static String id(Document record) {
        return app(record).getString("nwId");
    }

    /** The first record of the response, which must have the status. */
    private static Document record(HttpResponse<String> response, int status) {
        // The status is checked before parsing, so a failure shows the body instead of a parse
        // error.
        assertEquals(status, response.statusCode(), response.body());
        // Only the first record is returned; tests that send several read the whole list through
        // data.
        return data(response).getList("records", Document.class).get(0);
    }

    private static void assertError(HttpResponse<String> response, int status, String code) {
        assertEquals(status, response.statusCode(), response.body());
        // The code must appear as a quoted JSON string, so a code that only begins with it does
        // not match.
        assertTrue(response.body().contains("\"" + code + "\""), response.body());
    }
}
