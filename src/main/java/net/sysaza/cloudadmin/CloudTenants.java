package net.sysaza.cloudadmin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A tenant record (CLOUDAUTH table {@value #TABLE}, key field {@value #KEY_FIELD}), cached by tenant id: what
 * {@code NwContext.getTenantData()} returns.
 */
public final class CloudTenants {

    /** Table of the tenant records. */
    public static final String TABLE = "znwTenants";
    /** Key field of the tenant records. */
    public static final String KEY_FIELD = "TenantID";
    /** The seeded system tenant: the tenant data of system contexts, whose tenant is null. */
    public static final String SYSTEM_TENANT = "system";

    private static final Map<String, CloudTenants> CACHE = new ConcurrentHashMap<>();

    private final Document record;

    private CloudTenants(Document record) {
        this.record = record;
    }

    /**
     * The record of the given tenant.
     *
     * @throws NwSysCloudAdminException when the tenant has no record
     * @throws NwException when it cannot be read
     */
    public static @NonNull CloudTenants createTenants(@NonNull String tenant) throws NwException {
        CloudTenants cached = CACHE.get(tenant);
        if (cached != null) {
            return cached;
        }
        Document record = CloudRecords.read(TABLE, KEY_FIELD, tenant);
        if (record == null) {
            throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.TENANT_NOT_FOUND, tenant);
        }
        CloudTenants tenantData = new CloudTenants(record);
        CACHE.put(tenant, tenantData);
        return tenantData;
    }

    /** Drops the cached tenant records. */
    public static void resetCache() {
        CACHE.clear();
    }

    private String tenantId() {
        return record.getString(KEY_FIELD);
    }

    /** The tenant id (TenantID). */
    public @NonNull String getTenantId() {
        return tenantId();
    }

    /** The tenant's name (TenantName), or null. */
    public @Nullable String getTenantName() {
        return record.getString("TenantName");
    }

    /** The tenant's time zone (TimeZone), or null. */
    public @Nullable String getTimeZone() {
        return record.getString("TimeZone");
    }

    /** The tenant's mail domain (TenantDomain), or null. */
    public @Nullable String getTenantDomain() {
        return record.getString("TenantDomain");
    }

    /** The zones the tenant is served in (Zones: [{Zone}]); empty when the record lists none. */
    public @NonNull List<String> getZones() {
        return record.getList("Zones", Document.class, List.of()).stream().map(z -> z.getString("Zone"))
            .filter(z -> z != null && !z.isEmpty()).collect(Collectors.toList());
    }

    /** The zone users of the tenant log in to unless they ask for another (DefaultZone), or null. */
    public @Nullable String getDefaultZone() {
        return record.getString("DefaultZone");
    }

    /** Whether every user of the tenant must pass multi-factor authentication (MfaRequired). */
    public boolean isMfaRequired() {
        return CloudRecords.bool(record, "MfaRequired");
    }

    /** The tenant's client switches record (ClientSwitches), or null. */
    public @Nullable Document getClientSwitches() {
        return record.get("ClientSwitches", Document.class);
    }

    /** The base tenant whose shared rows (e.g. system messages) this tenant also sees; the tenant itself if none. */
    public @NonNull String getBaseTenant() {
        String base = record.getString("BaseTenant");
        return base == null || base.isEmpty() ? tenantId() : base;
    }

    /** The tenant's default country code (ISO 3166), or null. */
    public @Nullable String getDefaultCountry() {
        return record.getString("DefaultCountry");
    }

    /** The tenant's default language tag (BCP 47), or null. */
    public @Nullable String getDefaultLanguageTag() {
        return record.getString("DefaultLanguageTag");
    }

    /** The language tags the tenant supports; the default language alone when the record lists none. */
    public @NonNull List<String> getSupportedLanguageTags() {
        List<String> tags = record.getList("SupportedLanguageTags", String.class);
        if (tags != null) {
            return tags;
        }
        String dflt = getDefaultLanguageTag();
        return dflt == null ? List.of() : List.of(dflt);
    }
}
