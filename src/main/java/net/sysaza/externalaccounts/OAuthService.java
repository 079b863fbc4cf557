package net.sysaza.externalaccounts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.sysaza.callouts.exceptions.NwSysExternalOAuthHandlerException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An outside OAuth service a user can link an account of: a record of the CLOUDAUTH table {@value #TABLE}
 * (Service, AuthorizeUrl, TokenUrl, ClientId, Scope, RedirectUri).
 */
public class OAuthService
{
    /** Table of the OAuth service definitions. */
    public static final String TABLE = "OAuthServices";

    private final Document record;

    private OAuthService(Document record) {
        this.record = record;
    }

    /**
     * @param service the service name (field Service).
     * @return the service.
     * @throws NwSysExternalOAuthHandlerException when no service has that name
     */
    public static @NonNull OAuthService getOAuthService(String service) throws NwException {
        return read(new Document("Service", service), null, service);
    }

    /**
     * @param nwId the nwId of the service record.
     * @return the service.
     * @throws NwSysExternalOAuthHandlerException when no service has that nwId
     */
    public static @NonNull OAuthService getOAuthServiceById(String nwId) throws NwException {
        return read(null, nwId, nwId);
    }

    private static OAuthService read(Document filter, String nwId, String name) throws NwException {
        if (name == null || name.isEmpty()) {
            throw new NwSysExternalOAuthHandlerException(
                NwSysExternalOAuthHandlerException.ErrorCode.SERVICE_NOT_FOUND, "");
        }
        try (NwContext ctx = NwSystemContext.getBootStrapCtx();
             NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.CLOUDAUTH);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, Map.entry(TABLE, BdmType.CLOUDAUTH))
                 .setFilterCriteria(filter)
                 .setNwIdFilterCriteria(nwId)
                 .setFieldTypeMap(Map.of("Service", NwDataFieldType.TEXT))
                 .setSkipTenancy(true)
                 .build()
                 .execute(conn)) {
            if (!rs.hasNext()) {
                throw new NwSysExternalOAuthHandlerException(
                    NwSysExternalOAuthHandlerException.ErrorCode.SERVICE_NOT_FOUND, name);
            }
            return new OAuthService(rs.next());
        }
    }

    /**
     * The provider's authorization URL for the user of {@code ctx}: the provider sends the browser back to the
     * service's redirect URI with the code and, as {@code state}, the user's access token.
     *
     * @param ctx the user's context.
     * @return {@code {"Service": name, "Url": authorization URL}}.
     */
    public Document getOAuthUrlInfo(NwContext ctx) throws NwException {
        String url = record.getString("AuthorizeUrl") + "?response_type=code"
            + "&client_id=" + encode(getClientId())
            + "&redirect_uri=" + encode(getRedirectUri())
            + "&scope=" + encode(record.get("Scope", ""))
            + "&state=" + encode(ctx.getToken().getToken());
        return new Document("Service", getName()).append("Url", url);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** @return the service name. */
    public String getName() {
        return record.getString("Service");
    }

    /** @return the provider's token endpoint. */
    public String getTokenUrl() {
        return record.getString("TokenUrl");
    }

    /** @return our client id at the provider. */
    public String getClientId() {
        return record.getString("ClientId");
    }

    /** @return the redirect URI registered at the provider. */
    public String getRedirectUri() {
        return record.getString("RedirectUri");
    }
}
