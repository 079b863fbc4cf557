/*
 * Tokens are issued in-process from a claims document, then checked through the shared access
 * handler, and contexts are built from the checked handlers, while the password, TOTP, tenant and
 * permission helpers are called directly. A fresh PostgreSQL database is created once before all
 * tests and set in the static configuration, so every test shares it. The helper issue builds and
 * signs a token pair, check runs hasAccess with three flags, and code turns an expected
 * NwException into its first error code.
 */
package net.sysaza.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwPermRole;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.server.endpoints.NwRestEndpointBase;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The rules under the log-in flows, in-process: token kinds and expiry, password hashing, the TOTP window, the
 * allowed-tenant check, and the permission checks against security groups (on a scratch database, which also holds
 * the signing keys).
 */
class AuthenticationRulesTest {

    /** Calls the endpoints' Bearer check. */
    private static final class Probe extends NwRestEndpointBase {
        /**
         * Subclassing the endpoint base gives the tests its tokencheck, called here with the
         * header and null as the second argument.
         */
        void check(String header) throws NwException {
            tokencheck(header, null);
        }
    }

    /** A scratch database: it holds the token signing keys and the security groups. */
    @BeforeAll
    static void database() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/nwtest", "nw", "nw");
             Statement st = conn.createStatement()) {
            // FORCE drops the database even while sessions still hold it, so each run starts from
            // an empty database.
            st.execute("DROP DATABASE IF EXISTS nwpermtest WITH (FORCE)");
            st.execute("CREATE DATABASE nwpermtest");
        }
        ConfigProperties.setDb("jdbc:postgresql://localhost:5432/nwpermtest");
        ConfigProperties.setGUser("nw");
        ConfigProperties.setGPwd("nw");
        NwDbConnection.setConnectionPool(2, 1);
    }

    @Test
    void tokenKindsAndExpiry() throws Exception {
        JwtTokenHandler jwt = issue(3600, false);
        // All three flags false is the plain access check; the handler it returns carries the
        // claims the context builder reads.
        JwtTokenHandler access = check("Bearer " + jwt.getToken(), false, false, false);
        try (NwContext ctx = new NwUserContextBuilder(access).build()) {
            // The claims map one to one: sub, uid, ten, zone and lc become user, user id, tenant,
            // zone and lifecycle, and the tag de-DE becomes Locale.GERMANY.
            assertEquals(List.of("ann", "u-1", "acme", "AcmeDev", "dev", Locale.GERMANY), List.of(ctx.getUser(),
                ctx.getUserId(), ctx.getTenant(), ctx.getZone(), ctx.getLifecycle(), ctx.getLocale()));
        }
        new Probe().check("Bearer " + jwt.getToken());
        // hasAccess also takes a header without the Bearer prefix.
        check(jwt.getToken(), false, false, false);
        check("Bearer " + jwt.getRefreshToken(), true, false, false);
        // A refresh token where an access token is wanted gives AUTH-00025, the same code as the
        // expired token below, while an access token offered for refresh gives AUTH-00024.
        assertEquals("AUTH-00025", code(() -> check("Bearer " + jwt.getRefreshToken(), false, false, false)));
        assertEquals("AUTH-00024", code(() -> check("Bearer " + jwt.getToken(), true, false, false)));
        // The endpoint check refuses a reporting token with AUTH-00000.
        assertEquals("AUTH-00000", code(() -> new Probe().check("Bearer " + jwt.createReportingToken())));
        // A negative lifetime makes the token expired as soon as it is issued.
        assertEquals("AUTH-00025", code(() -> check("Bearer " + issue(-5, false).getToken(), false, false, false)));

        // A limited token gets no refresh token and passes only when limited tokens are allowed;
        // if a password change is also required it fails with AUTH-00015.
        JwtTokenHandler limited = issue(3600, true);
        assertNull(limited.getRefreshToken());
        assertEquals("AUTH-00025", code(() -> check("Bearer " + limited.getToken(), false, false, false)));
        assertTrue(check("Bearer " + limited.getToken(), false, true, false).getType());
        assertEquals("AUTH-00015", code(() -> check("Bearer " + limited.getToken(), false, true, true)));
    }

    @Test
    void keyRotationKeepsTheRetiredKeyForOnePeriod() throws Exception {
        JwtTokenHandler.setSecServer();
        // With a period of -1 the assertions expect a token signed beforehand to pass after two
        // queuedUpKey calls and to fail after a third.
        ConfigProperties.setProperties(Map.of("JwtKeyRotationMinutes", -1));
        try {
            String before = "Bearer " + issue(3600, false).getToken();
            JwtTokenHandler.queuedUpKey();
            JwtTokenHandler.queuedUpKey();
            check(before, false, false, false);
            JwtTokenHandler.queuedUpKey();
            assertEquals("AUTH-00025", code(() -> check(before, false, false, false)));
            // the queued key, made a period before its rotation, is current for a full period from then on
            ConfigProperties.setProperties(Map.of("JwtKeyRotationMinutes", 60));
            String current = "Bearer " + issue(3600, false).getToken();
            try (Connection conn = DriverManager.getConnection(ConfigProperties.getDb(), "nw", "nw");
                 Statement st = conn.createStatement()) {
                // Backdates every signing key by two hours, past the 60-minute period set above,
                // so the next two queuedUpKey calls see keys older than a period while the token
                // just signed must still pass.
                st.execute("UPDATE " + BdmType.CLOUDAUTH.getSchema() + ".signing_keys"
                    + " SET created = created - interval '2 hours'");
            }
            JwtTokenHandler.queuedUpKey();
            JwtTokenHandler.queuedUpKey();
            check(current, false, false, false);
        } finally {
            // In finally so the static rotation setting does not outlive this test when an
            // assertion fails.
            ConfigProperties.setProperties(Map.of());
        }
    }

    @Test
    void passwordHashRoundTrip() throws Exception {
        // The same password hashes differently each time yet both verify, so hashes cannot be
        // compared for equality; a null hash gives false rather than an exception.
        String hash = AuthenticationHandler.hashPassword("Secret-2024");
        assertTrue(AuthenticationHandler.checkPassword("Secret-2024", hash));
        assertFalse(AuthenticationHandler.checkPassword("Secret-2025", hash));
        assertFalse(hash.equals(AuthenticationHandler.hashPassword("Secret-2024")));
        assertFalse(AuthenticationHandler.checkPassword("Secret-2024", null));
    }

    @Test
    void totpWindow() throws Exception {
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        // The second argument is the 30-second step number: 59 / 30 is step 1 and 1111111109 / 30
        // is step 37037036 in integer division.
        assertEquals("287082", AuthenticationHandler.totp(secret, 59 / 30));
        assertEquals("081804", AuthenticationHandler.totp(secret, 1111111109L / 30));
        long now = 1_700_000_000_000L;
        // now / 30_000 is step 56666666; at now + 30_000 the step is 56666667 and a window of 1
        // still reaches it, at now + 60_000 it is 56666668 and it does not, and at now - 300_000
        // it is 56666656, ten steps earlier, which a window of 10 reaches.
        String current = AuthenticationHandler.totp(secret, now / 30_000);
        assertTrue(AuthenticationHandler.verifyTotp(secret, current, now + 30_000, 1));
        assertFalse(AuthenticationHandler.verifyTotp(secret, current, now + 60_000, 1));
        assertTrue(AuthenticationHandler.verifyTotp(secret, current, now - 300_000, 10));
    }

    @Test
    void tenantAllowed() throws Exception {
        List<Document> allowed = List.of(new Document("TenantID", "acme"));
        // A tenant passes only when some entry's TenantID equals it; a null list allows none.
        assertTrue(JwtTokenHandler.isTenantAllowed(allowed, "acme"));
        assertFalse(JwtTokenHandler.isTenantAllowed(allowed, "beta"));
        assertFalse(JwtTokenHandler.isTenantAllowed(null, "acme"));
    }

    @Test
    void securityGroupPermissions() throws Exception {
        try (NwContext clerk = new NwUserContextBuilder(issue(60, false, "Clerk")).build();
             NwContext admin = new NwUserContextBuilder(issue(60, false, "Administrator")).build()) {
            // The clerk context writes a Sales group whose Clerk role grants Read and Export;
            // every permission check below depends on this row.
            new NwDbInsertStatement(clerk, Map.entry("SecurityGroups", BdmType.TENANT), new Document("SecurityGroup",
                "Sales").append("Roles", List.of(new Document("Role", "Clerk").append("Permissions",
                List.of("Read", "Export"))))).execute(clerk.getDbConnection());
            NwPermRole perm = clerk.getPermRole();
            assertTrue(perm.authorizeExport(clerk, "Orders", "Sales"));
            // Under that grant attachment action 3 passes and 4 does not.
            assertTrue(perm.authorizeAttachmentAction(clerk, "Orders", "Sales", 3));
            assertFalse(perm.authorizeAttachmentAction(clerk, "Orders", "Sales", 4));
            // Logic-block execution returns null when refused and the block name when allowed;
            // Clerk gets neither it nor anything in Purchasing, while Administrator passes
            // generation and execution without a group row of its own.
            assertNull(perm.authorizeLogicBlockExecution("Lb", "Sales"));
            assertFalse(perm.authorizeExport(clerk, "Orders", "Purchasing"));
            assertFalse(perm.authorizeGeneration());
            assertTrue(admin.getPermRole().authorizeGeneration());
            assertEquals("Lb", admin.getPermRole().authorizeLogicBlockExecution("Lb", "Sales"));
        }
    }

    private static JwtTokenHandler issue(long lifetime, boolean limited) throws NwException {
        return issue(lifetime, limited, "Clerk");
    }

    private static JwtTokenHandler issue(long lifetime, boolean limited, String roles) throws NwException {
        JwtTokenHandler jwt = JwtTokenHandler.fromClaims(new Document("sub", "ann").append("uid", "u-1")
            .append("ten", "acme").append("zone", "AcmeDev").append("lc", "dev").append("lang", "de-DE")
            .append("roles", roles).append("life", lifetime));
        // Set before issueTokens, so the limited kind is fixed when the tokens are made.
        jwt.setType(limited);
        jwt.issueTokens();
        return jwt;
    }

    private static JwtTokenHandler check(String header, boolean refresh, boolean allowLimited, boolean pwdChange)
        throws NwException {
        // The two nulls and JwtVersion.SEC_TBD are the same for every check here; only the three
        // flags vary.
        return AccessHandler.instance.hasAccess(header, refresh, allowLimited, null, pwdChange, null,
            JwtVersion.SEC_TBD);
    }

    private static String code(Executable call) {
        // assertThrows fails the test when no NwException comes; the code is read from the first
        // message rendered in Locale.US.
        return assertThrows(NwException.class, call).getMessageList(Locale.US).get(0).toEndpointContractDocument()
            .getString("ErrorCode");
    }
}
