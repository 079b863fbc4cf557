package net.sysaza.authentication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.bson.Document;

/**
 * SAML single sign-on: the identity provider of a domain and the authentication request sent to it. A tenant uses
 * SSO when its record has {@code "Sso": {"Domain", "IdpSsoUrl", "IdpEntityId", "SpEntityId", "AcsUrl"}}.
 */
public class SingleSignOnSetup
{
    /**
     * @param domain the user's mail domain.
     * @return the SSO settings of the tenant whose Sso.Domain is the domain, with its TenantID; empty when no
     *     tenant has SSO for the domain.
     */
    public Document querySamlMetadata(String domain) throws NwException {
        if (StringUtils.isBlank(domain)) {
            return new Document();
        }
        try (NwContext ctx = NwSystemContext.getBootStrapCtx();
             NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.CLOUDAUTH);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx,
                 Map.entry(CloudTenants.TABLE, BdmType.CLOUDAUTH))
                 .setFilterCriteria(new Document("Sso.Domain", domain.trim().toLowerCase()))
                 .setFieldTypeMap(Map.of("Sso.Domain", NwDataFieldType.TEXT))
                 .setSkipTenancy(true)
                 .build()
                 .execute(conn)) {
            if (!rs.hasNext()) {
                return new Document();
            }
            Document tenant = rs.next();
            return new Document(tenant.get("Sso", Document.class))
                .append("TenantID", tenant.get(CloudTenants.KEY_FIELD));
        }
    }

    /**
     * The SAML AuthnRequest for the domain's identity provider (HTTP-Redirect binding): the deflated, base64
     * request, the URL to send the user to, and the request id.
     *
     * @param metadata the SAML metadata of the domain.
     * @return {@code {"SSOUrl", "SAMLRequest", "RequestId", "TenantID"}}, empty when SSO is not configured.
     * @throws NwSysAuthenticationException SamlLibraryError when the settings lack the IdP's URL or the request
     *     cannot be encoded.
     */
    public Document generateAuthnRequest(Document metadata) throws NwException {
        if (metadata == null || metadata.isEmpty()) {
            return new Document();
        }
        String idpUrl = metadata.getString("IdpSsoUrl");
        if (StringUtils.isEmpty(idpUrl)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SAML_LIBRARY_ERROR, "IdpSsoUrl");
        }
        String id = "_" + UUID.randomUUID();
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id + "\" Version=\"2.0\""
            + " IssueInstant=\"" + NwDateUtils.toISODateTimeNow() + "\" Destination=\"" + xml(idpUrl) + "\""
            + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
            + " AssertionConsumerServiceURL=\"" + xml(metadata.getString("AcsUrl")) + "\">"
            + "<saml:Issuer>" + xml(metadata.getString("SpEntityId")) + "</saml:Issuer>"
            + "<samlp:NameIDPolicy Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\""
            + " AllowCreate=\"true\"/></samlp:AuthnRequest>";
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new NwSysAuthenticationException(ex, true, NwSysAuthenticationErrorCode.SAML_LIBRARY_ERROR,
                ex.getMessage());
        }
        String request = Base64.getEncoder().encodeToString(deflated.toByteArray());
        return new Document("SSOUrl", idpUrl + (idpUrl.contains("?") ? "&" : "?") + "SAMLRequest="
            + URLEncoder.encode(request, StandardCharsets.UTF_8))
            .append("SAMLRequest", request)
            .append("RequestId", id)
            .append("TenantID", metadata.get("TenantID"));
    }

    private static String xml(String value) {
        return StringEscapeUtils.escapeXml10(StringUtils.defaultString(value));
    }
}
