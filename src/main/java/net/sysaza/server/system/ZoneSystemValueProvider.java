/*
 * Supplies the ZONE system value, read from the NwContext of the current request, for the
 * system-values framework.
 */
package net.sysaza.server.system;

import java.util.Collection;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Provides the zone this request is made for
 */
public class ZoneSystemValueProvider implements SystemValueProvider<String> {

    public Collection<SystemValueKey> getProvidedSystemValues() {
        return Set.of(SystemValueKey.ZONE);
    }

    @Override
    public String getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwCtx)
            throws NwException {
        // The value comes straight from the context with no tenant lookup, so it is whatever zone
        // the context reports at the time of the call.
        return nwCtx.getZone();
    }

}
