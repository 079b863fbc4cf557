package net.sysaza.authentication;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.server.endpoints.NwEndpointException;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Checks credentials and tokens and issues tokens (singleton {@link #instance}).
 */
public final class AccessHandler
{
    /** The single instance. */
    public static final AccessHandler instance = new AccessHandler();

    private AccessHandler() {
    }

    /**
     * Log-in with a SAML response posted to the assertion consumer service: the identity provider's verification
     * of the response names the user.
     *
     * @param samlBody the form-encoded SAML response.
     * @param ips the addresses the request came from.
     * @param version the endpoint contract.
     * @return the issued tokens.
     */
    public JwtTokenHandler hasAccess(String samlBody, String[] ips, JwtVersion version) throws NwException {
        if (StringUtils.isBlank(samlBody)) {
            throw new NwSysAuthenticationException(
                NwSysAuthenticationErrorCode.MISSING_AUTHORIZATION_HEADER_OR_SAML_RESPONSE);
        }
        String samlResponse = null;
        // If SAMLResponse appears more than once, the last one wins. Form decoding turns '+' into
        // a space.
        for (String pair : samlBody.split("&")) {
            if (pair.startsWith("SAMLResponse=")) {
                samlResponse = URLDecoder.decode(pair.substring("SAMLResponse=".length()), StandardCharsets.UTF_8);
            }
        }
        // A missing pair and an empty value give the same error, which differs from the blank-body
        // error.
        if (StringUtils.isEmpty(samlResponse)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MISSING_SAML_RESPONSE);
        }
        // On this path no failures are counted and the request is empty, so zone, lifecycle and
        // roles are null.
        Document userDoc = AuthenticationHandler.getUserRecord(SamlIdentityProvider.verifyAssertion(samlResponse));
        AuthenticationHandler.checkLockout(userDoc);
        return logIn(userDoc, new Document(), ips);
    }

    /**
     * Log-in with a Basic authorization header and the JSON token request ({@code Zone, Lifecycle, Roles, Device,
     * Code}). A wrong password counts as a failure (see {@link AuthenticationHandler#setFailures}); a good one
     * clears the count.
     *
     * @param authHeader the Basic authorization header.
     * @param body the token request (zone, lifecycle, roles, ...).
     * @param ips the addresses the request came from.
     * @param version the endpoint contract.
     * @return the issued tokens.
     * @throws NwSysAuthenticationException BadUserCredentials, LoginNotPermittedDuringLockout, ...
     */
    public JwtTokenHandler hasAccess(String authHeader, String body, String[] ips, JwtVersion version)
        throws NwException {
        String credentials = "";
        // A header without the "Basic " prefix leaves the credentials empty, and the colon check
        // below refuses them.
        if (StringUtils.startsWithIgnoreCase(authHeader, "Basic ")) {
            try {
                credentials = new String(Base64.getDecoder().decode(authHeader.substring(6).trim()),
                    StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ex) {
                throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS);
            }
        }
        // The split is at the first colon, so a password may contain colons: "ann:a:b" gives user
        // "ann" and password "a:b". A colon at position 0 means an empty user name, which is
        // refused.
        int colon = credentials.indexOf(':');
        if (colon <= 0) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS);
        }
        String user = credentials.substring(0, colon);
        // The body is parsed before any credential check, so a malformed request fails without
        // counting a failure.
        Document request = parseRequest(body);
        Document userDoc = AuthenticationHandler.getUserRecord(user);
        // The lockout is checked before the password, so while locked even a correct password is
        // refused and wrong ones are not counted.
        AuthenticationHandler.checkLockout(userDoc);
        // The pending password is tried first. checkPassword returns false when no hash is stored.
        if (AuthenticationHandler.checkPassword(credentials.substring(colon + 1), userDoc.get("PendingPasswordHash"))) {
            //  The first log-in with a password made by a forgotten-password request: it replaces the old one.
            AuthenticationHandler.saveUserFields(userDoc,
                new Document("PasswordHash", userDoc.get("PendingPasswordHash")).append("PendingPasswordHash", null));
        } else if (!AuthenticationHandler.checkPassword(credentials.substring(colon + 1), userDoc.get("PasswordHash"))) {
            AuthenticationHandler.setFailures(user, userDoc, false, true, false);
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS);
        }
        AuthenticationHandler.setFailures(user, userDoc, false, false, true);
        return logIn(userDoc, request, ips);
    }

    private JwtTokenHandler logIn(Document userDoc, Document request, String[] ips) throws NwException {
        CloudTenants tenantData = CloudTenants.createTenants(userDoc.getString("nwTenantStripe"));
        JwtTokenHandler jwt = new JwtTokenHandler();
        jwt.fill(userDoc, tenantData, request.getString("Zone"), request.getString("Lifecycle"), roles(request));
        jwt.setDevice(DataUtils.getDocString(request, "Device", null));
        // A forced password change issues a limited token marked for password change, and
        // multi-factor is skipped.
        if (userDoc.getBoolean("ForcePasswordChange", false)) {
            jwt.setType(true);
            jwt.setPwdChange(true);
        } else {
            jwt.checkMFA(userDoc, tenantData, ips, DataUtils.getDocString(request, "Code", null));
        }
        jwt.issueTokens();
        return jwt;
    }

    /**
     * Checks a Bearer token: its signature and expiry, and its kind. The header may carry the token with or without
     * the "Bearer " prefix.
     *
     * @param authHeader the Bearer authorization header.
     * @param refresh true when the token must be a refresh token (else a refresh token is refused).
     * @param allowLimited true to accept a limited (MFA or password change) token.
     * @param ips the addresses the request came from, may be null.
     * @param pwdChange true for a password change: a limited token then must be one of a forced password change.
     * @param request the request body as JSON, may be null.
     * @param version the endpoint contract.
     * @return the token's content.
     * @throws NwSysAuthenticationException TokenValidationFailed, RefreshTokenValidationFailed or
     *     MultiFactorRequired.
     */
    public JwtTokenHandler hasAccess(String authHeader, boolean refresh, boolean allowLimited, String[] ips,
        boolean pwdChange, String request, JwtVersion version) throws NwException {
        NwSysAuthenticationErrorCode failure = refresh ? NwSysAuthenticationErrorCode.REFRESH_TOKEN_VALIDATION_FAILED
            : NwSysAuthenticationErrorCode.TOKEN_VALIDATION_FAILED;
        // The "Bearer " prefix is removed case-sensitively. A header without the prefix is used as
        // it is.
        String compact = StringUtils.removeStart(StringUtils.trimToEmpty(authHeader), "Bearer ").trim();
        if (compact.isEmpty()) {
            throw new NwSysAuthenticationException(failure);
        }
        JwtTokenHandler jwt = JwtTokenHandler.verify(compact, failure);
        // The token kind must match `refresh`, and a limited token is accepted only when
        // allowLimited is set.
        if (refresh != jwt.isRefreshToken() || (jwt.getType() && !allowLimited)) {
            throw new NwSysAuthenticationException(failure);
        }
        // A limited token issued for multi-factor cannot be used for a password change.
        if (jwt.getType() && pwdChange && !jwt.getPwdChange()) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.MULTI_FACTOR_REQUIRED);
        }
        return jwt;
    }

    /**
     * Issues new tokens from a checked refresh token, for the zone, lifecycle and roles of the token request, else
     * those of the token. The user must still be active and not locked out.
     *
     * @param jwt the checked refresh token.
     * @param body the token request.
     */
    public void refreshToken(JwtTokenHandler jwt, String body) throws NwException {
        Document userDoc = AuthenticationHandler.getUserRecordById(jwt.getIdUser());
        // A record without Active counts as active.
        if (!userDoc.getBoolean("Active", true)) {
            throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.REFRESH_TOKEN_VALIDATION_FAILED);
        }
        AuthenticationHandler.checkLockout(userDoc);
        reissue(jwt, userDoc, parseRequest(body));
    }

    /**
     * Issues new tokens after a password reset or a multi-factor confirmation; the token stays limited while
     * {@link JwtTokenHandler#getType()} is true.
     *
     * @param jwt the checked token.
     * @param body the token request, may be null.
     */
    public void refreshTokenPassReset(JwtTokenHandler jwt, String body) throws NwException {
        // Unlike refreshToken, this checks neither Active nor the lockout.
        reissue(jwt, AuthenticationHandler.getUserRecordById(jwt.getIdUser()), parseRequest(body));
    }

    private void reissue(JwtTokenHandler jwt, Document userDoc, Document request) throws NwException {
        List<String> roles = roles(request);
        // Roles in the request win. Otherwise the token's comma-separated roles are used, and if
        // both are empty the roles are null.
        if (roles == null && StringUtils.isNotEmpty(jwt.getUserRole())) {
            roles = Arrays.asList(jwt.getUserRole().split(","));
        }
        // An empty zone or lifecycle in the request falls back to the token's.
        jwt.fill(userDoc, CloudTenants.createTenants(userDoc.getString("nwTenantStripe")),
            StringUtils.defaultIfEmpty(request.getString("Zone"), jwt.getZone()),
            StringUtils.defaultIfEmpty(request.getString("Lifecycle"), jwt.getLifecycle()), roles);
        jwt.issueTokens();
    }

    private static Document parseRequest(@Nullable String body) throws NwException {
        // A blank body gives an empty document, so every field read from it is null.
        if (StringUtils.isBlank(body)) {
            return new Document();
        }
        try {
            return Document.parse(body);
        } catch (RuntimeException ex) {
            throw new NwEndpointException(ex, true, NwEndpointException.ErrorCode.INVALID_DOC_PARSE);
        }
    }

    /** The roles asked for ("Roles", or "roles" as NwTokenRequestV2Body documents it), or null. */
    private static @Nullable List<String> roles(Document request) {
        // A "Roles" key wins even when its value is not a list. Example: {"Roles": "x", "roles":
        // ["a"]} gives null.
        Object roles = request.containsKey("Roles") ? request.get("Roles") : request.get("roles");
        if (!(roles instanceof List) || ((List<?>) roles).isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        ((List<?>) roles).forEach(r -> names.add(String.valueOf(r)));
        return names;
    }
}
