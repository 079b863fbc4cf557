// Stand-in for the SAML identity provider's side of single sign-on: checking the signature of a posted SAML
// response against the IdP's certificate needs a SAML library and the IdP's keys, neither of which is here. It
// therefore verifies nothing and never yields a user, so the assertion consumer service refuses every response.
package net.sysaza.authentication;

/**
 * Verification of SAML responses (stand-in).
 */
final class SamlIdentityProvider {

    private SamlIdentityProvider() {
    }

    /**
     * @param samlResponse the base64 SAML response as posted.
     * @return the verified user name.
     * @throws NwSysAuthenticationException always: SamlInvalid.
     */
    static String verifyAssertion(String samlResponse) throws NwSysAuthenticationException {
        throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.SAML_INVALID);
    }
}
