package net.sysaza.authentication;

/**
 * Version of the security endpoint contract a token is issued or checked for.
 */
public enum JwtVersion
{
    /** The v0 (Global/API) contract. */
    SEC_V1,
    /** The v2 contract. */
    SEC_V2,
    /** Not known by the caller: read the version from the token. */
    SEC_TBD
}
