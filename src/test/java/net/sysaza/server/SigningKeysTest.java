/*
 * Starts two servers on one fresh database, logs the administrator in on the SEC server and checks
 * that access token on the API server. After both have stopped, it starts a third process and
 * checks the same access token and the refresh token there.
 */
package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * [KEYS]: the token signing keys live in the system database, so a token of the SEC server verifies on an API server
 * of the same database, and after a restart.
 */
class SigningKeysTest {
    private static final String DB = "nwtest_keys";

    @Test
    void tokensVerifyOnEveryServerAndAfterARestart() throws Exception {
        ServerProcess.recreateDatabase(DB);
        String access;
        String refresh;
        // Both processes share the database, but each listens on its own free port; the
        // reset-password mail is read from the sec process's mail folder, so the log-in is sent to
        // sec.
        try (ServerProcess sec = ServerProcess.startServer(ServerProcess.dbUrl(DB), "SEC", "NOTIFY");
             ServerProcess api = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API")) {
            HttpResponse<String> login = ServerProcess.send(sec.port(), "POST", "/v2/Authenticate/Tokens", "{}",
                "Content-Type", "application/json",
                "Authorization", ServerProcess.basic("admin", ServerProcess.resetPassword(sec, "admin")));
            assertEquals(200, login.statusCode(), login::body);
            access = Document.parse(login.body()).getString("access_token");
            refresh = Document.parse(login.body()).getString("refresh_token");
            assertEquals(200, tableSchemas(api, access).statusCode(), api::log);
        }
        // The try block closes the first two processes before this one starts, so nothing they
        // held in memory is available to it.
        try (ServerProcess again = ServerProcess.startServer(ServerProcess.dbUrl(DB), "API", "SEC")) {
            assertEquals(200, tableSchemas(again, access).statusCode(), again::log);
            // The refresh token is sent as a Bearer credential to the same Tokens endpoint used
            // for the log-in.
            HttpResponse<String> refreshed = ServerProcess.send(again.port(), "POST", "/v2/Authenticate/Tokens",
                "{}", "Content-Type", "application/json", "Authorization", "Bearer " + refresh);
            assertEquals(200, refreshed.statusCode(), refreshed::body);
        }
    }

    private static HttpResponse<String> tableSchemas(ServerProcess server, String token) throws Exception {
        return ServerProcess.send(server.port(), "GET", "/v2/data/TableSchemas", null, "Authorization", "Bearer " + token);
    }
}
