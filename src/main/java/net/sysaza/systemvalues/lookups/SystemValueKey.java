package net.sysaza.systemvalues.lookups;

/**
 * The system values a client can ask for (GET /v1/metadata/systemvalues/{key}).
 */
public enum SystemValueKey {
    /** The caller's lifecycle. */
    LIFECYCLE,
    /** The current date and time (ISO). */
    NOW,
    /** The caller's tenant. */
    TENANT,
    /** The tenant's default country. */
    TENANT_COUNTRY_CODE,
    /** The tenant's default language tag. */
    TENANT_LANGUAGE_CODE,
    /** The tenant's time zone id. */
    TENANT_TIME_ZONE,
    /** The caller. */
    USER,
    /** The caller's zone. */
    ZONE
}
