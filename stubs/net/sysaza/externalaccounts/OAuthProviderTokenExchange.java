// Stand-in for the OAuth providers' token endpoints (the HTTP POST of grant_type=authorization_code to the service's
// TokenUrl): no network; a code is turned into provider tokens that are derived from it, and a blank code or one
// starting with "bad" (expired or already used at a real provider) is refused. The tokens are the provider's, for the
// provider's API; they give no access to anything of this program.
package net.sysaza.externalaccounts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The OAuth providers' code exchange (stand-in).
 */
public final class OAuthProviderTokenExchange {

    private OAuthProviderTokenExchange() {
    }

    /**
     * @param service the provider's service definition.
     * @param code the authorization code.
     * @param redirectUri the redirect URI the code was issued for.
     * @return the token response: access_token, refresh_token, token_type, expires_in.
     * @throws NwException invalid_grant for a refused code
     */
    public static Document exchangeCode(OAuthService service, String code, String redirectUri) throws NwException {
        if (code == null || code.isBlank() || code.startsWith("bad")) {
            throw new NwException("invalid_grant: the authorization code is invalid or expired");
        }
        NwServerLogger.info(() -> "OAuth provider stand-in: code exchanged at " + service.getTokenUrl()
            + " for client " + service.getClientId() + " and " + redirectUri);
        String digest = sha256(service.getName() + '\n' + code);
        return new Document("access_token", "at-" + digest).append("refresh_token", "rt-" + digest)
            .append("token_type", "Bearer").append("expires_in", 3600);
    }

    private static String sha256(String text) throws NwException {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new NwException("SHA-256 is not available", ex);
        }
    }
}
