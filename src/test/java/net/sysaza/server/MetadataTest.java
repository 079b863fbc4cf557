/*
 * Integration tests that start a throwaway Redis and a server process on a database rebuilt for
 * each run. They seed it with JSON records through direct JDBC, then drive the metadata, describe,
 * documentation, studio, system value, lookup, version, performance metric and calendaring
 * endpoints over HTTP. The @BeforeAll method must finish before any test runs, because the port
 * and both tokens live in static fields that every call reads. The helpers work in two steps:
 * insert writes rows into a schema's records table, while call, data, assertError and yaml send a
 * request as the administrator and then check the status before unwrapping the body.
 * timeZoneLookupKeys changes the shared lookup rows that it then reads back.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import net.sysaza.server.endpoints.DocumentationEndpoints;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Metadata fetch, describe, documentation, studio, system values, time-zone lookup keys, server version, PSR
 * metrics and the calendaring health check, through one running server (API, SEC; PSR stack "psr1" on a Redis
 * server of its own; service calls allowed). The user "mtuser" of tenant "badco" (time zone not valid, role Clerk)
 * has no access to the Sales tables.
 */
class MetadataTest {

    /**
     * The database is recreated from scratch in start(), and the server and the direct JDBC checks
     * both point at it.
     */
    private static final String DB = "nwtest_meta";
    /**
     * A fixed nwId for the PostOrder logic block, so tests can ask for it by id and compare the
     * nwId returned when it is asked for by name.
     */
    private static final String LB_ID = "66a9dfe68264696d4342a4c1";
    /**
     * The Redis child process that both PSR server records point to; stop() destroys it.
     */
    private static Process redis;
    private static ServerProcess server;
    /**
     * The main server's port, used by call() and by the tests that send as mtuser.
     */
    private static int port;
    /**
     * The administrator's bearer token, sent by call() on every request.
     */
    private static String token;
    /**
     * The bearer token of mtuser, whose tenant has an invalid time zone and whose role has no
     * access to the Sales tables.
     */
    private static String userToken;

    @BeforeAll
    static void start() throws Exception {
        // The free port is chosen before the server records are written, because their
        // DistCachePath embeds it.
        int redisPort = ServerProcess.freePort();
        // Setting "--save" to an empty value turns off Redis snapshots, and discarding the output
        // keeps an unread pipe from stalling the process.
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--save", "")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        ServerProcess.recreateDatabase(DB);
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            // Each schema gets an identical records table holding one jsonb document per
            // (table_name, nw_id). insert() fills its three columns in this order.
            for (String schema : List.of("nw_tenantcore", "nw_cloudauth", "nw_tenant")) {
                st.execute("CREATE SCHEMA " + schema + "; CREATE TABLE " + schema + ".records (table_name text"
                    + " NOT NULL, nw_id text NOT NULL, doc jsonb NOT NULL, PRIMARY KEY (table_name, nw_id))");
            }
            String core = "nw_tenantcore";
            // The nwId is given explicitly, so insert() keeps it rather than generating a random
            // one.
            insert(conn, core, "LogicBlocks", "{'nwId': '" + LB_ID + "', 'LogicBlock': 'PostOrder', 'TableSchema':"
                + " 'MtOrder', 'SecurityGroup': 'Sales'}");
            // A header table with a detail table, a translatable text field, a lookup field and a
            // DATETIME field. The documentation test expects these to become Region_RegionName and
            // a date-time format.
            insert(conn, core, "TableSchemas", "{'TableName': 'MtOrder', 'BdmType': 'TENANT', 'SecurityGroup': 'Sales',"
                + " 'Family': 'Sales', 'Module': 'Orders', 'HeaderDetail': true, 'DetailTables': ['MtOrderLine'],"
                + " 'Fields': [{'FieldName': 'OrderName', 'FieldType': 'TEXT', 'Translatable': true}, {'FieldName':"
                + " 'Region', 'FieldType': 'TEXT', 'LookupTable': 'MtRegion'}, {'FieldName': 'Placed', 'FieldType':"
                + " 'DATETIME'}]}");
            // A detail table; tableSchemaRecord reads its TableType back through appData.
            insert(conn, core, "TableSchemas", "{'TableName': 'MtOrderLine', 'BdmType': 'TENANT', 'SecurityGroup':"
                + " 'Sales', 'TableType': 'Detail', 'Fields': [{'FieldName': 'Item', 'FieldType': 'TEXT'}]}");
            insert(conn, core, "TableSchemas", "{'TableName': 'MtRegion', 'BdmType': 'TENANT', 'SecurityGroup': 'Sales',"
                + " 'Fields': [{'FieldName': 'RegionName', 'FieldType': 'TEXT'}]}");
            // A join table with no fields of its own. The documentation test expects its schema to
            // hold RegionName from MtRegion and MtOrderLine$Item from the second joined table.
            insert(conn, core, "TableSchemas", "{'TableName': 'MtRegionLine', 'BdmType': 'TENANT', 'JoinKey': 'Region',"
                + " 'JoinTables': ['MtRegion', 'MtOrderLine'], 'Fields': []}");
            insert(conn, core, "Cubes", "{'CubeName': 'OrderTotals', 'Table': 'MtOrder', 'Dimensions': ['Region'],"
                + " 'Measures': ['count(*)'], 'SecurityGroup': 'Sales'}");
            insert(conn, core, "Applications", "{'ApplicationName': 'MtOrderApp', 'Table': 'MtOrder'}");
            // The header of the TimeZones lookup. The LookupKeys row below links to it through
            // nwHeaderId mt-tz, and Old/Zone is the stale value that timeZoneLookupKeys expects to
            // be replaced.
            insert(conn, core, "Lookups", "{'nwId': 'mt-tz', 'LookupName': 'TimeZones', 'nwTenantStripe': 'acme'}");
            insert(conn, core, "LookupKeys", "{'nwHeaderId': 'mt-tz', 'LookupName': 'TimeZones', 'LookupValue':"
                + " 'Old/Zone', 'nwTenantStripe': 'acme'}");
            // Three admin containers, one per save type, and a fourth by another user. pending()
            // expects to see only autosave and saveforlater, with a single autosave entry.
            for (String saveType : List.of("saveforlater", "autosave", "other")) {
                insert(conn, "nw_tenant", "NateContainers", "{'NateContainerState': 'PENDING', 'SaveType': '" + saveType
                    + "', 'nwCreatedByUser': 'admin', 'nwTenantStripe': 'acme'}");
            }
            insert(conn, "nw_tenant", "NateContainers", "{'NateContainerState': 'PENDING', 'SaveType': 'autosave',"
                + " 'nwCreatedByUser': 'someone', 'nwTenantStripe': 'acme'}");
            String auth = "nw_cloudauth";
            // Two server records, both using the same Redis as their distributed cache. The
            // processes started with NW_SERVER_ID metapsr and metapsr2 match these names.
            for (String psrServer : List.of("metapsr", "metapsr2")) {
                insert(conn, auth, "znwServers", "{'ServerName': '" + psrServer + "', 'SystemUser': 'System',"
                    + " 'DefaultZone': 'System', 'Properties': {'DistCachePath': 'redis://localhost:" + redisPort
                    + "'}}");
            }
            // The zone's proxy host is what the vanilla documentation must list as its server url.
            insert(conn, auth, "znwZones", "{'nwId': '5d7e9f1a-2b3c-4d5e-8f6a-7b8c9d0e1f2a', 'Zone': 'AcmeDev',"
                + " 'Lifecycles': ['dev'], 'DefaultLifecycle': 'dev', 'ZoneProxyHost': 'https://api.acme.example'}");
            // The tenant's time zone is not a valid zone id. calendaringHealth expects this name
            // in the 500 body when mtuser calls.
            insert(conn, auth, "znwTenants", "{'TenantID': 'badco', 'BaseTenant': 'system', 'TimeZone': 'Mars/Olympus',"
                + " 'DefaultCountry': 'US', 'DefaultLanguageTag': 'en-US', 'DefaultZone': 'AcmeDev',"
                + " 'Zones': [{'Zone': 'AcmeDev'}]}");
            // An active user of tenant badco whose only role is Clerk. describe() expects a 403
            // for this user on a Sales table.
            insert(conn, auth, "Users", "{'UserName': 'mtuser', 'EmailAddress': 'mtuser@localhost', 'Active': true,"
                + " 'nwTenantStripe': 'badco', 'DefaultZone': 'AcmeDev', 'DefaultLifecycle': 'dev', 'LanguageTag':"
                + " 'en-US', 'Roles': [{'Role': 'Clerk', 'Default': true}], 'AllowedZones': [{'Zone': 'AcmeDev'}]}");
        }
        // Seeding must be finished before the server starts. ALLOW_SERVICE_CALLS is passed on as a
        // setting, along with the server id and stack name used by performanceMetrics.
        server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC", "NW_SERVER_ID=metapsr",
            "NW_PSR_STACK_NAME=psr1", "ALLOW_SERVICE_CALLS=true");
        port = server.port();
        // Both tokens are taken from the running server, so they need the Users rows seeded above.
        token = ServerProcess.adminToken(server);
        userToken = ServerProcess.userToken(server, "mtuser");
    }

    @AfterAll
    static void stop() throws Exception {
        // server stays null if start() failed before the server was launched, so the check avoids
        // a NullPointerException here.
        if (server != null) {
            server.close();
        }
        redis.destroy();
    }

    /** The object under its nwId or name, unknown keys in missingKeys; the key list rules (40 at most). */
    @Test
    void fetchMetadata() throws Exception {
        // The keys mix the nwId, an unknown key and the name. The two matching records come back
        // in the order of their keys, and the unknown key goes to missingKeys.
        Document data = data(call("POST", "/v2/metadata/", "{'metadataType': 'LogicBlock', 'metadataKeys': ['"
            + LB_ID + "', 'nope', 'PostOrder']}"), 200);
        // Each record is a one-entry document whose key is the metadata key that was asked for.
        assertEquals("MtOrder", data.getList("records", Document.class).get(0).get(LB_ID, Document.class)
            .getString("TableSchema"));
        assertEquals(LB_ID, data.getList("records", Document.class).get(1).get("PostOrder", Document.class)
            .getString("nwId"));
        assertEquals(List.of("nope"), data.getList("missingKeys", String.class));
        // Forty quoted copies of k joined with commas give a list of exactly 40 keys, the largest
        // list accepted. Adding one more key makes 41 and yields MDL-00003.
        String forty = String.join(",", Collections.nCopies(40, "'k'"));
        assertEquals(40, data(call("POST", "/v2/metadata/", "{'metadataType': 'Cube', 'metadataKeys': [" + forty
            + "]}"), 200).getList("missingKeys", String.class).size());
        assertError(call("POST", "/v2/metadata/", "{'metadataType': 'Cube', 'metadataKeys': [" + forty + ", 'k']}"),
            404, "MDL-00003");
        // A missing type, missing keys, keys that are not a list, and an unknown type each have
        // their own code, all with status 404.
        assertError(call("POST", "/v2/metadata/", "{'metadataKeys': []}"), 404, "MDL-00001");
        assertError(call("POST", "/v2/metadata/", "{'metadataType': 'Cube'}"), 404, "MDL-00002");
        assertError(call("POST", "/v2/metadata/", "{'metadataType': 'Cube', 'metadataKeys': 'k'}"), 404, "MDL-00004");
        assertError(call("POST", "/v2/metadata/", "{'metadataType': 'Nope', 'metadataKeys': []}"), 404, "MDL-00005");
    }

    /** A table's TableSchemas record; an unknown table gives none. */
    @Test
    void tableSchemaRecord() throws Exception {
        // The schema record comes wrapped, with its fields under appData.
        List<Document> records = data(call("POST", "/v2/metadata/TableSchemas/MtOrderLine", "{}"), 200)
            .getList("records", Document.class);
        assertEquals("Detail", records.get(0).get("appData", Document.class).getString("TableType"));
        assertTrue(data(call("POST", "/v2/metadata/TableSchemas/Nope", "{}"), 200).getList("records", Object.class)
            .isEmpty());
    }

    /** Table (v2 with the categories asked for, v1 with all) and cube descriptions; 404, 400, 403. */
    @Test
    void describe() throws Exception {
        // Only the type category is asked for, so each field keeps only FieldName and FieldType
        // and loses Translatable.
        Document table = data(call("POST", "/v2/data/MtOrder:describe", "{'AttributeCategoriesToInclude': ['type']}"),
            200);
        assertEquals("TABLE", table.getString("MetadataDescribeType"));
        assertEquals(List.of("MtOrderLine"), table.getList("DetailTables", String.class));
        assertEquals(new Document("FieldName", "OrderName").append("FieldType", "TEXT"),
            table.getList("Fields", Document.class).get(0));
        HttpResponse<String> v1 = call("GET", "/v1/data/MtOrder/describe", null);
        assertEquals(200, v1.statusCode(), v1.body());
        // v1 includes every category, so Region carries its lookup table and a Translatable of
        // false even though the seed left that out.
        Document region = Document.parse(v1.body()).getList("Fields", Document.class).get(1);
        assertEquals("MtRegion", region.getString("LookupTable"));
        assertEquals(false, region.getBoolean("Translatable"));
        Document cube = data(call("GET", "/v2/cubes/OrderTotals:describe", null), 200);
        assertEquals(List.of("Region"), cube.getList("Dimensions", String.class));
        assertEquals(404, call("POST", "/v2/data/Nope:describe", "{}").statusCode());
        assertEquals(404, call("GET", "/v2/cubes/Nope:describe", null).statusCode());
        // A list with TYPE in capitals and an unknown category is refused with 400 and META-00003.
        assertError(call("POST", "/v2/data/MtOrder:describe", "{'AttributeCategoriesToInclude': ['TYPE', 'bogus']}"),
            400, "META-00003");
        assertEquals(400, call("POST", "/v2/data/MtOrder:describe", "{bad").statusCode());
        // mtuser's Clerk role does not reach the Sales security group, so describe is forbidden.
        assertEquals(403, ServerProcess.send(port, "POST", "/v2/data/MtOrder:describe", "{}",
            "Authorization", "Bearer " + userToken).statusCode());
    }

    /** The vanilla document with the zone's host and the authURL; cut to a header/detail, join or LB table. */
    @Test
    void documentation() throws Exception {
        // The authURL parameter sets the base of the token URL written into the vanilla document.
        Document vanilla = yaml(call("GET", "/v1/Documentation?authURL=https://login.acme.example", null));
        assertEquals("https://api.acme.example", vanilla.getList("servers", Document.class).get(0).getString("url"));
        assertTrue(vanilla.toJson().contains("https://login.acme.example/v2/Authenticate/Tokens"));

        Document doc = yaml(call("GET", "/v1/Documentation/Tables/MtOrder?expandLookups", null));
        Document paths = doc.get("paths", Document.class);
        // The path keys are sorted before comparing so the check does not depend on the order in
        // which they are emitted.
        assertEquals(List.of("/v2/data/MtOrder", "/v2/data/MtOrder/{id}", "/v2/data/MtOrder:delete",
            "/v2/data/MtOrder:fetch"), paths.keySet().stream().sorted().toList());
        assertFalse(paths.get("/v2/data/MtOrder", Document.class).containsKey("post"), "a header is not mutated");
        // With expandLookups the GET operation takes nwFilter as its first parameter.
        assertEquals("nwFilter", paths.get("/v2/data/MtOrder", Document.class).get("get", Document.class)
            .getList("parameters", Document.class).get(0).getString("name"));
        Document schemas = doc.get("components", Document.class).get("schemas", Document.class);
        // The expanded lookup column follows its lookup field directly, and the key order is
        // compared as it was emitted.
        assertEquals(List.of("OrderName", "Region", "Region_RegionName", "Placed"),
            List.copyOf(props(schemas, "MtOrder").keySet()));
        assertEquals("date-time", props(schemas, "MtOrder").get("Placed", Document.class).getString("format"));
        assertEquals(List.of("Item"), List.copyOf(props(schemas, "MtOrderLine").keySet()));
        // The generic record schemas point at the table of each role: the header under
        // NwRecordWithChildren and the detail under NwRecordBase.
        assertEquals("#/components/schemas/MtOrder", props(schemas, "NwRecordWithChildren")
            .get("appData", Document.class).getString("$ref"));
        assertEquals("#/components/schemas/MtOrderLine", props(schemas, "NwRecordBase")
            .get("appData", Document.class).getString("$ref"));

        Document join = yaml(call("GET", "/v1/Documentation/Tables/MtRegionLine", null));
        assertEquals(List.of("RegionName", "MtOrderLine$Item"), List.copyOf(props(join.get("components",
            Document.class).get("schemas", Document.class), "MtRegionLine").keySet()));

        // With applicationName, the logic block paths use the application's table, MtOrder.
        Document lb = yaml(call("GET", "/v1/Documentation/LogicBlocks/PostOrder?applicationName=MtOrderApp", null));
        assertTrue(lb.get("paths", Document.class).containsKey("/v2/LogicBlocks/MtOrder:execute"));
        assertEquals("PostOrder", props(lb.get("components", Document.class).get("schemas", Document.class),
            "NwLogicBlock").get("logicBlockName", Document.class).getString("example"));
        // An unknown application gives DOC-00003, and an unknown logic block gives DOC-00004.
        assertError(call("GET", "/v1/Documentation/Tables/MtOrder?applicationName=Nope", null), 404, "DOC-00003");
        assertError(call("GET", "/v1/Documentation/LogicBlocks/Nope", null), 404, "DOC-00004");
    }

    /** The catalog, one type, an unknown type. */
    @Test
    void studioCatalog() throws Exception {
        HttpResponse<String> all = call("GET", "/v1/studio/discoverTypes", null);
        assertEquals(200, all.statusCode(), all.body());
        // The catalog lists each metadata type with its backing table name.
        assertTrue(Document.parse(all.body()).getList("metadataTypes", Document.class).stream()
            .anyMatch(t -> "LogicBlocks".equals(t.getString("tableName"))));
        HttpResponse<String> one = call("GET", "/v1/studio/describeType?typeName=LogicBlock", null);
        assertEquals("LogicBlock", Document.parse(one.body()).getString("uniqueKey"));
        assertEquals(404, call("GET", "/v1/studio/describeType?typeName=Nope", null).statusCode());
    }

    /** The caller's pending containers by save type. */
    @Test
    void pending() throws Exception {
        // The caller is the administrator, so the container by another user is left out, and so is
        // the container with save type other.
        Document all = Document.parse(call("GET", "/v1/studio/pending", null).body()).get("pendingMetadata",
            Document.class);
        assertEquals(List.of("autosave", "saveforlater"), List.copyOf(all.keySet()));
        assertEquals(1, all.getList("autosave", Document.class).size());
        Document auto = Document.parse(call("GET", "/v1/studio/pending?SaveType=autosave", null).body());
        assertEquals(List.of("autosave"), List.copyOf(auto.get("pendingMetadata", Document.class).keySet()));
    }

    /** Declarations by the data API's filter, sort and paging. */
    @Test
    void indexSearch() throws Exception {
        // Paging starts from offset 1 with a limit of 2, and pageData echoes these back unchanged.
        Document page = data(call("POST", "/v1/studio/indexSearch", "{'nwFilter': {}, 'nwSort': 'DeclarationName',"
            + " 'nwPaging': {'offset': 1, 'limit': 2}}"), 200);
        assertEquals(2, page.getList("records", Document.class).size());
        assertEquals(new Document("offset", 1).append("limit", 2), page.get("pageData"));
        // Filtering by type and name finds the seeded logic block, which keeps its nwId.
        Document lb = data(call("POST", "/v1/studio/indexSearch",
            "{'nwFilter': {'DeclarationType': 'LogicBlock', 'DeclarationName': 'PostOrder'}}"), 200).getList("records", Document.class).get(0).get("appData", Document.class);
        assertEquals(List.of(LB_ID, "PostOrder"), List.of(lb.getString("nwId"), lb.getString("DeclarationName")));
    }

    /** One system value, all eight, an unknown key. */
    @Test
    void systemValues() throws Exception {
        // The whole body is compared as a string, so it must hold exactly one key. The
        // administrator's tenant resolves to UTC.
        assertEquals("{\"TENANT_TIME_ZONE\": \"UTC\"}", call("GET", "/v1/metadata/systemvalues/TENANT_TIME_ZONE",
            null).body());
        Document all = Document.parse(call("GET", "/v1/metadata/systemvalues/", null).body());
        // The keys are compared in the order the server writes them.
        assertEquals(List.of("LIFECYCLE", "NOW", "TENANT", "TENANT_COUNTRY_CODE", "TENANT_LANGUAGE_CODE",
            "TENANT_TIME_ZONE", "USER", "ZONE"), List.copyOf(all.keySet()));
        // The administrator belongs to tenant acme and zone AcmeDev, with country US.
        assertEquals(List.of("acme", "admin", "AcmeDev", "US"), List.of(all.get("TENANT"), all.get("USER"),
            all.get("ZONE"), all.get("TENANT_COUNTRY_CODE")));
        // Keys are case sensitive, and the lowercase key is answered with 500.
        assertEquals(500, call("GET", "/v1/metadata/systemvalues/tenant", null).statusCode());
    }

    /** The lookup's keys replaced by one per time zone, by descending offset; an unknown lookup. */
    @Test
    void timeZoneLookupKeys() throws Exception {
        // The keys of the TimeZones lookup are generated again by the server.
        assertEquals(200, call("GET", "/v1/internal/generateValidTimeZoneListLookupKeys/TimeZones", null).statusCode());
        List<String> zones = new ArrayList<>();
        // The generated keys are also embedded as an array in the Lookups document itself.
        try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery("SELECT doc->'LookupKeys'"
            + " FROM nw_tenantcore.records WHERE table_name = 'Lookups'")) {
            rs.next();
            // The array is wrapped under a key because Document.parse expects a JSON object at the
            // top level.
            Document.parse("{\"k\": " + rs.getString(1) + "}").getList("k", Document.class)
                .forEach(k -> zones.add(k.getString("LookupValue")));
        }
        // Etc/GMT-14 appears in exactly one standalone record, so generating did not leave
        // duplicates.
        assertEquals(1, count("SELECT count(*) FROM nw_tenantcore.records WHERE doc->>'LookupValue' = 'Etc/GMT-14'"));
        // The standalone LookupKeys rows match the embedded array one for one, so the Old/Zone row
        // is gone.
        assertEquals(zones.size(), count("SELECT count(*) FROM nw_tenantcore.records WHERE table_name = 'LookupKeys'"));
        assertFalse(zones.contains("Old/Zone"));
        // Each adjacent pair must descend by raw offset, with ties broken by descending DST
        // savings. For example, Etc/GMT-14 at +14h must come before any zone at +13h.
        for (int i = 1; i < zones.size(); i++) {
            TimeZone before = TimeZone.getTimeZone(zones.get(i - 1));
            TimeZone after = TimeZone.getTimeZone(zones.get(i));
            assertTrue(before.getRawOffset() > after.getRawOffset() || before.getRawOffset() == after.getRawOffset()
                && before.getDSTSavings() >= after.getDSTSavings(), zones.get(i - 1) + " before " + zones.get(i));
        }
        // An unknown lookup name yields 500 with ENDPT-NO_LOOKUP_EXISTS.
        assertError(call("GET", "/v1/internal/generateValidTimeZoneListLookupKeys/Nope", null), 500,
            "ENDPT-NO_LOOKUP_EXISTS");
    }

    /** The build version outside a jar. */
    @Test
    void serverVersion() throws Exception {
        // Run from classes rather than a jar, the build number is reported as not determined.
        assertEquals(Map.of("nw-build-number", "Unable to determine."), Document.parse(call("GET",
            "/v1/ServerBuildVersion", null).body()).get("ServerVersionInfo", Document.class)
            .get("ApiServerInfo", Document.class));
    }

    /**
     * The stack's servers answer over Redis with their memory in use, to whichever server is asked, each time
     * with this request's figures; another stack name gives 405.
     */
    @Test
    void performanceMetrics() throws Exception {
        // Both the API and auth servers have one instance each; the gen server has none.
        String body = "{'ApiServerId': 'metapsr', 'ApiInstanceCount': 1, 'AuthServerId': 'metapsr2',"
            + " 'AuthInstanceCount': 1, 'GenServerId': 'gen', 'GenInstanceCount': 0}";
        // A second server in the same stack shares the database and Redis. try-with-resources
        // stops it even when an assertion fails.
        try (ServerProcess second = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "NW_SERVER_ID=metapsr2",
            "NW_PSR_STACK_NAME=psr1")) {
            // The same request goes to each server in turn, and each must collect the figures of
            // both servers over Redis.
            for (int asked : List.of(port, second.port())) {
                HttpResponse<String> res = ServerProcess.send(asked, "POST", "/v2/PerformanceMetrics/psr1/"
                    + "Pinned_Memory", body.replace('\'', '"'), "Content-Type", "application/json",
                    "Authorization", "Bearer " + token);
                assertEquals(200, res.statusCode(), res.body());
                // metapsr reports a positive memory figure, and metapsr2 gives exactly one value,
                // matching its instance count of 1.
                assertTrue(Document.parse(res.body()).getList("metapsr", Double.class).get(0) > 0);
                assertEquals(1, Document.parse(res.body()).getList("metapsr2", Double.class).size());
            }
        }
        // A stack name other than psr1 is refused with 405.
        assertEquals(405, call("POST", "/v2/PerformanceMetrics/other/Pinned_Memory", "{}").statusCode());
    }

    /** 200 when the tenant's calendaring data resolves, 500 with the failure otherwise. */
    @Test
    void calendaringHealth() throws Exception {
        // The administrator's tenant resolves, so the health check passes.
        assertEquals(200, call("GET", "/v1/calendaring/healthcheck", null).statusCode());
        HttpResponse<String> bad = ServerProcess.send(port, "GET", "/v1/calendaring/healthcheck", null,
            "Authorization", "Bearer " + userToken);
        assertEquals(500, bad.statusCode());
        assertTrue(bad.body().contains("Mars/Olympus"), bad.body());
    }

    /**
     * Used only for seeding and for direct checks; the server opens its own connections.
     */
    private static Connection connect() throws Exception {
        return DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER, ServerProcess.DB_PWD);
    }

    /**
     * Reads the first column of the first row, so the SQL must return at least one row, as a
     * count(*) does.
     */
    private static long count(String sql) throws Exception {
        try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Single quotes become double quotes before parsing, so the seed JSON cannot contain a literal
     * apostrophe.
     */
    private static void insert(Connection conn, String schema, String table, String json) throws Exception {
        Document doc = Document.parse(json.replace('\'', '"'));
        // Documents without nwId get a random UUID. An explicit nwId repeated within one table
        // would break the (table_name, nw_id) primary key.
        doc.putIfAbsent("nwId", UUID.randomUUID().toString());
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + schema + ".records VALUES (?, ?, ?::jsonb)")) {
            ps.setString(1, table);
            ps.setString(2, doc.getString("nwId"));
            ps.setString(3, doc.toJson());
            ps.executeUpdate();
        }
    }

    /** Calls the server as the administrator; a body is JSON with ' for ". */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // A null body is passed through unchanged for GET requests.
        return ServerProcess.send(port, method, path, body == null ? null : body.replace('\'', '"'),
            "Content-Type", "application/json", "Authorization", "Bearer " + token);
    }

    /**
     * Checks the status first, showing the body on failure, then returns the Data member, or null
     * when there is none.
     */
    private static Document data(HttpResponse<String> response, int status) {
        assertEquals(status, response.statusCode(), response.body());
        return Document.parse(response.body()).get("Data", Document.class);
    }

    /**
     * The code is matched as a substring anywhere in the body, not as a specific field.
     */
    private static void assertError(HttpResponse<String> response, int status, String code) {
        assertEquals(status, response.statusCode(), response.body());
        assertTrue(response.body().contains(code), response.body());
    }

    /**
     * Documentation endpoints answer in YAML, which is converted so the tests can walk it like
     * JSON.
     */
    private static Document yaml(HttpResponse<String> response) throws Exception {
        assertEquals(200, response.statusCode(), response.body());
        return DocumentationEndpoints.convertYamlToDoc(response.body());
    }

    /**
     * Returns the properties of one named component schema, so the test fails with an exception if
     * that schema is absent.
     */
    private static Document props(Document schemas, String schema) {
        return schemas.get(schema, Document.class).get("properties", Document.class);
    }
}
