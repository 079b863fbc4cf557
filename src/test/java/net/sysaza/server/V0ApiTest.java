/*
 * Tests the v0 API against one server process shared by every test. start() writes a tenant and
 * two users straight into the database, starts the server and gets an administrator token. It then
 * defines tables, a workflow, an application, menu routes and settings through the API itself.
 * Each request goes through call(), which adds the token and the JSON content type and turns
 * single quotes into double quotes. Each test posts records under names no other test uses, so
 * queries on the shared V0Cust table only see that test's rows.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The v0 API through the running server (API, SEC), on a table V0Cust (workflow CustFlow, application
 * CustApp), a header-detail table V0Order and a module settings table V0Settings, all defined by records posted
 * through the v0 API; users of the tenants acme and globex are inserted before the start.
 */
class V0ApiTest {

    private static final String DB = "nwtest_v0_api";
    /**
     * Each v0 path starts with the zone, AcmeDev, followed by API.
     */
    private static final String API = "/AcmeDev/API/";
    /**
     * The nwId the seeded administrator is expected to have; sessionUser looks the user up by this
     * value.
     */
    private static final String ADMIN_ID = "3c9a7e15-8d2b-4f6a-b0c4-92e5d1a8f733";
    /**
     * The OrgId of the ORG settings row posted in start() and asked for in moduleSettings.
     */
    private static final String ORG = "11111111-1111-1111-1111-111111111111";
    /**
     * Set once in start() and read by every call, so all tests depend on start() having finished.
     */
    private static ServerProcess server;
    private static int port;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        ServerProcess.recreateDatabase(DB);
        try (Connection conn = DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER,
            ServerProcess.DB_PWD); Statement st = conn.createStatement()) {
            // The records table is created before the server starts, so the globex tenant, bob of
            // globex and carol of acme are present at its first start; carol's ExternalAccounts
            // holds a service key next to the github account.
            st.execute("CREATE SCHEMA nw_cloudauth; CREATE TABLE nw_cloudauth.records (table_name text NOT NULL,"
                + " nw_id text NOT NULL, doc jsonb NOT NULL, PRIMARY KEY (table_name, nw_id))");
            st.execute("INSERT INTO nw_cloudauth.records VALUES ('znwTenants', 't-globex', '{\"nwId\": \"t-globex\","
                + " \"TenantID\": \"globex\", \"TenantName\": \"Globex\", \"BaseTenant\": \"system\"}'),"
                + " ('Users', 'u-bob', '{\"nwId\": \"u-bob\", \"UserName\": \"bob\", \"nwTenantStripe\": \"globex\"}'),"
                + " ('Users', 'u-carol', '{\"nwId\": \"u-carol\", \"UserName\": \"carol\", \"nwTenantStripe\": \"acme\","
                + " \"ExternalAccounts\": {\"service\": \"github\", \"github\": {\"LinkedDate\": \"2026-01-01\"}}}')");
        }
        server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC");
        port = server.port();
        token = ServerProcess.adminToken(server);
        // Score is given without a FieldType; the TEXT type of Name is what dataItems reads back.
        post("TableSchemas", "{'TableName': 'V0Cust', 'BdmType': 'TENANT', 'Fields': [{'FieldName': 'Name',"
            + " 'FieldType': 'TEXT'}, {'FieldName': 'Score'}]}");
        // A header-detail table, defined so that insert can check that a v0 insert into it is
        // refused.
        post("TableSchemas", "{'TableName': 'V0Order', 'BdmType': 'TENANT', 'HeaderDetail': true,"
            + " 'DetailTables': ['V0Line']}");
        post("TableSchemas", "{'TableName': 'V0Settings', 'BdmType': 'TENANT', 'Fields': [{'FieldName': 'Type',"
            + " 'FieldType': 'TEXT'}, {'FieldName': 'OrgId', 'FieldType': 'ID'}]}");
        // New, the first state, is the state that insert and workflow expect a new V0Cust record
        // to start in.
        post("Workflows", "{'WorkflowName': 'CustFlow', 'Table': 'V0Cust', 'States': ['New', 'Active']}");
        post("Applications", "{'ApplicationName': 'CustApp', 'Table': 'V0Cust', 'SystemGroup': 'Sales'}");
        post("AppSettings", "{'ApplicationName': 'CustApp', 'PageSize': 25}");
        // Two Sales routes and one Finance route make three in all, the total menuRoutes expects,
        // with two distinct families.
        for (String route : List.of("'/cust', 'Family': 'Sales'", "'/ord', 'Family': 'Sales'", "'/gl', 'Family': 'Finance'")) {
            post("MenuRoutes", "{'Route': " + route + "}");
        }
        // Locale is only in the GLOBAL row and Currency is in both, so an ORG answer of EUR and en
        // shows the ORG row laid over the global one.
        post("V0Settings", "{'Type': 'GLOBAL', 'Currency': 'USD', 'Locale': 'en'}");
        post("V0Settings", "{'Type': 'ORG', 'OrgId': '" + ORG + "', 'Currency': 'EUR'}");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** By id and by query: a JSON array with Content-Range; the list is deprecated; no rows: 204. */
    @Test
    void fetch() throws Exception {
        String id = post("V0Cust", "{'Name': 'v1', 'Score': 1}").getString("nwId");
        // Even by id the answer is a JSON array; Content-Range items 0-0/1 gives the first and
        // last index of the rows sent and then the total.
        HttpResponse<String> one = call("GET", API + "V0Cust/" + id, null);
        assertEquals(200, one.statusCode(), one.body());
        assertEquals("items 0-0/1", one.headers().firstValue("Content-Range").orElse(""));
        assertEquals("v1", array(one).get(0).getString("Name"));
        HttpResponse<String> list = call("GET", API + "V0Cust?Name=v1", null);
        assertEquals(List.of(id), array(list).stream().map(d -> d.getString("nwId")).collect(Collectors.toList()));
        // A query by field, unlike the fetch by id, is answered with a Deprecation header and a
        // Link pointing to the v2 data path.
        assertEquals("true", list.headers().firstValue("Deprecation").orElse(""));
        assertTrue(list.headers().firstValue("Link").orElse("").contains("/v2/data/{table}"));
        // No match gives 204 rather than an empty array.
        assertEquals(204, call("GET", API + "V0Cust?Name=none", null).statusCode());
    }

    /** Query rules: nwFilter, field=value (typed), nwSort, nwFields, nwPaging with offset in Content-Range. */
    @Test
    void queryParameters() throws Exception {
        for (String name : List.of("q1", "q2", "q3", "q4")) {
            post("V0Cust", "{'Name': '" + name + "', 'Score': 50, 'Group': 'Q'}");
        }
        post("V0Cust", "{'Name': 'q5', 'Score': 5, 'Group': 'Q'}");
        // Score=50 must be compared as a number to match q1 to q4. Sorted by Name descending they
        // are q4, q3, q2, q1, so offset 1 with limit 2 gives q3, q2. Content-Range is then items
        // 1-2/4: first index = offset 1, last = 1 + 2 - 1 = 2, and the total is 4.
        HttpResponse<String> page = call("GET", API + "V0Cust?Group=Q&Score=50&nwSort=-Name&nwFields=Name&nwPaging="
            + enc("{'limit': 2, 'offset': 1}"), null);
        assertEquals("items 1-2/4", page.headers().firstValue("Content-Range").orElse(""), page.body());
        assertEquals(List.of("q3", "q2"), names(array(page)));
        // nwFields=Name leaves Score out of each row.
        assertNull(array(page).get(0).get("Score"));
        // nwFilter takes a query document with operators; only q5 has a Score below 10.
        HttpResponse<String> filtered = call("GET", API + "V0Cust?nwFilter=" + enc("{'Group': 'Q', 'Score': {'$lt': 10}}"), null);
        assertEquals(List.of("q5"), names(array(filtered)));
    }

    /** 201 with the stored record, its workflow started in the first state; bad JSON; header-detail table. */
    @Test
    void insert() throws Exception {
        HttpResponse<String> created = call("POST", API + "V0Cust", "{'Name': 'v2'}");
        assertEquals(201, created.statusCode(), created.body());
        Document data = Document.parse(created.body()).get("Data", Document.class);
        // 36 characters is the length of a UUID string with its four hyphens.
        assertEquals(36, data.getString("nwId").length());
        assertEquals("New", data.get("znwWorkflowInstance", Document.class).getString("WorkflowCurrentState"));
        // A body that is not JSON is answered with 404 and IRE-00008.
        HttpResponse<String> bad = call("POST", API + "V0Cust", "not json");
        assertEquals(404, bad.statusCode());
        assertTrue(bad.body().contains("IRE-00008"), bad.body());
        HttpResponse<String> hd = call("POST", API + "V0Order", "{'Name': 'x'}");
        assertEquals(404, hd.statusCode());
        assertTrue(hd.body().contains("Invalid legacy call to Header Detail"), hd.body());
    }

    /** PUT and PATCH merge the fields; an unknown record: IRE-00005; If-Unmodified-Since before the change. */
    @Test
    void update() throws Exception {
        // PUT sets Score to 2 and PATCH then sets Name; the final record keeps both values, so
        // neither method replaces the whole record.
        String id = post("V0Cust", "{'Name': 'v3', 'Score': 1}").getString("nwId");
        assertEquals(200, call("PUT", API + "V0Cust/" + id, "{'Score': 2}").statusCode());
        HttpResponse<String> patched = call("PATCH", API + "V0Cust/" + id, "{'Name': 'v3b'}");
        Document data = Document.parse(patched.body()).get("Data", Document.class);
        assertEquals(List.of("v3b", 2), List.of(data.get("Name"), data.get("Score")), patched.body());
        HttpResponse<String> missing = call("PUT", API + "V0Cust/00000000-0000-0000-0000-000000000000", "{'Score': 3}");
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("IRE-00005"), missing.body());
        // An If-Unmodified-Since one hour back is earlier than the last change, so the PUT is
        // refused with 404, while one hour ahead lets it through. The final GET shows 5, so the
        // refused Score 4 never landed.
        String before = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now().minusHours(1));
        assertEquals(404, call("PUT", API + "V0Cust/" + id, "{'Score': 4}", "If-Unmodified-Since", before).statusCode());
        String after = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now().plusHours(1));
        assertEquals(200, call("PUT", API + "V0Cust/" + id, "{'Score': 5}", "If-Unmodified-Since", after).statusCode());
        assertEquals(5, array(call("GET", API + "V0Cust/" + id, null)).get(0).get("Score"));
    }

    /** 204, then 404. */
    @Test
    void delete() throws Exception {
        String id = post("V0Cust", "{'Name': 'v4'}").getString("nwId");
        // The second DELETE of the same id finds no record.
        assertEquals(204, call("DELETE", API + "V0Cust/" + id, null).statusCode());
        assertEquals(404, call("DELETE", API + "V0Cust/" + id, null).statusCode());
    }

    /** The table's workflows and the record's instance as JSON, Content-Range 0-0/1; none: 204. */
    @Test
    void workflow() throws Exception {
        String id = post("V0Cust", "{'Name': 'v5'}").getString("nwId");
        // Workflow/{table} lists the table's workflows, and Workflow/{table}/{id} returns the
        // record with its workflow instance; both answer with arrays.
        HttpResponse<String> table = call("GET", API + "Workflow/V0Cust", null);
        assertEquals("items 0-0/1", table.headers().firstValue("Content-Range").orElse(""));
        assertEquals("CustFlow", array(table).get(0).getString("WorkflowName"));
        HttpResponse<String> record = call("GET", API + "Workflow/V0Cust/" + id, null);
        assertEquals("New", array(record).get(0).get("znwWorkflowInstance", Document.class)
            .getString("WorkflowCurrentState"));
        // The v2 path answers the same question as an object holding a Workflows list.
        HttpResponse<String> client = call("GET", "/v2/Workflow/V0Cust", null);
        assertEquals("CustFlow", Document.parse(client.body()).getList("Workflows", Document.class).get(0)
            .getString("WorkflowName"));
        // V0Settings has no workflow, so the answer is 204.
        assertEquals(204, call("GET", API + "Workflow/V0Settings", null).statusCode());
    }

    /** The application's field definitions; no Application header: 400 IRE-00000; no DataItem: 204. */
    @Test
    void dataItems() throws Exception {
        // DataItem is repeated once per field, and the Application header picks CustApp; the
        // answer is an object keyed by field name, each entry naming its table in TableSchema.
        HttpResponse<String> items = call("GET", API + "Nextbot/DataItems?DataItem=Name&DataItem=Score", null,
            "Application", "CustApp");
        Document data = Document.parse(items.body());
        assertEquals("TEXT", data.get("Name", Document.class).getString("FieldType"), items.body());
        assertEquals("V0Cust", data.get("Score", Document.class).getString("TableSchema"));
        HttpResponse<String> noApp = call("GET", API + "Nextbot/DataItems?DataItem=Name", null);
        assertEquals(400, noApp.statusCode());
        assertTrue(noApp.body().contains("IRE-00000"), noApp.body());
        // With the header but no DataItem there is nothing to look up, so the answer is 204.
        assertEquals(204, call("GET", API + "Nextbot/DataItems", null, "Application", "CustApp").statusCode());
    }

    /** Menu routes paged with Content-Range from the offset; the families. */
    @Test
    void menuRoutes() throws Exception {
        // The expected page /cust, /ord at offset 1 is not insertion order, which would give /ord,
        // /gl, so it rests on the server's own ordering of the routes.
        HttpResponse<String> routes = call("GET", API + "Nextbot/MenuRoutes?nwPaging=" + enc("{'limit': 2, 'offset': 1}"), null);
        assertEquals("items 1-2/3", routes.headers().firstValue("Content-Range").orElse(""), routes.body());
        assertEquals(List.of("/cust", "/ord"), array(routes).stream().map(d -> d.getString("Route")).collect(Collectors.toList()));
        // Each family comes back once, sorted, although Sales has two routes.
        HttpResponse<String> families = call("GET", API + "Nextbot/MenuRoutes/Families", null);
        assertEquals(List.of("Finance", "Sales"), array(families).stream().map(d -> d.getString("Family"))
            .collect(Collectors.toList()));
    }

    /** The caller's roles and zones; an application's settings. */
    @Test
    void v8to10RolesZonesAppSettings() throws Exception {
        // The token's user has the single role Administrator and the zone AcmeDev; PageSize 25
        // comes from the AppSettings row posted in start().
        assertEquals(List.of("Administrator"), Document.parse(call("GET", API + "Nextbot/UserRoles", null).body())
            .getList("ValidRoles", String.class));
        assertEquals("AcmeDev", Document.parse(call("GET", API + "Nextbot/UserZones", null).body())
            .getList("AllowedZones", Document.class).get(0).getString("Zone"));
        assertEquals(25, Document.parse(call("GET", API + "Nextbot/AppSettings/CustApp", null).body()).get("PageSize"));
    }

    /** A user of the tenant, its external accounts without "service"; another tenant's user: an error. */
    @Test
    void sessionUser() throws Exception {
        Document admin = Document.parse(call("GET", API + "Nextbot/SessionUser/" + ADMIN_ID, null).body());
        assertEquals(List.of("admin", ADMIN_ID), List.of(admin.get("UserName"), admin.get("nwId")));
        // carol was stored with the keys service and github in ExternalAccounts; only github must
        // come back.
        Document accounts = Document.parse(call("GET", API + "Nextbot/SessionUser/u-carol", null).body())
            .get("ExternalAccounts", Document.class);
        assertEquals(List.of("github"), List.copyOf(accounts.keySet()));
        // bob belongs to globex, not to the caller's tenant acme, so the answer is 404 with
        // AUTH-00002 and must not echo his name.
        HttpResponse<String> other = call("GET", API + "Nextbot/SessionUser/u-bob", null);
        assertEquals(404, other.statusCode());
        assertTrue(other.body().contains("AUTH-00002") && !other.body().contains("bob"), other.body());
    }

    /** GLOBAL settings; ORG settings over the global ones; a table without settings: 204. */
    @Test
    void moduleSettings() throws Exception {
        Document global = Document.parse(call("GET", API + "Nextbot/ModuleSettings/V0Settings?Type=GLOBAL", null).body());
        assertEquals("USD", global.getString("Currency"));
        Document org = Document.parse(call("GET", API + "Nextbot/ModuleSettings/V0Settings?Type=ORG&OrgId=" + ORG, null)
            .body());
        assertEquals(List.of("EUR", "en"), List.of(org.get("Currency"), org.get("Locale")));
        // V0Cust has no settings rows, so the answer is 204.
        assertEquals(204, call("GET", API + "Nextbot/ModuleSettings/V0Cust?Type=GLOBAL", null).statusCode());
    }

    /** The client's message in the server log at its level, on one line. */
    @Test
    void clientMessage() throws Exception {
        // The Java text holds a backslash-n pair, which the JSON body turns into a real line
        // break. The log must show it escaped again as backslash-n, keeping the message on one log
        // line.
        HttpResponse<String> logged = call("PUT", API + "Nextbot/Logger/ClientMessage",
            "{'LogLevel': 'ERROR', 'LogMessage': 'v13 client text\\nnext'}");
        assertEquals("Message Received", Document.parse(logged.body()).getString("ClientLogger"));
        // The log is polled because the thread reading the process output may not have read the
        // line yet when the response arrives.
        server.waitFor("Client: v13 client text", Duration.ofSeconds(5));
        // The level must appear as ERROR on the same line as the text.
        assertTrue(server.log().lines().anyMatch(l -> l.contains(" ERROR ")
            && l.contains("Client: v13 client text\\nnext")), server.log());
    }

    /**
     * Posts through the v0 API, demands 201 and returns the stored record from the Data field,
     * which carries the generated nwId.
     */
    private static Document post(String table, String json) throws Exception {
        HttpResponse<String> response = call("POST", API + table, json);
        assertEquals(201, response.statusCode(), response.body());
        return Document.parse(response.body()).get("Data", Document.class);
    }

    private static HttpResponse<String> call(String method, String path, String body, String... headers)
        throws Exception {
        // The token and the JSON content type go first, then the caller's name, value pairs.
        // Single quotes in the body become double quotes, so a value cannot hold an apostrophe; a
        // null body sends none.
        String[] all = new String[headers.length + 4];
        System.arraycopy(new String[] {"Authorization", "Bearer " + token, "Content-Type", "application/json"}, 0, all, 0, 4);
        System.arraycopy(headers, 0, all, 4, headers.length);
        return ServerProcess.send(port, method, path, body == null ? null : body.replace('\'', '"'), all);
    }

    /**
     * Wraps the body in an object because Document.parse reads only a JSON object, not a bare
     * array; a non-200 answer fails here with its body as the message.
     */
    private static List<Document> array(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return Document.parse("{\"a\": " + response.body() + "}").getList("a", Document.class);
    }

    private static List<String> names(List<Document> records) {
        return records.stream().map(d -> d.getString("Name")).collect(Collectors.toList());
    }

    /**
     * Converts the quotes as call does and URL-encodes the JSON for use as a query parameter
     * value.
     */
    private static String enc(String json) {
        return URLEncoder.encode(json.replace('\'', '"'), StandardCharsets.UTF_8);
    }
}
