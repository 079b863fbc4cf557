package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Quick import of CSV files into a NATE container and the import template, through the running server;
 * header table QiOrder (detail QiLine), applications QiOrderApp (detail QiLineApp) and QiBareApp.
 */
class QuickImportTest {

    private static final String DB = "nwtest_import";
    private static ServerProcess server;
    private static String token;

    @BeforeAll
    static void start() throws Exception {
        ServerProcess.recreateDatabase(DB);
        try (Connection conn = DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER,
            ServerProcess.DB_PWD); Statement st = conn.createStatement()) {
            st.execute("CREATE SCHEMA nw_tenantcore; CREATE TABLE nw_tenantcore.records (table_name text NOT NULL,"
                + " nw_id text NOT NULL, doc jsonb NOT NULL, PRIMARY KEY (table_name, nw_id))");
            insert(conn, "TableSchemas", "{'TableName': 'QiOrder', 'BdmType': 'TENANT', 'HeaderDetail': true,"
                + " 'DetailTables': ['QiLine'], 'Fields': [{'FieldName': 'Customer', 'FieldType': 'TEXT'},"
                + " {'FieldName': 'OrderCurrency', 'FieldType': 'CURRENCY'}]}");
            insert(conn, "TableSchemas", "{'TableName': 'QiLine', 'BdmType': 'TENANT', 'Fields': ["
                + "{'FieldName': 'Item', 'FieldType': 'TEXT'}, {'FieldName': 'Qty', 'FieldType': 'NUMBER'},"
                + " {'FieldName': 'Shipped', 'FieldType': 'TRUEFALSE'}, {'FieldName': 'Due', 'FieldType': 'DATETIME'},"
                + " {'FieldName': 'Parts', 'FieldType': 'SUBTABLE'}, {'FieldName': 'Customer', 'FieldType': 'TEXT'},"
                + " {'FieldName': 'LineCurrency', 'FieldType': 'CURRENCY'}, {'FieldName': 'Total', 'FieldType': 'NUMBER'}]}");
            insert(conn, "Applications", "{'ApplicationName': 'QiOrderApp', 'Table': 'QiOrder',"
                + " 'DetailApplications': [{'DetailApplication': 'QiLineApp'}]}");
            insert(conn, "Applications", "{'ApplicationName': 'QiLineApp', 'Table': 'QiLine', 'FieldSelection': ["
                + "{'Field': 'Total', 'ReadOnly': true, 'Required': false}, {'Field': 'Customer', 'ReadOnly': true,"
                + " 'Required': true}, {'Field': 'Item', 'ReadOnly': false, 'Required': false}]}");
            insert(conn, "Applications", "{'ApplicationName': 'QiBareApp', 'Table': 'QiOrder',"
                + " 'DetailApplications': [{'DetailApplication': 'QiOrderApp'}]}");
        }
        server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC");
        token = ServerProcess.adminToken(server);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Rows become pending records under the header, bad rows are reported; live after commit; errors. */
    @Test
    void quickImport() throws Exception {
        String header = header("{'Customer': 'Globex'}");
        String container = container();
        Document result = imported(container, header, "lines.csv:QiLine", "lines.csv",
            "Item,Qty,Color\nWidget,3,\nBad,x,\nOdd,1,red\n", 200);
        assertEquals(1, result.get("imported"));
        assertEquals(List.of(2, 3), result.getList("errors", Document.class).stream().map(e -> e.get("row"))
            .collect(Collectors.toList()));
        assertTrue(result.toJson().contains("QIE-00010") && result.toJson().contains("QIE-00009"), result.toJson());
        assertEquals(List.of("Widget"), items(header, "&nwNateId=" + container));
        assertTrue(items(header, "").isEmpty());
        assertEquals(200, call("POST", "/v2/NateContainer/commit?nwNateId=" + container, "{}", "application/json")
            .statusCode());
        assertEquals(List.of("Widget"), items(header, ""));

        assertError(importCall("", header, "lines.csv:QiLine", "lines.csv", "Item\nA\n"), "NATE-00011");
        assertError(importCall("?nwNateId=" + container(), header, "lines.csv:QiLine", null, null), "QIE-00003");
        assertError(importCall("?nwNateId=" + container(), header, "other.csv:QiLine", "lines.csv", "Item\nA\n"),
            "QIE-00005");
    }

    /** Type conversion per field type: TRUEFALSE, NUMBER, DATETIME as values, SUBTABLE and misfits refused. */
    @Test
    void conversionRules() throws Exception {
        Document result = imported(container(), header("{}"), "t.csv:QiLine", "t.csv",
            "Item,Qty,Shipped,Due,Parts\n\"a, b\",2.50,TRUE,2026-03-01T10:00:00+02:00,\nn,7,,,\n"
                + "x,1e,,,\ny,,yes,,\nz,,,2026-03-01,\nw,,,,[]\n", 200);
        List<Document> records = result.getList("records", Document.class);
        Document first = records.get(0).get("appData", Document.class);
        assertEquals("a, b", first.get("Item"));
        assertEquals(2.5, first.get("Qty"));
        assertEquals(true, first.get("Shipped"));
        assertEquals("2026-03-01T08:00:00.000Z", first.get("Due"));
        assertEquals(7, records.get(1).get("appData", Document.class).get("Qty"));
        assertEquals(List.of(3, 4, 5, 6), result.getList("errors", Document.class).stream().map(e -> e.get("row"))
            .collect(Collectors.toList()));
    }

    /** Header lookup and common fields: the header must exist in a header table; its shared fields and currency fill gaps. */
    @Test
    void headerRules() throws Exception {
        String header = header("{'Customer': 'Initech', 'OrderCurrency': 'EUR'}");
        List<Document> records = imported(container(), header, "h.csv:QiLine", "h.csv",
            "Item,Customer,LineCurrency\nk,,\nm,Other,USD\n", 200).getList("records", Document.class);
        Document filled = records.get(0).get("appData", Document.class);
        assertEquals(List.of("Initech", "EUR", header), List.of(filled.get("Customer"), filled.get("LineCurrency"),
            filled.get("nwHeaderId")));
        Document own = records.get(1).get("appData", Document.class);
        assertEquals(List.of("Other", "USD"), List.of(own.get("Customer"), own.get("LineCurrency")));

        assertError(importCall("?nwNateId=" + container(), "nope", "h.csv:QiLine", "h.csv", "Item\nA\n"), "QIE-00007");
        assertError(importCall("?nwNateId=" + container(), header, "h.csv:QiOrder", "h.csv", "Item\nA\n"), "QIE-00008");
    }

    /** The template and the disabled-field rule: read-only fields that are not required are left out; app and table errors. */
    @Test
    void importTemplate() throws Exception {
        HttpResponse<String> all = template("QiLine", "QiOrderApp", "{}");
        assertEquals(200, all.statusCode(), all.body());
        assertEquals("Item,Qty,Shipped,Due,Parts,Customer,LineCurrency", all.body().trim());
        assertEquals("inline; filename=QiLine;", all.headers().firstValue("Content-Disposition").orElse(""));
        assertEquals("Customer,Item", template("QiLine", "QiOrderApp", "{'Fields': ['Total', 'Customer', 'Item']}")
            .body().trim());
        assertError(template("QiLine", "QiLineApp", "{}"), "QIE-00001");
        assertError(template("QiLine", "QiBareApp", "{}"), "QIE-00002");
        assertError(template("NoSuchTable", "QiOrderApp", "{}"), "NWE-00000");
    }

    private static HttpResponse<String> template(String table, String app, String body) throws Exception {
        return ServerProcess.send(server.port(), "POST", "/v1/integrations/import/" + table + "/template",
            body.replace('\'', '"'), "Content-Type", "application/json", "Application", app,
            "Authorization", "Bearer " + token);
    }

    /** Imports one file; the file's result. */
    private static Document imported(String container, String header, String fileToken, String file, String csv,
                                     int status) throws Exception {
        HttpResponse<String> response = importCall("?nwNateId=" + container, header, fileToken, file, csv);
        assertEquals(status, response.statusCode(), response.body());
        return Document.parse(response.body()).get("Data", Document.class).getList("files", Document.class).get(0);
    }

    private static HttpResponse<String> importCall(String query, String header, String fileToken, String file,
                                                   String csv) throws Exception {
        String boundary = UUID.randomUUID().toString();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"Data\"\r\n\r\n"
            + new Document("nwHeaderId", header).append("FileTokens", List.of(fileToken)).toJson() + "\r\n"
            + (file == null ? "" : "--" + boundary + "\r\nContent-Disposition: form-data; name=\"Files\"; filename=\""
            + file + "\"\r\nContent-Type: text/csv\r\n\r\n" + csv + "\r\n") + "--" + boundary + "--\r\n";
        return call("PUT", "/v1/integrations/import/QiOrder" + query, body, "multipart/form-data; boundary=" + boundary);
    }

    private static String header(String appData) throws Exception {
        HttpResponse<String> response = call("POST", "/v2/data/QiOrder",
            "{'records': [{'appData': " + appData + "}]}".replace('\'', '"'), "application/json");
        assertEquals(201, response.statusCode(), response.body());
        return Document.parse(response.body()).get("Data", Document.class).getList("records", Document.class).get(0)
            .get("appData", Document.class).getString("nwId");
    }

    private static String container() throws Exception {
        HttpResponse<String> response = call("POST", "/v2/NateContainer/create", "{}", "application/json");
        return Document.parse(response.body()).get("Data", Document.class).getString("nwNateId");
    }

    /** The Items of the QiLine records of the header (the extra query may name a container). */
    private static List<Object> items(String header, String query) throws Exception {
        HttpResponse<String> response = call("GET", "/v2/data/QiLine?nwFilter="
            + URLEncoder.encode(new Document("nwHeaderId", header).toJson(), StandardCharsets.UTF_8) + query, null,
            "application/json");
        return Document.parse(response.body()).get("Data", Document.class).getList("records", Document.class).stream()
            .map(r -> r.get("appData", Document.class).get("Item")).collect(Collectors.toList());
    }

    private static void assertError(HttpResponse<String> response, String code) {
        assertEquals(400, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"" + code + "\""), response.body());
    }

    private static HttpResponse<String> call(String method, String path, String body, String type) throws Exception {
        return ServerProcess.send(server.port(), method, path, body, "Content-Type", type,
            "Authorization", "Bearer " + token);
    }

    private static void insert(Connection conn, String table, String json) throws Exception {
        Document doc = Document.parse(json.replace('\'', '"')).append("nwId", UUID.randomUUID().toString());
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO nw_tenantcore.records VALUES (?, ?, ?::jsonb)")) {
            ps.setString(1, table);
            ps.setString(2, doc.getString("nwId"));
            ps.setString(3, doc.toJson());
            ps.executeUpdate();
        }
    }
}
