/*
 * Covers shareable links, opt-in flags and external-account linking against a server started with
 * the API and SEC roles on its own database. Fixture rows go straight into the nw_cloudauth and
 * nw_tenant records tables through sql(). Outcomes are checked in the responses and by reading the
 * admin's Users document back with admin(). Requests carry the admin bearer token, except the
 * callback GETs, which go out through ServerProcess.get. tenant is the admin's nwTenantStripe,
 * read once at start.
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
import java.util.UUID;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Shareable links, opt-in flags, external accounts (OAuth), through the running server (API, SEC).
 */
class LinksOptInOAuthTest {

    private static final String DB = "nwtest_authext";
    /**
     * nwId sent to PUT /oauth/callback to name the Example service in the client-driven flow.
     */
    private static final String EXAMPLE_SERVICE_ID = "0d929da2-4697-5ee2-be31-6f55f4d029b1";
    private static ServerProcess server;
    private static int port;
    private static String token;
    private static String tenant;

    @BeforeAll
    static void start() throws Exception {
        ServerProcess.recreateDatabase(DB);
        server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC");
        port = server.port();
        token = ServerProcess.adminToken(server);
        // The admin's own tenant decides which links count as "own" and which opt-in rows apply.
        tenant = admin().getString("nwTenantStripe");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** A link of the own tenant or of an allowed tenant is returned; another tenant's is refused; unknown: 404. */
    @Test
    void shareableLinks() throws Exception {
        // Three links with the same LinkTable, Orders, differing only in tenant: own, allowedco
        // and otherco.
        String own = link(tenant);
        String allowed = link("allowedco");
        String other = link("otherco");
        // Before the admin lists allowedco in AllowedTenants, that tenant's link is refused.
        assertEquals(403, get("/v2/ShareableLinksTable/" + allowed).statusCode(), "no AllowedTenants");
        // jsonb || merges the AllowedTenants key into the admin's Users document, matched by the
        // admin's nwId. The assertion inside sql fails if no row was updated.
        sql("UPDATE nw_cloudauth.records SET doc = doc || ?::jsonb WHERE table_name = 'Users' AND nw_id = ?",
            "{\"AllowedTenants\": [{\"TenantID\": \"allowedco\"}]}", admin().getString("nwId"));
        HttpResponse<String> ownLink = get("/v2/ShareableLinksTable/" + own);
        assertEquals(200, ownLink.statusCode(), ownLink.body());
        assertTrue(ownLink.body().contains(own) && ownLink.body().contains("Orders"), ownLink.body());
        assertEquals(200, get("/v2/ShareableLinksTable/" + allowed).statusCode());
        assertEquals(403, get("/v2/ShareableLinksTable/" + other).statusCode());
        // A random UUID was never inserted, so the answer is 404 rather than 403.
        assertEquals(404, get("/v2/ShareableLinksTable/" + UUID.randomUUID()).statusCode());
    }

    /** The tenant's opt-in records; absent, disabled and other tenants' features are false. */
    @Test
    void optInFlags() throws Exception {
        // A is enabled for the own tenant and B disabled for it. C is enabled only for otherco,
        // and D has no row, so only A comes back true.
        optIn(tenant, "A", true);
        optIn(tenant, "B", false);
        optIn("otherco", "C", true);
        HttpResponse<String> res = get("/v1/internal/optin/?features=A,B,C,D");
        assertEquals(200, res.statusCode(), res.body());
        assertEquals(Document.parse("{\"A\": true, \"B\": false, \"C\": false, \"D\": false}"),
            Document.parse(res.body()));
    }

    /** Authorize-URL info, code exchange and link, clearing, the callback bounce and the client-driven flow. */
    @Test
    void externalAccounts() throws Exception {
        HttpResponse<String> info = get("/ExternalAccounts/Example");
        assertEquals(200, info.statusCode(), info.body());
        // The authorize URL's state parameter ends with the URL-encoded bearer token, which the
        // callback below sends back.
        String url = Document.parse(info.body()).getString("Url");
        assertTrue(url.startsWith("https://oauth.example.com/authorize?response_type=code&client_id=nextworld-example")
            && url.endsWith("&state=" + URLEncoder.encode(token, StandardCharsets.UTF_8)), url);
        assertEquals(404, get("/ExternalAccounts/Nope").statusCode());

        // Code c1 links the account and stores a RefreshToken under the admin's
        // ExternalAccounts.Example.
        HttpResponse<String> linked = send("POST", "/oauth", "{\"code\": \"c1\", \"service\": \"Example\"}");
        assertTrue(linked.statusCode() == 200 && linked.body().contains("account is linked"), linked.body());
        String refresh = exampleLink().getString("RefreshToken");
        // A refused code leaves the earlier link untouched, as the unchanged refresh token shows.
        HttpResponse<String> refused = send("POST", "/oauth", "{\"code\": \"bad1\", \"service\": \"Example\"}");
        assertTrue(refused.body().contains("could not be linked"), refused.body());
        assertEquals(refresh, exampleLink().getString("RefreshToken"));

        // DELETE answers 204 and removes the Example entry, so exampleLink returns null.
        assertEquals(204, send("DELETE", "/ExternalAccounts/Example", null).statusCode());
        assertEquals(null, exampleLink());

        // The callback GETs carry no Authorization header, so only the state parameter identifies
        // the user. A nonsense state gives 401, and a state holding the token links again with a
        // new refresh token.
        String callback = "/oauth/callback/Example?code=c2&state=";
        assertEquals(401, ServerProcess.get(port, callback + "nonsense").statusCode());
        HttpResponse<String> bounced = ServerProcess.get(port,
            callback + URLEncoder.encode(token, StandardCharsets.UTF_8));
        assertTrue(bounced.statusCode() == 200 && bounced.body().contains("account is linked"), bounced.body());
        assertNotEquals(refresh, exampleLink().getString("RefreshToken"));

        // In the client-driven flow, the service nwId, code and redirect_uri come in the body.
        // Success is reported as {"status": "success"}, a bad code as status error with a
        // displayString containing "refused", and an empty body as 400.
        assertEquals(Document.parse("{\"status\": \"success\"}"), Document.parse(send("PUT", "/oauth/callback",
            "{\"nwId\": \"" + EXAMPLE_SERVICE_ID + "\", \"code\": \"c3\", \"redirect_uri\": \"http://x/cb\"}").body()));
        Document error = Document.parse(send("PUT", "/oauth/callback",
            "{\"nwId\": \"" + EXAMPLE_SERVICE_ID + "\", \"code\": \"bad\", \"redirect_uri\": \"http://x/cb\"}").body());
        assertTrue("error".equals(error.get("status")) && error.getString("displayString").contains("refused"),
            error.toJson());
        assertEquals(400, send("PUT", "/oauth/callback", "").statusCode());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, null);
    }

    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return ServerProcess.send(port, method, path, body, "Authorization", "Bearer " + token,
            "Content-Type", "application/json");
    }

    /**
     * Inserts a ShareableLinksTable row for the given tenant and returns its random nwId, which is
     * the id used in the link path.
     */
    private static String link(String linkTenant) throws Exception {
        String id = UUID.randomUUID().toString();
        sql("INSERT INTO nw_cloudauth.records (table_name, nw_id, doc) VALUES ('ShareableLinksTable', ?, ?::jsonb)", id,
            new Document("nwId", id).append("nwTenantStripe", linkTenant).append("LinkTable", "Orders").toJson());
        return id;
    }

    /**
     * Each call adds a new row under a random nwId, so repeated features never collide on the key.
     */
    private static void optIn(String optTenant, String feature, boolean enabled) throws Exception {
        String id = UUID.randomUUID().toString();
        sql("INSERT INTO nw_tenant.records (table_name, nw_id, doc) VALUES ('OptInFeatures', ?, ?::jsonb)", id,
            new Document("nwId", id).append("nwTenantStripe", optTenant).append("Feature", feature)
                .append("Enabled", enabled).toJson());
    }

    /**
     * Returns null when the admin has no ExternalAccounts document or no Example entry in it.
     */
    private static Document exampleLink() throws Exception {
        Document accounts = admin().get("ExternalAccounts", new Document());
        return accounts.get("Example", Document.class);
    }

    private static Document admin() throws Exception {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(
            "SELECT doc::text FROM nw_cloudauth.records WHERE table_name = 'Users' AND doc->>'UserName' = ?")) {
            // The admin's Users row is found by UserName; the assertion fails if it is missing.
            ps.setString(1, ServerProcess.ADMIN_USER);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            return Document.parse(rs.getString(1));
        }
    }

    /**
     * Binds every parameter as a string, hence the ?::jsonb casts in callers. Asserts that at
     * least one row changed, so an UPDATE matching nothing fails the test.
     */
    private static void sql(String statement, String... binds) throws Exception {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(statement)) {
            for (int i = 0; i < binds.length; i++) {
                ps.setString(i + 1, binds[i]);
            }
            assertNotEquals(0, ps.executeUpdate(), statement);
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER, ServerProcess.DB_PWD);
    }
}
