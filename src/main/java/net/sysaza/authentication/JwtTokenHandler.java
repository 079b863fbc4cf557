package net.sysaza.authentication;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The content of an access or refresh token (user, tenant, zone, roles, client settings), and the RSA key set that
 * signs the tokens of this server.
 */
public class JwtTokenHandler
{
    /** Which of a user's roles to return. */
    public enum RoleType
    {
        /** The roles the user may choose from. */
        Optional
    }

    /** A signing key: id, RSA key pair and creation time. */
    private record SigningKey(String keyId, KeyPair keyPair, Instant created)
    {
    }

    /** The key set, first the current signing key, then the queued-up next key. */
    private static final Deque<SigningKey> KEYS = new ArrayDeque<>(2);
    private static volatile boolean secServer = false;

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

    /** Marks this server as the one that signs tokens (and rotates the signing keys). */
    public static void setSecServer() {
        secServer = true;
    }

    /**
     * The public keys that verify this server's tokens, by key id: the current signing key and the queued-up next
     * one. The key set lives in this server's memory and is created on first use.
     *
     * @param refresh reload the key set; as it lives in memory, this only creates it when it is missing.
     * @return the public keys by key id.
     */
    public static Map<String, PublicKey> getPublicKeys(boolean refresh) throws NwException {
        synchronized (KEYS) {
            ensureCurrentKey();
            Map<String, PublicKey> keys = new LinkedHashMap<>();
            KEYS.forEach(k -> keys.put(k.keyId(), k.keyPair().getPublic()));
            return Collections.unmodifiableMap(keys);
        }
    }

    /**
     * Key rotation, run every minute on the signing server: queues up the next key when none is queued; once the
     * current key is older than the rotation period (property JwtKeyRotationMinutes, default one day), the queued key
     * becomes the current one and a new next key is queued. At most the current and the next key are kept.
     */
    public static void queuedUpKey() throws NwException {
        if (!secServer) {
            return;
        }
        synchronized (KEYS) {
            ensureCurrentKey();
            if (KEYS.size() < 2) {
                KEYS.addLast(newKey());
                return;
            }
            Duration period = Duration.ofMinutes(ConfigProperties.getProperty(Integer.class, "JwtKeyRotationMinutes", 1440));
            if (KEYS.getFirst().created().plus(period).isBefore(Instant.now())) {
                KEYS.removeFirst();
                KEYS.addLast(newKey());
                NwServerLogger.info(() -> "Token signing key rotated to " + KEYS.getFirst().keyId());
            }
        }
    }

    private static void ensureCurrentKey() throws NwException {
        if (KEYS.isEmpty()) {
            KEYS.addLast(newKey());
        }
    }

    private static SigningKey newKey() throws NwException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return new SigningKey(UUID.randomUUID().toString(), generator.generateKeyPair(), Instant.now());
        } catch (NoSuchAlgorithmException ex) {
            throw new NwException("Cannot create a token signing key", ex);
        }
    }

    /**
     * @param ctx the user's context.
     * @return the zones the user may access.
     */
    public static List<Document> getAllowedZones(NwContext ctx) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param userDoc the user record.
     * @param roleType which roles.
     * @param zone the zone.
     * @return the role names.
     */
    public static List<String> setUserRolesFromUserDoc(Document userDoc, RoleType roleType, String zone)
        throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param userRec the user record.
     * @param tenants the user's tenant.
     * @return the tenants the user may access.
     */
    public static List<Document> getAllowedTenants(Document userRec, CloudTenants tenants) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param allowedTenants the tenants from {@link #getAllowedTenants}.
     * @param tenant a tenant.
     * @return true when the tenant is among them.
     */
    public static boolean isTenantAllowed(List<Document> allowedTenants, String tenant) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * Decides whether a multi-factor code is required and sends it.
     *
     * @param userDoc the user record.
     * @param tenants the user's tenant.
     * @param ips the addresses the request came from.
     * @param code the code received, null to send one.
     */
    public void checkMFA(Document userDoc, CloudTenants tenants, String[] ips, String code) throws NwException {
        throw new NwException("Not available before [AUTH]");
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
