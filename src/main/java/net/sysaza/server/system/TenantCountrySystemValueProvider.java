/*
 * Supplies TENANT_COUNTRY_CODE by reading the default country from the tenant data held in the
 * NwContext.
 */
package net.sysaza.server.system;

import java.util.Collection;
import java.util.Set;

import net.sysaza.cloudadmin.NwSysCloudAdminException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Provides the tenant's default country code
 */
public class TenantCountrySystemValueProvider implements SystemValueProvider<String> {

    public Collection<SystemValueKey> getProvidedSystemValues() {
        return Set.of(SystemValueKey.TENANT_COUNTRY_CODE);
    }

    @Override
    public String getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwCtx)
            throws NwSysCloudAdminException {
        // The value is whatever the tenant data stores as its default country; nothing here
        // formats or checks it, and a null stored value is returned as null.
        return nwCtx.getTenantData().getDefaultCountry();
    }

}
