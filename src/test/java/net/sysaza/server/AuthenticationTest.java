/*
 * Runs log-in and token flows over HTTP against one server process started with the API and SEC
 * services on a fresh database and closed after all tests. Setup writes a tenant that requires MFA
 * and three users straight into nw_cloudauth.records; tests then share server and database, so
 * each resets the password it uses through ServerProcess.resetPassword rather than rely on earlier
 * tests. Every request goes through call, which asserts the expected status and returns the
 * response; json and errorCode read its body, and sql, userDoc and connect reach the database
 * directly.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.Inflater;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Log-in and tokens through the running server (roles API and SEC), with the rules they rest on: lockout count,
 * tenant allowed / not allowed, system-message date and zone filters. Users: the seeded "admin" (tenant acme),
 * and, added here, "lock" and "carl" (acme) and "mia" (tenant beta, which requires MFA).
 */
class AuthenticationTest {
    private static final String DB = "nwauthtest";
    /**
     * A fixed id, so later tests can update and fetch this user by nw_id.
     */
    private static final String MIA_ID = "7f1e2d3c-0000-4000-8000-00000000a1a1";
    private static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        ServerProcess.recreateDatabase(DB);
        // The server is handed the new database's URL, so the database must be recreated first.
        server = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC");
        // Columns are positional: table name, nw_id, then the JSON document; the tenant has one
        // zone and MfaRequired set.
        sql("INSERT INTO nw_cloudauth.records VALUES ('znwTenants', 'beta', '" + new Document("TenantID", "beta")
            .append("TenantName", "Beta").append("DefaultLanguageTag", "en-US").append("DefaultZone", "AcmeDev")
            .append("Zones", List.of(new Document("Zone", "AcmeDev"))).append("MfaRequired", true).toJson() + "')");
        // Each user is active, in the Clerk role, with a mail address the server's mail can be
        // matched on.
        user("lock", "acme", "u-lock");
        user("carl", "acme", "u-carl");
        user("mia", "beta", MIA_ID);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void logInGivesTokens() throws Exception {
        // resetPassword returns the new password, so the test does not depend on what another test
        // set.
        String pwd = ServerProcess.resetPassword(server, "admin");
        // The v2 endpoint returns the token pair; the body chooses zone and lifecycle.
        Document v2 = json(logIn("admin", pwd, "{\"Zone\":\"AcmeDev\",\"Lifecycle\":\"dev\"}", 200));
        assertNotNull(v2.getString("access_token"));
        assertNotNull(v2.getString("refresh_token"));
        // The Global/API path with the same Basic credentials returns a profile instead: roles,
        // zone, lifecycle, tenant name and stripe, user id and valid zones.
        Document v0 = json(call("POST", "/Global/API/Authenticate/Tokens", "{}", ServerProcess.basic("admin", pwd),
            200));
        assertEquals(List.of("Administrator"), v0.get("Roles"));
        assertEquals("AcmeDev", v0.getString("Zone"));
        assertEquals("dev", v0.getString("Lifecycle"));
        assertEquals("Acme", v0.getString("Tenant"));
        assertEquals("acme", v0.getString("TenantStripe"));
        assertEquals("3c9a7e15-8d2b-4f6a-b0c4-92e5d1a8f733", v0.getString("nwId"));
        assertEquals(1, v0.getList("ValidZones", Document.class).size());
        // A wrong password gives 401 with a Basic realm challenge and AUTH-00011; a zone outside
        // the user's zones gives AUTH-00020 even with the right password.
        HttpResponse<String> wrong = logIn("admin", "wrong", "{}", 401);
        assertTrue(wrong.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic realm"));
        assertEquals("AUTH-00011", errorCode(wrong));
        assertEquals("AUTH-00020", errorCode(logIn("admin", pwd, "{\"Zone\":\"Elsewhere\"}", 401)));
    }

    @Test
    void lockoutAfterAllowedFailures() throws Exception {
        String pwd = ServerProcess.resetPassword(server, "lock");
        // Five failures keep AUTH-00011 and the right password then gets AUTH-00022; a separate
        // user keeps the lockout away from admin, whom other tests log in as.
        for (int i = 0; i < 5; i++) {
            assertEquals("AUTH-00011", errorCode(logIn("lock", "wrong", "{}", 401)));
        }
        assertEquals("AUTH-00022", errorCode(logIn("lock", pwd, "{}", 401)));
    }

    @Test
    void refresh() throws Exception {
        Document tokens = json(logIn("admin", ServerProcess.resetPassword(server, "admin"), "{}", 200));
        // The refresh token as Bearer on the same v2 endpoint yields a new pair whose access token
        // works; an access token on the Global tokens path gets AUTH-00024.
        Document renewed = json(call("POST", "/v2/Authenticate/Tokens", "{}",
            "Bearer " + tokens.getString("refresh_token"), 200));
        call("GET", "/v2/Authenticate/UserZones", null, "Bearer " + renewed.getString("access_token"), 200);
        assertNotNull(renewed.getString("refresh_token"));
        assertEquals("AUTH-00024", errorCode(call("POST", "/Global/API/Authenticate/Tokens", "{}",
            "Bearer " + tokens.getString("access_token"), 401)));
    }

    @Test
    void bearerCheck() throws Exception {
        Document tokens = json(logIn("admin", ServerProcess.resetPassword(server, "admin"), "{}", 200));
        String access = tokens.getString("access_token");
        call("GET", "/v2/Authenticate/UserZones", null, "Bearer " + access, 200);
        // Without Authorization the answer is 401 with a WWW-Authenticate header.
        HttpResponse<String> none = call("GET", "/v2/Authenticate/UserZones", null, null, 401);
        assertTrue(none.headers().firstValue("WWW-Authenticate").isPresent());
        // Keeps everything up to the last dot and swaps in another signature, which fails with
        // AUTH-00025.
        String forged = access.substring(0, access.lastIndexOf('.') + 1) + "c2lnbmF0dXJl";
        assertEquals("AUTH-00025", errorCode(call("GET", "/v2/Authenticate/UserZones", null, "Bearer " + forged, 401)));
        // A refresh token is refused where an access token is wanted.
        call("GET", "/v2/Authenticate/UserZones", null, "Bearer " + tokens.getString("refresh_token"), 401);
    }

    @Test
    void password() throws Exception {
        String first = ServerProcess.resetPassword(server, "carl");
        String bearer = "Bearer " + json(logIn("carl", first, "{}", 200)).getString("access_token");
        String path = "/v2/Authenticate/Tokens/Password";
        // Changing the password with a Device returns a new refresh token and mails the user;
        // newestMessage reads the server's newest mail to that recipient.
        Document changed = json(call("PUT", path, "{\"Password\":\"Secret-2024\",\"Device\":\"d\"}", bearer, 200));
        assertNotNull(changed.getString("refresh_token"));
        assertTrue(server.newestMessage("mail", "To: carl@localhost").contains("Password Change"));
        // The old password now fails and the changed one works.
        logIn("carl", first, "{}", 401);
        logIn("carl", "Secret-2024", "{}", 200);
        // After a mailed reset both the changed and the mailed password log in until the mailed
        // one is used; from then the changed one fails, and the pending hash is gone by the end.
        String mailed = ServerProcess.resetPassword(server, "carl");
        logIn("carl", "Secret-2024", "{}", 200);
        logIn("carl", mailed, "{}", 200);
        logIn("carl", "Secret-2024", "{}", 401);
        // Empty Password gives ENDPT-0027 (401), an unknown field ENDPT-0028 (404), and a too
        // short password on the Global path AUTH-00026.
        assertEquals("ENDPT-0027", errorCode(call("PUT", path, "{\"Password\":\"\"}", bearer, 401)));
        assertEquals("ENDPT-0028", errorCode(call("PUT", path, "{\"Other\":1}", bearer, 404)));
        assertEquals("AUTH-00026", errorCode(call("PUT", "/Global/API/Authenticate/Tokens/Password",
            "{\"Password\":\"short\"}", bearer, 401)));
        // Removing the mail address has to come after every step that mails; then both the
        // authenticated change and the unauthenticated request by user name give ENDPT-0026.
        sql("UPDATE nw_cloudauth.records SET doc = doc - 'EmailAddress' WHERE nw_id = 'u-carl'");
        assertEquals("ENDPT-0026", errorCode(call("PUT", path, "{\"Password\":\"Secret-2025\"}", bearer, 404)));
        assertEquals("ENDPT-0026", errorCode(call("PUT", path, "{\"username\":\"carl\"}", null, 401)));
        assertNull(userDoc("u-carl").get("PendingPasswordHash"));
    }

    @Test
    void multiFactor() throws Exception {
        String pwd = ServerProcess.resetPassword(server, "mia");
        // The tenant requires MFA, so log-in yields a limited token: MultiFactorForce, a setup
        // value, no refresh token, and 401 on ordinary endpoints.
        Document limited = json(logIn("mia", pwd, "{\"Device\":\"phone-1\"}", 200));
        assertEquals(true, limited.getBoolean("MultiFactorForce"));
        assertFalse(limited.getString("MfaSetup").isEmpty());
        assertNull(limited.get("refresh_token"));
        String bearer = "Bearer " + limited.getString("access_token");
        call("GET", "/v2/Authenticate/UserZones", null, bearer, 401);
        String path = "/v2/Authenticate/Tokens/Password";
        // A mobile number with an empty code sends an SMS whose last six characters are the code.
        assertEquals(true, json(call("PUT", path, "{\"Mobile\":\"+15550100\",\"Code\":\"\"}", bearer, 200))
            .getBoolean("MultiFactorForce"));
        String sms = server.newestMessage("sms", "To: +15550100").trim();
        String code = sms.substring(sms.length() - 6);
        // A wrong code gives AUTH-00017; the right one with the device gives a full token pair.
        assertEquals("AUTH-00017", errorCode(call("PUT", path, "{\"Mobile\":\"+15550100\",\"Code\":\"000000x\"}",
            bearer, 401)));
        Document full = json(call("PUT", path, "{\"Mobile\":\"+15550100\",\"Code\":\"" + code
            + "\",\"Device\":\"phone-1\"}", bearer, 200));
        assertNotNull(full.getString("refresh_token"));
        // ResetMfa answers with an empty object and removes the stored secret, so the next log-in
        // is forced into MFA setup again.
        String access = json(logIn("mia", pwd, "{\"Device\":\"phone-1\"}", 200)).getString("access_token");
        assertEquals("{}", call("PUT", "/v2/Authenticate/Tokens/ResetMfa", "{}", "Bearer " + access, 200).body());
        assertNull(userDoc(MIA_ID).get("TwoFactorSecret"));
        assertEquals(true, json(logIn("mia", pwd, "{\"Device\":\"phone-1\"}", 200)).getBoolean("MultiFactorForce"));
    }

    @Test
    void singleSignOn() throws Exception {
        // A domain with no SSO setup answers 204; the UPDATE then merges an Sso object into the
        // tenant document with jsonb ||.
        call("GET", "/v2/Authenticate/SSO?Domain=nosso.example", null, null, 204);
        sql("UPDATE nw_cloudauth.records SET doc = doc || '" + new Document("Sso", new Document("Domain",
            "acme.example").append("IdpSsoUrl", "https://idp.acme.example/sso")
            .append("SpEntityId", "https://auth1.example/acme")
            .append("AcsUrl", "https://auth1.example/v2/Authenticate/SSO/ACS")).toJson()
            + "'::jsonb WHERE table_name = 'znwTenants' AND doc->>'TenantID' = 'acme'");
        Document sso = json(call("GET", "/v2/Authenticate/SSO?Domain=acme.example", null, null, 200));
        assertTrue(sso.getString("SSOUrl").startsWith("https://idp.acme.example/sso?SAMLRequest="));
        // The SAMLRequest is Base64 of raw DEFLATE data, hence nowrap true; the 4096-byte buffer
        // must hold the whole request.
        Inflater inflater = new Inflater(true);
        inflater.setInput(Base64.getDecoder().decode(sso.getString("SAMLRequest")));
        byte[] xml = new byte[4096];
        String request = new String(xml, 0, inflater.inflate(xml), StandardCharsets.UTF_8);
        assertTrue(request.contains("<samlp:AuthnRequest")
            && request.contains("Destination=\"https://idp.acme.example/sso\""));
        call("GET", "/Global/API/Authenticate/SSO?Domain=acme.example", null, null, 200);
        // A form-posted SAMLResponse the server refuses gives 401 with AUTH-00007 and no redirect
        // Location.
        HttpResponse<String> acs = ServerProcess.send(server.port(), "POST", "/v2/Authenticate/SSO/ACS",
            "SAMLResponse=PHNhbWxwOlJlc3BvbnNlLz4%3D", "Content-Type", "application/x-www-form-urlencoded");
        assertEquals(401, acs.statusCode());
        assertEquals("AUTH-00007", errorCode(acs));
        assertFalse(acs.headers().firstValue("Location").isPresent());
    }

    @Test
    void userZones() throws Exception {
        // The admin token sees one allowed zone and two languages; Content-Range items 0-0/1
        // covers that single zone.
        HttpResponse<String> zones = call("GET", "/v2/Authenticate/UserZones", null,
            "Bearer " + ServerProcess.adminToken(server), 200);
        Document body = json(zones);
        assertEquals(List.of("AcmeDev"), body.getList("AllowedZones", Document.class).stream()
            .map(z -> z.getString("Zone")).collect(Collectors.toList()));
        assertEquals(List.of("de-DE", "en-US"), body.getList("SupportedLanguages", Document.class).stream()
            .map(l -> l.getString("LanguageTag")).collect(Collectors.toList()));
        assertEquals("items 0-0/1", zones.headers().firstValue("Content-Range").orElse(""));
    }

    @Test
    void systemMessages() throws Exception {
        Instant now = Instant.now();
        // Only the active message whose dates span now and whose zones list the seeded zone is
        // returned; each other one differs in exactly one of activity, dates or zone.
        message("m-shown", true, now.minus(1, ChronoUnit.DAYS), now.plus(1, ChronoUnit.DAYS), "AcmeDev");
        message("m-inactive", false, now.minus(1, ChronoUnit.DAYS), now.plus(1, ChronoUnit.DAYS), "AcmeDev");
        message("m-expired", true, now.minus(2, ChronoUnit.DAYS), now.minus(1, ChronoUnit.DAYS), "AcmeDev");
        message("m-future", true, now.plus(1, ChronoUnit.DAYS), now.plus(2, ChronoUnit.DAYS), "AcmeDev");
        message("m-other-zone", true, now.minus(1, ChronoUnit.DAYS), now.plus(1, ChronoUnit.DAYS), "OtherZone");
        List<Document> messages = json(logIn("admin", ServerProcess.resetPassword(server, "admin"), "{}", 200))
            .getList("system_messages", Document.class);
        assertEquals(List.of("m-shown"),
            messages.stream().map(m -> m.getString("message")).collect(Collectors.toList()));
        // The key starts with the message id.
        assertTrue(messages.get(0).getString("key").startsWith("m-shown"));
    }

    @Test
    void tenantAllowedOrNot() throws Exception {
        String bearer = "Bearer " + ServerProcess.adminToken(server);
        String path = "/AcmeDev/API/Nextbot/SessionUser/";
        // Another tenant's user is not found (404, AUTH-00002) until that user's AllowedTenants
        // lists the admin's tenant; the admin's own record is found too.
        assertEquals("AUTH-00002", errorCode(call("GET", path + MIA_ID, null, bearer, 404)));
        sql("UPDATE nw_cloudauth.records SET doc = doc || '{\"AllowedTenants\":[{\"TenantID\":\"acme\"}]}'::jsonb"
            + " WHERE nw_id = '" + MIA_ID + "'");
        assertEquals("mia", json(call("GET", path + MIA_ID, null, bearer, 200)).getString("UserName"));
        call("GET", path + "3c9a7e15-8d2b-4f6a-b0c4-92e5d1a8f733", null, bearer, 200);
    }

    /**
     * Log-in is a POST to the v2 tokens endpoint with Basic credentials.
     */
    private static HttpResponse<String> logIn(String user, String pwd, String body, int status) throws Exception {
        return call("POST", "/v2/Authenticate/Tokens", body, ServerProcess.basic(user, pwd), status);
    }

    private static HttpResponse<String> call(String method, String path, String body, String auth, int status)
        throws Exception {
        // The JSON content type is always sent and Authorization only when auth is not null, so
        // null tests the unauthenticated path.
        HttpResponse<String> response = auth == null
            ? ServerProcess.send(server.port(), method, path, body, "Content-Type", "application/json")
            : ServerProcess.send(server.port(), method, path, body, "Content-Type", "application/json",
                "Authorization", auth);
        // The supplier builds the method, path and body message only when the status differs.
        assertEquals(status, response.statusCode(), () -> method + " " + path + ": " + response.body());
        return response;
    }

    private static Document json(HttpResponse<String> response) {
        return Document.parse(response.body());
    }

    private static String errorCode(HttpResponse<String> response) {
        // Reads the first entry of the body's ErrorMessages list.
        return json(response).getList("ErrorMessages", Document.class).get(0).getString("ErrorCode");
    }

    private static void user(String name, String tenant, String nwId) throws Exception {
        // The row key is the user's nwId, the value later statements select by.
        sql("INSERT INTO nw_cloudauth.records VALUES ('Users', '" + nwId + "', '" + new Document("nwId", nwId)
            .append("UserName", name).append("EmailAddress", name + "@localhost").append("Active", true)
            .append("nwTenantStripe", tenant).append("Roles", List.of(new Document("Role", "Clerk"))).toJson() + "')");
    }

    private static void message(String id, boolean active, Instant from, Instant through, String zone)
        throws Exception {
        // Fields other than id, activity, dates and zone are the same for every message.
        sql("INSERT INTO nw_cloudauth.records VALUES ('SystemMessages', '" + id + "', '" + new Document("nwId", id)
            .append("nwTenantStripe", "acme").append("nwNateId", "LIVE").append("nwLastModifiedDate", from.toString())
            .append("SystemMessage", id).append("SystemMessageType", "Banner").append("SystemMessageSeverity", "Info")
            .append("ActiveSystemMessage", active).append("SystemMessageEffectiveFrom", from.toString())
            .append("SystemMessageEffectiveThrough", through.toString())
            .append("SystemMessageZones", List.of(new Document("Zone", zone))).toJson() + "')");
    }

    private static Document userDoc(String nwId) throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT doc::text FROM nw_cloudauth.records WHERE nw_id = '"
                 + nwId + "'")) {
            // Fails the test when no row has that id.
            assertTrue(rs.next());
            return Document.parse(rs.getString(1));
        }
    }

    private static void sql(String statement) throws Exception {
        try (Connection conn = connect(); Statement st = conn.createStatement()) {
            // Each statement must change exactly one row, which catches a WHERE clause that
            // matches nothing.
            assertEquals(1, st.executeUpdate(statement), statement);
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(ServerProcess.dbUrl(DB), ServerProcess.DB_USER, ServerProcess.DB_PWD);
    }
}
