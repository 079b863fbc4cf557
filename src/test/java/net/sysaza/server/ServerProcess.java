package net.sysaza.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;

/**
 * Test helper: runs the server the way a user does ({@code java -cp ... net.sysaza.server.Startup ARGS}) against the
 * local PostgreSQL, keeps its log output, and calls it over HTTP.
 */
final class ServerProcess implements AutoCloseable {
    static final String DB_USER = "nw";
    static final String DB_PWD = "nw";
    /** The seeded administrator (role Administrator, EmailAddress admin@localhost), its tenant and zone. */
    static final String ADMIN_USER = "admin";
    static final String TENANT = "acme";
    static final String ZONE = "AcmeDev";

    /** HTTP/1.1 only: the JDK client's h2c upgrade attempt on requests with a body stalls Grizzly. */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final Process process;
    private final List<String> lines = new ArrayList<>();
    /** The folder the server's mail and SMS stand-ins write to (environment variable NW_MAIL_DIR). */
    final Path mailDir;

    private ServerProcess(List<String> args) throws IOException {
        this(args, Map.of());
    }

    private ServerProcess(List<String> args, Map<String, String> env) throws IOException {
        // The child runs on the same Java and class path as the tests, so it starts the classes
        // just built.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), Startup.class.getName()));
        command.addAll(args);
        mailDir = Files.createTempDirectory("nw-mail");
        // Standard error joins standard output, so one reader thread keeps the whole log.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("NW_MAIL_DIR", mailDir.toString());
        // This is put after NW_MAIL_DIR, so a caller's environment can replace it.
        builder.environment().putAll(env);
        process = builder.start();
        // The output must be drained: once the pipe buffer fills, the server would block on its
        // next write.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // The list is also read from the test thread through log(), so every access
                    // holds its lock.
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon thread does not keep the test JVM alive when a server is left running.
        reader.setDaemon(true);
        reader.start();
    }

    static ServerProcess start(String... args) throws IOException {
        return new ServerProcess(List.of(args));
    }

    /** Starts the server on a fresh port with the database and roles given, and waits until it is up. */
    static ServerProcess startServer(String dbUrl, String... roles) throws Exception {
        return startServer(Map.of(), dbUrl, roles);
    }

    /** As {@link #startServer(String, String...)}, with more environment variables; AWS_REGION runs it as on AWS. */
    static ServerProcess startServer(Map<String, String> env, String dbUrl, String... roles) throws Exception {
        // NWEC2 is true exactly when the environment passes AWS_REGION.
        List<String> args = new ArrayList<>(List.of("NWEC2=" + env.containsKey("AWS_REGION"), "NW_AUTH_USER=" + DB_USER,
            "NW_AUTH_PWD=" + DB_PWD, "NW_SYS_DB=" + dbUrl, "NW_PORT=" + freePort()));
        args.addAll(List.of(roles));
        ServerProcess server = new ServerProcess(args, env);
        server.waitFor("Startup complete", Duration.ofSeconds(90));
        return server;
    }

    /** A Bearer access token of the seeded administrator "admin" of tenant "acme" (see {@link #userToken}). */
    static String adminToken(ServerProcess server) throws Exception {
        return userToken(server, ADMIN_USER);
    }

    /**
     * A Bearer access token of the user (who needs an EmailAddress), through the program's own flows: a forgotten-
     * password request mails a new password to the mail stand-in's folder; the log-in with it returns the token.
     */
    static String userToken(ServerProcess server, String user) throws Exception {
        HttpResponse<String> login = send(server.port(), "POST", "/v2/Authenticate/Tokens", "{}",
            "Content-Type", "application/json", "Authorization", basic(user, resetPassword(server, user)));
        assertEquals(200, login.statusCode(), () -> login.body() + "\n" + server.log());
        return Document.parse(login.body()).getString("access_token");
    }

    /** Asks for a new password of the user (forgotten-password request) and returns it from the mail sent. */
    static String resetPassword(ServerProcess server, String user) throws Exception {
        HttpResponse<String> reset = send(server.port(), "PUT", "/v2/Authenticate/Tokens/Password",
            new Document("username", user).toJson(), "Content-Type", "application/json");
        assertEquals(200, reset.statusCode(), () -> reset.body() + "\n" + server.log());
        String marker = "Your new password is: ";
        // The user name in the text picks this user's mail when the folder holds several.
        String mail = server.newestMessage("mail", "\n\n" + user + ", a request has been made");
        // Everything after the marker, trimmed, is taken as the password, so the mail must end
        // with it.
        return mail.substring(mail.indexOf(marker) + marker.length()).trim();
    }

    /** The Basic authorization header of the user and password. */
    static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The text of the newest message of the kind ("mail" or "sms") that contains the text. */
    String newestMessage(String kind, String containing) throws IOException {
        try (Stream<Path> files = Files.list(mailDir)) {
            // Reverse name order is read as newest first; this holds only while the file names
            // sort by creation time.
            for (Path file : files.filter(f -> f.getFileName().toString().startsWith(kind + "-"))
                .sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                if (text.contains(containing)) {
                    return text;
                }
            }
        }
        throw new IllegalStateException("No " + kind + " containing '" + containing + "' in " + mailDir);
    }

    static String dbUrl(String database) {
        return "jdbc:postgresql://localhost:5432/" + database;
    }

    /** Drops and creates an empty database of the given name. */
    static void recreateDatabase(String database) throws SQLException {
        // This connects to the existing database nwtest, because PostgreSQL cannot drop the
        // database a session is connected to; nwtest itself cannot be recreated this way.
        try (Connection conn = DriverManager.getConnection(dbUrl("nwtest"), DB_USER, DB_PWD);
             Statement st = conn.createStatement()) {
            // FORCE ends other sessions on the database first. The name goes into the SQL as is,
            // so it must be a plain identifier.
            st.execute("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
            st.execute("CREATE DATABASE " + database);
        }
    }

    /**
     * Drops and creates the database, with the CLOUDAUTH schema (db/schema.sql) holding the server record (table
     * znwServers) that NW_SERVER_ID=(its ServerName) loads.
     */
    static void recreateDatabase(String database, Document serverRecord) throws SQLException, IOException {
        recreateDatabase(database);
        try (Connection conn = DriverManager.getConnection(dbUrl(database), DB_USER, DB_PWD);
             Statement st = conn.createStatement();
             java.io.InputStream in = ServerProcess.class.getResourceAsStream("/db/schema.sql")) {
            // Statements are split at every semicolon, so schema.sql may use one only to end a
            // statement.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                // Comment lines are dropped before the empty check, so a chunk holding only
                // comments is skipped.
                sql = sql.replaceAll("(?m)^--.*$", "").replace("{schema}", "nw_cloudauth").trim();
                if (!sql.isEmpty()) {
                    st.execute(sql);
                }
            }
            // append also changes the caller's Document; nwId "server" matches the row key. Single
            // quotes are doubled so the JSON fits in an SQL string literal.
            st.execute("INSERT INTO nw_cloudauth.records VALUES ('znwServers', 'server', '"
                + serverRecord.append("nwId", "server").toJson().replace("'", "''") + "'::jsonb)");
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed again so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> get(int port, String path) throws IOException, InterruptedException {
        return CLIENT.send(
            HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).timeout(Duration.ofSeconds(30)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /** Sends a request; headers come as name, value pairs; a null body sends none. */
    static HttpResponse<String> send(int port, String method, String path, String body, String... headers)
        throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
            .timeout(Duration.ofSeconds(60))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    String log() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Waits until the log holds the text; fails when the process ends first or the time runs out. */
    void waitFor(String text, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (!log().contains(text)) {
            // Checking the process makes a failed start fail at once rather than after the whole
            // timeout; the log is read again because the reader may add the last lines after the
            // process ended.
            if (!process.isAlive() && !log().contains(text)) {
                fail("Server ended before '" + text + "':\n" + log());
            }
            if (System.nanoTime() > end) {
                fail("No '" + text + "' in time:\n" + log());
            }
            Thread.sleep(100);
        }
    }

    /** The port from the start log ("Network Port: N"). */
    int port() {
        for (String line : log().split("\n")) {
            int at = line.indexOf("Network Port:");
            if (at >= 0) {
                // The first line with the label wins.
                return Integer.parseInt(line.substring(at + "Network Port:".length()).trim());
            }
        }
        throw new IllegalStateException("No port in the log:\n" + log());
    }

    int waitForExit(Duration timeout) throws InterruptedException {
        if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
            fail("Server did not end:\n" + log());
        }
        return process.exitValue();
    }

    boolean isAlive() {
        return process.isAlive();
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks the server to end; after 30 seconds it is killed.
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
