package net.sysaza.dataaccess.externallinks;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An external (emailed) link to the attachments of a record: a record of table {@value #TABLE} (BdmType TENANT)
 * with ResourceTable, ResourceId, ExpirationTime (ISO date-time with zone) and Parameters (fileType, fileName). The
 * link's URL carries an {@link ExternalLinkToken} in place of a log-in.
 */
@NwDataEnabled
public class ExternalLink {

    static final String TABLE = "ExternalLinks";
    private static final Map.Entry<String, BdmType> ENTRY = Map.entry(TABLE, BdmType.TENANT);

    @NwDataField(key = "nwId")
    private String nwId;

    @NwDataField(key = "ResourceTable")
    private String resourceTable;

    @NwDataField(key = "ResourceId")
    private String resourceId;

    @NwDataField(key = "ExpirationTime")
    private String expirationTime;

    @NwDataField(key = "Parameters", nullable = true)
    private Document parameters;

    /**
     * @param token the decrypted token
     * @return the link it names in its tenant, null when there is none
     * @throws NwException when the read fails
     */
    public static @Nullable ExternalLink getExternalLinkFromToken(@NonNull ExternalLinkToken token)
        throws NwException {
        NwContext sysCtx = NwSystemContext.getSysCtx();
        try (NwDbConnection conn = NwDbConnection.getConnection(sysCtx, BdmType.TENANT);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(sysCtx, ENTRY)
                 .setNwIdFilterCriteria(token.linkId).setFilterCriteria(new Document("nwTenantStripe", token.tenant))
                 .build().execute(conn)) {
            return rs.hasNext() ? NwDataUtils.documentToObject(ExternalLink.class, rs.next()) : null;
        }
    }

    /** @return the link record's nwId */
    public String getNwId() {
        return nwId;
    }

    /** @return the end of the link's validity (ISO date-time with zone) */
    public String getExpirationTime() {
        return expirationTime;
    }

    /** @return the table of the linked record */
    public String getResourceTable() {
        return resourceTable;
    }

    /** @return the nwId of the linked record */
    public String getResourceId() {
        return resourceId;
    }

    /** @return the link's parameters (fileType, fileName), empty when it has none */
    public @NonNull Document getParameters() {
        return parameters == null ? new Document() : parameters;
    }

    /**
     * The credential of an external link: tenant, zone and link id joined by newlines, encrypted with AES/GCM under
     * the SHA-256 of the server property {@value #KEY_PROPERTY}; the URL holds the IV and the cipher text, each in
     * URL-safe Base64.
     */
    public static final class ExternalLinkToken {

        /** The server property holding the links' secret. */
        public static final String KEY_PROPERTY = "ExternalLinkSecret";

        private final String tenant;
        private final String zone;
        private final String linkId;

        private ExternalLinkToken(String tenant, String zone, String linkId) {
            this.tenant = tenant;
            this.zone = zone;
            this.linkId = linkId;
        }

        /**
         * @param iv the IV (URL-safe Base64)
         * @param id the cipher text (URL-safe Base64)
         * @return the token
         * @throws NwSysExternalLinkException when the secret is not set or the token is not one of its tokens
         */
        public static @NonNull ExternalLinkToken decrypt(@NonNull String iv, @NonNull String id)
            throws NwSysExternalLinkException {
            String secret = ConfigProperties.getProperty(String.class, KEY_PROPERTY, "");
            try {
                if (StringUtils.isEmpty(secret)) {
                    throw new GeneralSecurityException("Server property " + KEY_PROPERTY + " is not set");
                }
                Base64.Decoder b64 = Base64.getUrlDecoder();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(secret.getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, b64.decode(iv)));
                String[] parts = new String(cipher.doFinal(b64.decode(id)), StandardCharsets.UTF_8).split("\n");
                if (parts.length != 3) {
                    throw new GeneralSecurityException("The token does not hold tenant, zone and link id");
                }
                return new ExternalLinkToken(parts[0], parts[1], parts[2]);
            } catch (GeneralSecurityException | IllegalArgumentException ex) {
                throw new NwSysExternalLinkException(ex, true, NwSysExternalLinkException.ErrorCode.EXTERNAL_LINK_INVALID);
            }
        }

        /** @return the tenant of the link */
        public String getTenant() {
            return tenant;
        }

        /** @return the zone of the link */
        public String getZone() {
            return zone;
        }
    }
}
