package net.sysaza.authentication;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * SAML single sign-on: the identity provider of a domain and the authentication request sent to it.
 */
public class SingleSignOnSetup
{
    /**
     * @param domain the user's mail domain.
     * @return the SAML metadata configured for the domain.
     */
    public Document querySamlMetadata(String domain) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /**
     * @param metadata the SAML metadata of the domain.
     * @return the authentication request, empty when SSO is not configured.
     */
    public Document generateAuthnRequest(Document metadata) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }
}
