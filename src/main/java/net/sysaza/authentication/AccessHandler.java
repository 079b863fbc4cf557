package net.sysaza.authentication;

import net.sysaza.utilities.exceptions.NwException;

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
     * Log-in with a SAML response posted to the assertion consumer service.
     *
     * @param samlBody the form-encoded SAML response.
     * @param ips the addresses the request came from.
     * @param version the endpoint contract.
     * @return the issued tokens.
     */
    public JwtTokenHandler hasAccess(String samlBody, String[] ips, JwtVersion version) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * Log-in with a Basic authorization header and the JSON token request.
     *
     * @param authHeader the Basic authorization header.
     * @param body the token request (zone, lifecycle, roles, ...).
     * @param ips the addresses the request came from.
     * @param version the endpoint contract.
     * @return the issued tokens.
     */
    public JwtTokenHandler hasAccess(String authHeader, String body, String[] ips, JwtVersion version)
        throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * Checks a Bearer token.
     *
     * @param authHeader the Bearer authorization header.
     * @param refresh true when the token must be a refresh token.
     * @param allowLimited true to accept a limited (MFA or password change) token.
     * @param ips the addresses the request came from, may be null.
     * @param pwdChange true for a password change.
     * @param request the request body as JSON, may be null.
     * @param version the endpoint contract.
     * @return the token's content.
     */
    public JwtTokenHandler hasAccess(String authHeader, boolean refresh, boolean allowLimited, String[] ips,
        boolean pwdChange, String request, JwtVersion version) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * Issues new tokens from a checked refresh token.
     *
     * @param jwt the checked refresh token.
     * @param body the token request.
     */
    public void refreshToken(JwtTokenHandler jwt, String body) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * Issues new tokens after a password reset.
     *
     * @param jwt the checked token.
     * @param body the token request, may be null.
     */
    public void refreshTokenPassReset(JwtTokenHandler jwt, String body) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }
}
