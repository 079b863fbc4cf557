/*
 * Supplies TENANT_LANGUAGE_CODE from the tenant data in the NwContext, returning the tenant's
 * default language tag as a string.
 */
package net.sysaza.server.system;

import java.util.Collection;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Provides the tenant's default language tag.
 */
public class TenantLanguageSystemValueProvider implements SystemValueProvider<String> {

    public Collection<SystemValueKey> getProvidedSystemValues() {
        return Set.of(SystemValueKey.TENANT_LANGUAGE_CODE);
    }

    @Override
    public String getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwCtx) {
        // Unlike the country provider, this override declares no checked exceptions, so it cannot
        // pass a checked exception to its callers.
        return nwCtx.getTenantData().getDefaultLanguageTag();
    }

}
