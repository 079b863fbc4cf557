package net.sysaza.authentication;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.LocatorAdapter;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The content of an access or refresh token (user, tenant, zone, roles, client settings), and the RSA key set that
 * signs the tokens, shared by the servers of one system database.
 */
public class JwtTokenHandler
{
    /** Which of a user's roles to return. */
    public enum RoleType
    {
        /** The roles the user may choose from. */
        Optional,
        /** The roles a log-in gets when it asks for none. */
        Default
    }

    /** A signing key: id, RSA key pair and creation time. */
    private record SigningKey(String keyId, KeyPair keyPair, Instant created)
    {
    }

    /** The key set, first the current signing key, then the queued-up next key. */
    private static final Deque<SigningKey> KEYS = new ArrayDeque<>(2);
    /** The signing key before the current one: it still verifies the tokens it signed, for one rotation period. */
    private static @Nullable SigningKey retiredKey = null;
    /**
     * The flag is volatile because it is read outside the KEYS lock, in queuedUpKey() and sign().
     */
    private static volatile boolean secServer = false;
    /**
     * This is the advisory lock id that every server uses for the key set. It must be the same
     * value on all servers that share the system database.
     */
    private static final long KEYS_LOCK = 0x6E77_4B45_5953L;
    private static final String STATE_CURRENT = "current";
    private static final String STATE_NEXT = "next";
    private static final String STATE_RETIRED = "retired";
    private static final String CLAIM_KIND = "kind";
    private static final String KIND_ACCESS = "access";
    private static final String KIND_LIMITED = "limited";
    private static final String KIND_REFRESH = "refresh";
    private static final String KIND_REPORTING = "reporting";

    private String token;
    private String refreshToken;
    private String user;
    private String idUser;
    private String tenant;
    private String zone;
    private String lifecycle;
    private String apiZone;
    private String userRole;
    private boolean allowRoleSelection;
    private String nameSpace;
    private String tenantDomain;
    private String nwServer;
    private String clientPath;
    private String clientURL;
    private String notifyServer;
    private String reportingServer;
    private long expiration;
    private int refreshCounter;
    private String tenantDesc;
    private String defaultTheme;
    private List<Document> validZones;
    private String tokenCreated;
    private String timeZone;
    private String languageTag;
    private String primaryOrgUnit;
    private String dirNwId;
    private Document userSettings;
    private Document linkObject;
    private boolean debugUser;
    private boolean forceZonePicker;
    private boolean zoneChange;
    private boolean roleChange;
    private boolean lifeChange;
    private boolean enableSearch;
    private boolean enableAccounts;
    private boolean linkSpecific;
    private boolean type;
    private boolean pwdChange;
    private boolean reportingToken;
    private boolean forceLogging;
    private String device;
    private @Nullable Document clientSwitchesRecord;
    private String kind;

    JwtTokenHandler() {
    }

    /** Marks this server as the one that signs tokens (and rotates the signing keys). */
    public static void setSecServer() {
        secServer = true;
    }

    /**
     * The public keys that verify the tokens, by key id: the current signing key, the queued-up next one and the
     * retired one, as the system database holds them.
     *
     * @param refresh reload the key set from the system database (it is loaded on first use either way).
     * @return the public keys by key id.
     */
    public static Map<String, PublicKey> getPublicKeys(boolean refresh) throws NwException {
        // The lock on KEYS also guards retiredKey. Both are only replaced inside syncKeys, which
        // always runs under this lock.
        synchronized (KEYS) {
            if (refresh || KEYS.isEmpty()) {
                syncKeys(false);
            }
            Map<String, PublicKey> keys = new LinkedHashMap<>();
            KEYS.forEach(k -> keys.put(k.keyId(), k.keyPair().getPublic()));
            if (retiredKey != null) {
                keys.put(retiredKey.keyId(), retiredKey.keyPair().getPublic());
            }
            // The returned map is a snapshot. A later sync does not change a map already handed
            // out.
            return Collections.unmodifiableMap(keys);
        }
    }

    /**
     * Key rotation, run every minute on the signing server: queues up the next key when none is queued; once the
     * current key has been current for longer than the rotation period (property JwtKeyRotationMinutes, default one
     * day), the queued key becomes the current one (its created time then says since when), the old current one is
     * retired (it verifies until the next rotation) and a new next key is queued. The key set is written to the
     * system database, where every server reads it.
     */
    public static void queuedUpKey() throws NwException {
        // Servers that do not sign never rotate. They only read the key set.
        if (!secServer) {
            return;
        }
        synchronized (KEYS) {
            syncKeys(true);
        }
    }

    /**
     * Reads the key set from the system database (table signing_keys of the CLOUDAUTH schema) into this server's
     * memory, under a database lock: a missing current key is created first and, with rotate, the rotation of
     * {@link #queuedUpKey()} is applied; a changed key set is written back.
     */
    private static void syncKeys(boolean rotate) throws NwException {
        String table = BdmType.CLOUDAUTH.getSchema() + ".signing_keys";
        try (Connection conn = NwDbJDBCConnection.getPooledConnection(); Statement st = conn.createStatement()) {
            // The advisory lock is transaction-scoped and is held until the commit below. Every
            // server takes the same lock before it reads, creates or rewrites the key set, so two
            // servers that find the table empty cannot both create a current key.
            st.execute("SELECT pg_advisory_xact_lock(" + KEYS_LOCK + ")");
            Map<String, SigningKey> byState = new LinkedHashMap<>();
            try (ResultSet rs = st.executeQuery("SELECT key_id, state, created, public_key, private_key FROM " + table)) {
                KeyFactory rsa = KeyFactory.getInstance("RSA");
                while (rs.next()) {
                    // The map is keyed by state, so a second row with the same state replaces the
                    // first one read.
                    byState.put(rs.getString(2), new SigningKey(rs.getString(1), new KeyPair(
                        rsa.generatePublic(new X509EncodedKeySpec(rs.getBytes(4))),
                        rsa.generatePrivate(new PKCS8EncodedKeySpec(rs.getBytes(5)))), rs.getTimestamp(3).toInstant()));
                }
            }
            // This count of stored rows shows later whether a key was added in memory and the
            // table needs rewriting.
            int read = byState.size();
            // Any server, including one that does not sign, creates the current key when the table
            // has none. Because the size then differs from read, that key is written back.
            byState.computeIfAbsent(STATE_CURRENT, s -> newKey());
            Duration period = Duration.ofMinutes(ConfigProperties.getProperty(Integer.class, "JwtKeyRotationMinutes", 1440));
            // Rotation needs a queued next key. A newly created current key therefore only gets a
            // next key queued on its first run, and it rotates on a later run. For example, with
            // the default of 1440 minutes and a current key made at 10:00, the first run after
            // 10:00 the next day rotates it.
            boolean due = rotate && byState.containsKey(STATE_NEXT)
                && byState.get(STATE_CURRENT).created().plus(period).isBefore(Instant.now());
            if (due) {
                // Any earlier retired key is overwritten here, so only one retired key is ever
                // kept.
                byState.put(STATE_RETIRED, byState.get(STATE_CURRENT));
                SigningKey next = byState.remove(STATE_NEXT);
                // The created time is reset to now, so the rotation period counts from when the
                // key became current, not from when it was queued.
                byState.put(STATE_CURRENT, new SigningKey(next.keyId(), next.keyPair(), Instant.now()));
                NwServerLogger.info(() -> "Token signing key rotated to " + byState.get(STATE_CURRENT).keyId());
            }
            if (rotate) {
                // A new next key is queued straight after a rotation. Every server then loads its
                // public key, for verifying, a whole period before it starts signing.
                byState.computeIfAbsent(STATE_NEXT, s -> newKey());
            }
            // The table is only written when something changed: a rotation happened, or a current
            // or next key was created. The delete and the inserts run in one transaction under the
            // lock, so other servers never read a half-written set.
            if (due || byState.size() != read) {
                st.execute("DELETE FROM " + table);
                try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table
                    + " (key_id, state, created, public_key, private_key) VALUES (?, ?, ?, ?, ?)")) {
                    for (Map.Entry<String, SigningKey> key : byState.entrySet()) {
                        ps.setString(1, key.getValue().keyId());
                        ps.setString(2, key.getKey());
                        ps.setTimestamp(3, Timestamp.from(key.getValue().created()));
                        ps.setBytes(4, key.getValue().keyPair().getPublic().getEncoded());
                        ps.setBytes(5, key.getValue().keyPair().getPrivate().getEncoded());
                        ps.executeUpdate();
                    }
                }
            }
            // The in-memory key set is replaced only after the commit succeeds. If the commit
            // fails, this server keeps its old keys rather than keys that were never stored.
            conn.commit();
            KEYS.clear();
            // The current key must come first, because sign() takes KEYS.getFirst().
            KEYS.addLast(byState.get(STATE_CURRENT));
            if (byState.containsKey(STATE_NEXT)) {
                KEYS.addLast(byState.get(STATE_NEXT));
            }
            retiredKey = byState.get(STATE_RETIRED);
        } catch (SQLException | GeneralSecurityException ex) {
            // A GeneralSecurityException here also covers stored key bytes that do not decode as
            // RSA keys.
            throw new NwException("Cannot read or write the token signing keys: " + ex.getMessage(), ex);
        }
    }

    private static SigningKey newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // The keys are 2048-bit RSA, used for RS256 signatures.
            generator.initialize(2048);
            return new SigningKey(UUID.randomUUID().toString(), generator.generateKeyPair(), Instant.now());
        } catch (NoSuchAlgorithmException ex) {
            // The exception is unchecked because newKey() runs inside computeIfAbsent, whose
            // function cannot throw checked exceptions.
            throw new IllegalStateException("Cannot create a token signing key", ex);
        }
    }

    /**
     * The zones the user may access, each {@code {"Zone", "Description", "Lifecycles"}}: the user record's
     * AllowedZones [{Zone}] that the tenant serves (its Zones list, when it has one); without AllowedZones, all the
     * tenant's zones.
     *
     * @param ctx the user's context.
     * @return the zones the user may access.
     */
    public static List<Document> getAllowedZones(NwContext ctx) throws NwException {
        return allowedZones(AuthenticationHandler.getUserRecord(ctx.getUser()), ctx.getTenantData());
    }

    private static List<Document> allowedZones(Document userDoc, CloudTenants tenantData) throws NwException {
        List<String> tenantZones = tenantData.getZones();
        List<Document> userZones = userDoc.getList("AllowedZones", Document.class, List.of());
        // The tenant's zones are the fallback only when the user record lists no AllowedZones. The
        // list is copied so the loop below can add to it.
        List<String> names = new ArrayList<>(userZones.isEmpty() ? tenantZones : List.of());
        for (Document allowed : userZones) {
            String name = allowed.getString("Zone");
            // A tenant with an empty Zones list accepts every zone the user record names.
            if (name != null && (tenantZones.isEmpty() || tenantZones.contains(name))) {
                names.add(name);
            }
        }
        List<Document> zones = new ArrayList<>();
        for (String name : names) {
            CloudZones zoneData = CloudZones.createZone(name);
            zones.add(new Document("Zone", name).append("Description", zoneData.getDescription())
                .append("Lifecycles", zoneData.getLifecycles()));
        }
        return zones;
    }

    /**
     * The user record's roles ({@code Roles: [{Role, Zones: [..], Default: bool}]}) that apply in the zone (no or an
     * empty Zones list: every zone).
     *
     * @param userDoc the user record.
     * @param roleType Optional: all of them; Default: those marked Default, or all when none is marked.
     * @param zone the zone.
     * @return the role names.
     */
    public static List<String> setUserRolesFromUserDoc(Document userDoc, RoleType roleType, String zone)
        throws NwException {
        List<String> all = new ArrayList<>();
        List<String> marked = new ArrayList<>();
        for (Document role : userDoc.getList("Roles", Document.class, List.of())) {
            List<String> zones = role.getList("Zones", String.class, List.of());
            String name = role.getString("Role");
            // Roles without a name are skipped. An empty Zones list makes the role apply in every
            // zone.
            if (StringUtils.isNotEmpty(name) && (zones.isEmpty() || zones.contains(zone))) {
                all.add(name);
                if (role.getBoolean("Default", false)) {
                    marked.add(name);
                }
            }
        }
        // For Default with no role marked, every role that applies in the zone is returned.
        return roleType == RoleType.Default && !marked.isEmpty() ? marked : all;
    }

    /**
     * @param userRec the user record.
     * @param tenants the user's tenant.
     * @return the user record's AllowedTenants [{TenantID}]; without that list, the user's own tenant alone.
     */
    public static List<Document> getAllowedTenants(Document userRec, CloudTenants tenants) throws NwException {
        // Without a default value, getList returns null when the field is missing, which is why
        // null is checked here.
        List<Document> allowed = userRec.getList("AllowedTenants", Document.class);
        return allowed == null || allowed.isEmpty() ? List.of(new Document("TenantID", tenants.getTenantId()))
            : allowed;
    }

    /**
     * @param allowedTenants the tenants from {@link #getAllowedTenants}, may be null (none).
     * @param tenant a tenant.
     * @return true when the tenant is among them.
     */
    public static boolean isTenantAllowed(List<Document> allowedTenants, String tenant) throws NwException {
        // A null list or a null tenant never matches.
        return allowedTenants != null && tenant != null
            && allowedTenants.stream().anyMatch(t -> tenant.equals(t.getString("TenantID")));
    }

    /**
     * Decides whether a multi-factor code is required: when the tenant or the user requires MFA and the device is
     * not one the user confirmed before. A given code is checked (BadMFACode) and trusts the device; without one
     * the token becomes limited and, when the user has a mobile number and does not use an app only, a code is
     * sent by SMS.
     *
     * @param userDoc the user record.
     * @param tenants the user's tenant.
     * @param ips the addresses the request came from.
     * @param code the code received, null or empty when none.
     */
    public void checkMFA(Document userDoc, CloudTenants tenants, String[] ips, String code) throws NwException {
        if (!tenants.isMfaRequired() && !userDoc.getBoolean("MfaRequired", false)) {
            return;
        }
        // Devices the user confirmed before skip MFA. A null device is never treated as confirmed.
        if (device != null && userDoc.getList("MfaDevices", String.class, List.of()).contains(device)) {
            return;
        }
        String secret = AuthenticationHandler.ensureMfaSecret(userDoc);
        boolean appOnly = userDoc.getBoolean("MfaAppOnly", false);
        if (StringUtils.isNotEmpty(code)) {
            if (!AuthenticationHandler.verifyMfaCode(secret, code, appOnly)) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_MFA_CODE);
            }
            AuthenticationHandler.trustDevice(userDoc, device);
            return;
        }
        // With no code given, the token becomes limited: issueTokens() then signs no refresh
        // token.
        type = true;
        String mobile = userDoc.getString("Mobile");
        // Users who use an app only never get an SMS, and neither do users without a mobile
        // number.
        if (StringUtils.isNotEmpty(mobile) && !appOnly) {
            AuthenticationHandler.sendMfaCode(userDoc, secret, mobile, false);
        }
    }

    /**
     * Sets the token's content from the records: user, tenant, zone (the requested one, else the user's
     * DefaultZone, else the tenant's, else the first allowed zone; InvalidZoneNoAccess when not allowed),
     * lifecycle (requested, else the user's DefaultLifecycle, else the zone's; InvalidLifecycle when the zone
     * lists others), roles (the requested ones the user has in the zone, else the default roles) and the client
     * settings. The token kind and the device are left as they are.
     */
    void fill(Document userDoc, CloudTenants tenantData, @Nullable String zoneReq, @Nullable String lifecycleReq,
        @Nullable List<String> rolesReq) throws NwException {
        user = userDoc.getString("UserName");
        idUser = userDoc.getString("nwId");
        tenant = tenantData.getTenantId();
        validZones = allowedZones(userDoc, tenantData);
        List<String> zoneNames = validZones.stream().map(z -> z.getString("Zone")).collect(Collectors.toList());
        // When the user, the tenant and the allowed zones give no zone, the default is null. The
        // contains check below then rejects the request with the text "null".
        String defaultZone = StringUtils.firstNonEmpty(userDoc.getString("DefaultZone"), tenantData.getDefaultZone(),
            zoneNames.isEmpty() ? null : zoneNames.get(0));
        zone = StringUtils.defaultIfEmpty(zoneReq, defaultZone);
        // This check also rejects a requested zone that the user may not access.
        if (!zoneNames.contains(zone)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_ZONE_NO_ACCESS,
                String.valueOf(zone));
        }
        CloudZones zoneData = CloudZones.createZone(zone);
        List<String> lifecycles = zoneData.getLifecycles();
        lifecycle = StringUtils.firstNonEmpty(lifecycleReq, userDoc.getString("DefaultLifecycle"),
            zoneData.getDefaultLifecycle());
        // A zone with an empty Lifecycles list accepts any lifecycle, including null.
        if (!lifecycles.isEmpty() && !lifecycles.contains(lifecycle)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.INVALID_LIFECYCLE,
                String.valueOf(lifecycle), zone);
        }
        apiZone = zone;
        List<String> optional = setUserRolesFromUserDoc(userDoc, RoleType.Optional, zone);
        List<String> roles = rolesReq == null ? List.of()
            : rolesReq.stream().filter(optional::contains).collect(Collectors.toList());
        // For example, with optional roles [A, B, C], a request for [B, X] gives "B", while a
        // request for [X] falls back to the default roles.
        userRole = String.join(",", roles.isEmpty() ? setUserRolesFromUserDoc(userDoc, RoleType.Default, zone) : roles);
        // Role selection is offered only when more than one role applies in the zone.
        allowRoleSelection = optional.size() > 1;
        roleChange = allowRoleSelection;
        zoneChange = validZones.size() > 1;
        lifeChange = lifecycles.size() > 1;
        nameSpace = tenant;
        tenantDomain = tenantData.getTenantDomain();
        tenantDesc = tenantData.getTenantName();
        timeZone = tenantData.getTimeZone();
        clientURL = zoneData.getClientURL();
        languageTag = StringUtils.defaultIfEmpty(userDoc.getString("LanguageTag"), tenantData.getDefaultLanguageTag());
        // The access lifetime is in seconds; the default of 3600 is one hour.
        expiration = ConfigProperties.getProperty(Long.class, "JwtAccessTokenSeconds", 3600L);
        tokenCreated = NwDateUtils.toISODateTimeNow();
        primaryOrgUnit = userDoc.getString("PrimaryOrgUnit");
        dirNwId = userDoc.getString("DirectoryNwId");
        userSettings = userDoc.get("UserSettings", new Document());
        debugUser = userDoc.getBoolean("DebugUser", false);
        forceZonePicker = userDoc.getBoolean("ForceZonePicker", false);
        forceLogging = userDoc.getBoolean("ForceLogging", false);
        clientSwitchesRecord = tenantData.getClientSwitches();
        enableSearch = clientSwitchesRecord != null && clientSwitchesRecord.getBoolean("EnterpriseSearch", false);
        enableAccounts = clientSwitchesRecord != null && clientSwitchesRecord.getBoolean("ExternalAccounts", false);
    }

    /**
     * Signs the tokens: a limited token alone when {@link #getType()} is true, else an access token (lifetime
     * {@link #getExpiration()} seconds) and a refresh token (property JwtRefreshTokenSeconds, default 12 hours).
     */
    void issueTokens() throws NwException {
        // A limited token gets the access lifetime.
        token = sign(type ? KIND_LIMITED : KIND_ACCESS, expiration);
        // The default of 43200 seconds is 12 hours. Limited tokens get no refresh token.
        refreshToken = type ? null
            : sign(KIND_REFRESH, ConfigProperties.getProperty(Long.class, "JwtRefreshTokenSeconds", 43200L));
    }

    /**
     * A reporting token of this user: it identifies the user to the report renderer calling back, and is refused
     * by every endpoint that does not allow reporting tokens.
     *
     * @return the signed reporting token.
     */
    public String createReportingToken() throws NwException {
        // A reporting token lives as long as an access token.
        return sign(KIND_REPORTING, expiration);
    }

    private String sign(String kind, long lifetimeSeconds) throws NwException {
        SigningKey key;
        synchronized (KEYS) {
            // A server that does not sign rotates nothing, so it reloads the key set before every
            // signature. This makes it sign with whatever key the signing server made current. The
            // signing server relies on its own minute-by-minute queuedUpKey() to keep memory
            // current.
            if (KEYS.isEmpty() || !secServer) {
                syncKeys(false);
            }
            key = KEYS.getFirst();
        }
        try {
            Instant now = Instant.now();
            // The key id goes in the header so that verify() can pick the matching public key,
            // including a retired one.
            return Jwts.builder().header().keyId(key.keyId()).and()
                .subject(user)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plusSeconds(lifetimeSeconds)))
                .claims(claims(kind))
                .signWith(key.keyPair().getPrivate(), Jwts.SIG.RS256)
                .compact();
        } catch (RuntimeException ex) {
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.TOKEN_GENERATION_FAILED);
        }
    }

    private Map<String, Object> claims(String kind) {
        Map<String, Object> claims = new LinkedHashMap<>();
        // The kind claim is what fromClaims uses to tell access, limited, refresh and reporting
        // tokens apart. Tokens of every kind are signed with the same key.
        claims.put(CLAIM_KIND, kind);
        claims.put("uid", idUser);
        claims.put("ten", tenant);
        claims.put("zone", zone);
        claims.put("lc", lifecycle);
        claims.put("roles", userRole);
        claims.put("lang", languageTag);
        claims.put("pwc", pwdChange);
        claims.put("flog", forceLogging);
        claims.put("dev", device);
        // The access lifetime in seconds is carried in every kind of token, the refresh token
        // included. fromClaims restores getExpiration() from it.
        claims.put("life", expiration);
        return claims;
    }

    /**
     * The content of a signed token, checked with this server's key set (signature, key id, expiry).
     *
     * @param compact the token.
     * @param failure the error code when the token is not valid.
     * @return the token's content.
     */
    static JwtTokenHandler verify(String compact, NwSysAuthenticationErrorCode failure) throws NwException {
        Map<String, PublicKey> keys = getPublicKeys(false);
        Claims claims;
        try {
            claims = Jwts.parser().keyLocator(new LocatorAdapter<Key>() {
                @Override
                protected Key locate(JwsHeader header) {
                    try {
                        // An unknown key id makes the whole key set reload once for this token,
                        // because the key may have been created after this server last loaded. A
                        // key id that is still unknown after the reload yields null, and the token
                        // is refused.
                        return keys.containsKey(header.getKeyId()) ? keys.get(header.getKeyId())
                            : getPublicKeys(true).get(header.getKeyId());
                    } catch (NwException ex) {
                        // Turning the error into a JwtException lets the catch below map it to the
                        // caller's failure code.
                        throw new JwtException(ex.getMessage(), ex);
                    }
                }
            }).build().parseSignedClaims(compact).getPayload();
        } catch (JwtException | IllegalArgumentException ex) {
            // The cause is only logged. The caller sees just the failure code.
            NwServerLogger.info(() -> "Token refused: " + ex.getMessage());
            throw new NwSysAuthenticationException(failure);
        }
        JwtTokenHandler jwt = fromClaims(claims);
        jwt.token = compact;
        return jwt;
    }

    /** A token handler with the content of the given claims (as {@link #claims} writes them, "sub" the user). */
    static JwtTokenHandler fromClaims(Map<String, ?> claims) {
        JwtTokenHandler jwt = new JwtTokenHandler();
        jwt.user = (String) claims.get("sub");
        jwt.idUser = (String) claims.get("uid");
        jwt.tenant = (String) claims.get("ten");
        jwt.zone = (String) claims.get("zone");
        // A token read back gets the same value for its API zone as for its zone.
        jwt.apiZone = jwt.zone;
        jwt.lifecycle = (String) claims.get("lc");
        jwt.userRole = (String) claims.get("roles");
        jwt.languageTag = (String) claims.get("lang");
        // A missing or non-boolean value reads as false.
        jwt.pwdChange = Boolean.TRUE.equals(claims.get("pwc"));
        jwt.forceLogging = Boolean.TRUE.equals(claims.get("flog"));
        jwt.device = (String) claims.get("dev");
        // After JSON parsing, the number may arrive as an Integer or a Long, so any Number is
        // accepted. A missing or non-numeric value gives 0.
        jwt.expiration = claims.get("life") instanceof Number ? ((Number) claims.get("life")).longValue() : 0L;
        jwt.kind = (String) claims.get(CLAIM_KIND);
        // A limited token is recognised only by its kind claim. The type field is not itself a
        // claim.
        jwt.type = KIND_LIMITED.equals(jwt.kind);
        jwt.reportingToken = KIND_REPORTING.equals(jwt.kind);
        return jwt;
    }

    /** @return true for a refresh token. */
    boolean isRefreshToken() {
        return KIND_REFRESH.equals(kind);
    }

    /** @return the device fingerprint. */
    String getDevice() {
        return device;
    }

    /** @return the signed access token. */
    public String getToken() { return token; }

    /** @return the signed refresh token. */
    public String getRefreshToken() { return refreshToken; }

    /** @return the user name. */
    public String getUser() { return user; }

    /** @return the nwId of the user record. */
    public String getIdUser() { return idUser; }

    /** @return the tenant stripe. */
    public String getTenant() { return tenant; }

    /** @return the zone. */
    public String getZone() { return zone; }

    /** @return the lifecycle. */
    public String getLifecycle() { return lifecycle; }

    /** @return the API zone. */
    public String getApiZone() { return apiZone; }

    /** @return the user's roles, comma separated. */
    public String getUserRole() { return userRole; }

    /** @return true when the user may pick a role. */
    public boolean getAllowRoleSelection() { return allowRoleSelection; }

    /** @return the tenant's name space. */
    public String getNameSpace() { return nameSpace; }

    /** @return the tenant's domain. */
    public String getTenantDomain() { return tenantDomain; }

    /** @return the API server. */
    public String getNwServer() { return nwServer; }

    /** @return the client path. */
    public String getClientPath() { return clientPath; }

    /** @return the client URL. */
    public String getClientURL() { return clientURL; }

    /** @return the notification server. */
    public String getNotifyServer() { return notifyServer; }

    /** @return the reporting server. */
    public String getReportingServer() { return reportingServer; }

    /** @return the access token's lifetime. */
    public long getExpiration() { return expiration; }

    /** @return the refreshes allowed without activity. */
    public int getRefreshCounter() { return refreshCounter; }

    /** @return the tenant's description. */
    public String getTenantDesc() { return tenantDesc; }

    /** @return the default theme. */
    public String getDefaultTheme() { return defaultTheme; }

    /** @return the zones the user may pick. */
    public List<Document> getValidZones() { return validZones; }

    /** @return when the token was created. */
    public String getTokenCreated() { return tokenCreated; }

    /** @return the tenant's time zone. */
    public String getTimeZone() { return timeZone; }

    /** @return the user's language tag. */
    public String getLanguageTag() { return languageTag; }

    /** @return the nwId of the user's primary org unit. */
    public String getPrimaryOrgUnit() { return primaryOrgUnit; }

    /** @return the nwId of the user's directory record. */
    public String getDirNwId() { return dirNwId; }

    /** @return the user's settings. */
    public Document getUserSettings() { return userSettings; }

    /** @return the object of a shareable link. */
    public Document getLinkObject() { return linkObject; }

    /** @return true for a debug user. */
    public boolean isDebugUser() { return debugUser; }

    /** @return true when the client must show the zone picker. */
    public boolean isForceZonePicker() { return forceZonePicker; }

    /** @return true when the user may change zone. */
    public boolean isZoneChange() { return zoneChange; }

    /** @return true when the user may change role. */
    public boolean isRoleChange() { return roleChange; }

    /** @return true when the user may change lifecycle. */
    public boolean isLifeChange() { return lifeChange; }

    /** @return true when enterprise search is enabled. */
    public boolean isEnableSearch() { return enableSearch; }

    /** @return true when external accounts are enabled. */
    public boolean isEnableAccounts() { return enableAccounts; }

    /** @return true for a token of a shareable link. */
    public boolean getLinkSpecific() { return linkSpecific; }

    /** @return true for a limited token (multi-factor or password change pending). */
    public boolean getType() { return type; }

    /** @param type true for a limited token. */
    public void setType(boolean type) { this.type = type; }

    /** @return true when a password change is pending. */
    public boolean getPwdChange() { return pwdChange; }

    /** @param pwdChange true when a password change is pending. */
    public void setPwdChange(boolean pwdChange) { this.pwdChange = pwdChange; }

    /** @param device the device fingerprint. */
    public void setDevice(String device) { this.device = device; }

    /** @return true for a reporting token. */
    public boolean isReportingToken() { return reportingToken; }

    /** @return true to log the user's requests whatever the log level. */
    public boolean getForceLogging() { return forceLogging; }

    /** @return the tenant's client switches record, or null. */
    public @Nullable Document getClientSwitchesRecord() { return clientSwitchesRecord; }
}
