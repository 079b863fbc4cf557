/*
 * Exercises the data endpoints of a server started with the API and SEC roles on a database of its
 * own. Setup writes two TableSchemas records with direct SQL, then creates four DcOrder headers
 * through the API, three of them with DcOrderLine details. The tests read these back through list
 * fetches, single fetches, updates, deletes and aggregates, and they share the static port, token
 * and a1 set in start. versionCheckAndDelete adds and removes its own order. Its Amount stays
 * under the 500 used by the filtered fetches, so their counts are not affected. call adds the
 * admin bearer token and turns single-quoted bodies into JSON. data fails on any error message and
 * unwraps Data.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fetch a list and fetch one through the running server (API, SEC), on a header table DcOrder with the detail
 * table DcOrderLine defined by TableSchemas records; then the record layer's rules: child filter and sort, paging
 * totals, the version check, delete of a header with its details, aggregate grouping.
 */
class DataFetchTest {

    /**
     * Passed to both recreateDatabase and dbUrl, so the server and the direct JDBC calls in sql()
     * use the same database.
     */
    private static final String DB = "nwtest_datafetch";
    private static ServerProcess server;
    private static int port;
    private static String token;
    /**
     * nwId that the server assigned to order A-1 on insert; fetchOne fetches it by path and
     * fetchList matches it against the nwHeaderId of A-1's detail rows.
     */
    private static String a1;

    @BeforeAll
    static void start() throws Exception {
        ServerProcess.recreateDatabase(DB);
        server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC");
        port = server.port();
        token = ServerProcess.adminToken(server);
        // The two schema records go straight into nw_tenantcore.records before any API insert on
        // these tables. DcOrder is a header table with DcOrderLine as its detail table, and the
        // Qty field has no FieldType.
        sql("INSERT INTO nw_tenantcore.records VALUES ('TableSchemas', 'dc-1', '{\"nwId\": \"dc-1\", \"TableName\": "
            + "\"DcOrder\", \"BdmType\": \"TENANT\", \"HeaderDetail\": true, \"DetailTables\": [\"DcOrderLine\"], "
            + "\"Fields\": [{\"FieldName\": \"OrderNo\", \"FieldType\": \"TEXT\"}, {\"FieldName\": \"Region\", "
            + "\"FieldType\": \"TEXT\"}, {\"FieldName\": \"Amount\", \"FieldType\": \"NUMBER\"}]}'), "
            + "('TableSchemas', 'dc-2', '{\"nwId\": \"dc-2\", \"TableName\": \"DcOrderLine\", \"BdmType\": \"TENANT\", "
            + "\"Fields\": [{\"FieldName\": \"Item\", \"FieldType\": \"TEXT\"}, {\"FieldName\": \"Qty\"}]}')");
        // Amounts are 1000, 2000, 500 and 300. Exactly three orders (A-1, A-2, A-3) pass Amount >=
        // 500, and the tests below rely on that count. A-1 has three lines, A-2 and A-3 one each,
        // and A-4 none.
        a1 = insert("A-1", "West", 1000,
            "{'Item': 'Nut', 'Qty': 5}, {'Item': 'Bolt', 'Qty': 2}, {'Item': 'Gear', 'Qty': 9}");
        insert("A-2", "West", 2000, "{'Item': 'Nut', 'Qty': 1}");
        insert("A-3", "East", 500, "{'Item': 'Gear', 'Qty': 4}");
        insert("A-4", "North", 300, null);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** GET and POST :fetch with filter, sort, paging and fields; children of each header by selectors. */
    @Test
    void fetchList() throws Exception {
        // The filter keeps A-1, A-2 and A-3, and -Amount orders them 2000, 1000, 500. limit 2 at
        // offset 0 yields A-2 and A-1 with total 3, and moreRecords is true because 0 + 2 < 3.
        // nwFields trims appData to OrderNo and Amount, which is why Region is absent.
        Document data = data(call("GET", "/v2/data/DcOrder?nwFilter=" + enc("{\"Amount\": {\"$gte\": 500}}")
            + "&nwSort=-Amount&nwPaging=" + enc("{\"limit\": 2, \"offset\": 0}") + "&nwFields=OrderNo,Amount", null));
        assertEquals("DcOrder", data.getString("nwTable"));
        assertEquals(List.of("A-2", "A-1"), field(data, "OrderNo"));
        Document first = data.getList("records", Document.class).get(0);
        // Besides appData, each fetched record carries a nateDisposition and a non-empty version
        // string.
        assertEquals("PRISTINE", first.getString("nateDisposition"));
        assertTrue(!first.getString("version").isEmpty());
        assertTrue(!first.get("appData", Document.class).containsKey("Region"));
        assertEquals(new Document("offset", 0).append("limit", 2).append("total", 3)
            .append("pageDataExtras", new Document("moreRecords", true)), data.get("pageData"));
        // Same query as a POST body, but at offset 2 only A-3 remains. pageData then reports limit
        // 1, the number actually returned, and moreRecords false.
        Document posted = data(call("POST", "/v2/data/DcOrder:fetch", "{'nwFilter': {'Amount': {'$gte': 500}}, "
            + "'nwSort': '-Amount', 'nwPaging': {'limit': 2, 'offset': 2}, 'nwFields': 'OrderNo,Amount', "
            + "'nwChildren': {'nwSelectors': [{'nwTable': 'DcOrderLine', 'nwSort': 'Item'}]}}"));
        assertEquals(List.of("A-3"), field(posted, "OrderNo"));
        assertEquals(new Document("offset", 2).append("limit", 1).append("total", 3)
            .append("pageDataExtras", new Document("moreRecords", false)), posted.get("pageData"));
        // children holds one block per selector. Here the only block is A-3's lines, which hold
        // just Gear.
        Document lines = posted.getList("records", Document.class).get(0).getList("children", Document.class).get(0);
        assertEquals(List.of("Gear"), field(lines, "Item"));
        // filter and sort on the children; two selectors give two child blocks
        Document headers = data(call("GET", "/v2/data/DcOrder?nwSort=OrderNo&nwChildren=" + enc("{\"nwSelectors\": ["
            + "{\"nwTable\": \"DcOrderLine\", \"nwFilter\": {\"Qty\": {\"$gt\": 1}}, \"nwSort\": \"-Qty\"}, "
            + "{\"nwTable\": \"DcOrder\"}]}"), null));
        // With nwSort=OrderNo and no filter, the first header is A-1.
        List<Document> children = headers.getList("records", Document.class).get(0).getList("children", Document.class);
        assertEquals(2, children.size());
        // The block is picked by nwTable rather than by position, so the assertion does not depend
        // on the order in which the two child blocks come back.
        Document a1Lines = children.stream().filter(c -> c.getString("nwTable").equals("DcOrderLine")).findFirst()
            .orElseThrow();
        // All three A-1 lines pass Qty > 1 (5, 2, 9), and -Qty orders them 9, 5, 2: Gear, Nut,
        // Bolt.
        assertEquals(List.of("Gear", "Nut", "Bolt"), field(a1Lines, "Item"));
        // Detail rows carry the header's nwId in nwHeaderId.
        assertEquals(a1, a1Lines.getList("records", Document.class).get(0).get("appData", Document.class)
            .getString("nwHeaderId"));
        // a failure outside the fetch's own error handling (nwChildren not JSON) answers 500
        assertEquals(500, call("GET", "/v2/data/DcOrder?nwChildren=" + enc("{bad"), null).statusCode());
    }

    /** One record by nwId; an unknown nwId gives ENDPT-0006, an nwFilter ENDPT-0009. */
    @Test
    void fetchOne() throws Exception {
        // A single record is addressed by its nwId in the path and still comes back inside a
        // records list.
        Document data = data(call("GET", "/v2/data/DcOrder/" + a1, null));
        assertEquals(List.of("A-1"), field(data, "OrderNo"));
        HttpResponse<String> unknown = call("GET", "/v2/data/DcOrder/nope", null);
        assertEquals(404, unknown.statusCode());
        assertTrue(unknown.body().contains("ENDPT-0006"), unknown.body());
        // Adding nwFilter to a single-record fetch is answered with ENDPT-0009; the status code is
        // not checked here.
        HttpResponse<String> filtered = call("GET", "/v2/data/DcOrder/" + a1 + "?nwFilter=" + enc("{\"a\": 1}"), null);
        assertTrue(filtered.body().contains("ENDPT-0009"), filtered.body());
    }

    /** A stale version is refused and the record unchanged; a deleted header takes its details along. */
    @Test
    void versionCheckAndDelete() throws Exception {
        // B-1 belongs to this test alone. Its amounts of 10 and then 20 stay under the 500 filter
        // used by the other tests.
        String id = insert("B-1", "South", 10, "{'Item': 'Cog', 'Qty': 3}, {'Item': 'Pin', 'Qty': 4}");
        String version = data(call("GET", "/v2/data/DcOrder/" + id, null)).getList("records", Document.class).get(0)
            .getString("version");
        // The template embeds the version read just above, and %d takes the new Amount. Both PUTs
        // below therefore send the same version.
        String update = "{'records': [{'version': '" + version + "', 'appData': {'nwId': '" + id
            + "', 'Amount': %d}}]}";
        assertEquals(200, call("PUT", "/v2/data/DcOrder", String.format(update, 20)).statusCode());
        // The first PUT changed the record's version, so this second PUT carries a stale one and
        // is refused with NATE-00008. The following GET shows Amount still at 20.
        HttpResponse<String> stale = call("PUT", "/v2/data/DcOrder", String.format(update, 30));
        assertTrue(stale.body().contains("NATE-00008"), stale.body());
        assertEquals(List.of(20), field(data(call("GET", "/v2/data/DcOrder/" + id, null)), "Amount"));
        assertEquals(200, call("DELETE", "/v2/data/DcOrder/" + id, null).statusCode());
        assertEquals(404, call("GET", "/v2/data/DcOrder/" + id, null).statusCode());
        // Lines are looked up by nwHeaderId; an empty result shows the delete removed B-1's two
        // details along with the header.
        String lines = "/v2/data/DcOrderLine?nwFilter=" + enc("{\"nwHeaderId\": \"" + id + "\"}");
        assertEquals(List.of(), field(data(call("GET", lines, null)), "Item"));
        // Audit rows for B-1 and its two lines: three INSERTs (header and two lines), one UPDATE,
        // and three DELETEs. string_agg orders them alphabetically by action name.
        assertEquals("DELETE DELETE DELETE INSERT INSERT INSERT UPDATE", sql("SELECT string_agg(doc->>'AuditAction', "
            + "' ' ORDER BY doc->>'AuditAction') FROM nw_tenant.records WHERE table_name LIKE '%_Audit' AND "
            + "(doc->>'nwId' = '" + id + "' OR doc->>'nwHeaderId' = '" + id + "')"));
    }

    /** Aggregates of a fetch: one document per group, computed in SQL over the filtered records. */
    @Test
    void aggregateGrouping() throws Exception {
        // Two aggregate specs run in one fetch: one grouped by Region with a sort on the computed
        // sum, and one ungrouped over all filtered rows.
        HttpResponse<String> response = call("POST", "/v2/data/DcOrder:fetch", "{'nwFilter': {'Amount': {'$gte': "
            + "500}}, 'nwAggregate': [{'nwGroupBy': 'Region', 'nwFields': 'count(*),sum(Amount),max(OrderNo)', "
            + "'nwSort': '-sum(Amount)'}, {'nwFields': 'count(*),avg(Amount)'}]}");
        List<Document> aggregates = Document.parse(response.body()).getList("AggregateData", Document.class);
        // West is A-1 + A-2 = 1000 + 2000 = 3000, with count 2 and max OrderNo A-2. East is A-3
        // alone at 500, and -sum puts West first. North (A-4, 300) is filtered out. Result keys
        // are named like sum_Amount, and count(*) comes back as count.
        assertEquals(List.of(new Document("count", 2).append("Region", "West").append("sum_Amount", 3000)
                .append("max_OrderNo", "A-2"), new Document("count", 1).append("Region", "East")
                .append("sum_Amount", 500).append("max_OrderNo", "A-3")),
            aggregates.get(0).getList("records", Document.class), response.body());
        // The grouped aggregate's total counts groups (2), not records.
        assertEquals(2L, aggregates.get(0).get("pageData", Document.class).get("total", Number.class).longValue());
        Document all = aggregates.get(1).getList("records", Document.class).get(0);
        assertEquals(3, all.getInteger("count"));
        // (1000 + 2000 + 500) / 3 = 1166.666…, checked to within 0.01.
        assertEquals(1166.67, all.get("avg_Amount", Number.class).doubleValue(), 0.01);
    }

    /**
     * lines is a comma-separated list of single-quoted line objects. The regex wraps each one in
     * an appData document, turning {'Item': 'Nut', 'Qty': 1} into {'appData': {'Item': 'Nut',
     * 'Qty': 1}}. A null value leaves out the children key altogether. The method expects 201 and
     * returns the header's server-assigned nwId.
     */
    private static String insert(String orderNo, String region, int amount, String lines) throws Exception {
        String children = lines == null ? "" : ", 'children': [{'nwTable': 'DcOrderLine', 'records': ["
            + lines.replaceAll("(\\{'Item[^}]*})", "{'appData': $1}") + "]}]";
        HttpResponse<String> response = call("POST", "/v2/data/DcOrder", "{'records': [{'appData': {'OrderNo': '"
            + orderNo + "', 'Region': '" + region + "', 'Amount': " + amount + "}" + children + "}]}");
        assertEquals(201, response.statusCode(), response.body());
        return data(response).getList("records", Document.class).get(0).get("appData", Document.class)
            .getString("nwId");
    }

    /**
     * Parsing and re-serialising with Document turns the single-quoted test bodies into
     * double-quoted JSON. A null body is passed on as null.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        return ServerProcess.send(port, method, path, body == null ? null : Document.parse(body).toJson(),
            "Authorization", "Bearer " + token, "Content-Type", "application/json");
    }

    private static Document data(HttpResponse<String> response) {
        Document body = Document.parse(response.body());
        // Requires an ErrorMessages list that is present and empty; the body is shown as the
        // failure message.
        assertEquals(List.of(), body.getList("ErrorMessages", Document.class), response.body());
        return body.get("Data", Document.class);
    }

    /**
     * Returns appData.name of each record in response order, with null for records that lack the
     * field.
     */
    private static List<Object> field(Document data, String name) {
        return data.getList("records", Document.class).stream()
            .map(r -> r.get("appData", Document.class).get(name)).collect(Collectors.toList());
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Serves both setup inserts and queries. It returns the first column of the first row, or null
     * for an update count or an empty result.
     */
    private static String sql(String statement) throws Exception {
        try (Connection conn = DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER,
            ServerProcess.DB_PWD); Statement st = conn.createStatement()) {
            if (!st.execute(statement)) {
                return null;
            }
            try (ResultSet rs = st.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
