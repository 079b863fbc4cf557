/*
 * Supplies the NOW system value as the current date-time string from NwDateUtils, computed again
 * on every getValue call.
 */
package net.sysaza.server.system;

import java.util.Collection;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Provides the current date time in ISO date time format
 */
public class NowSystemValueProvider implements SystemValueProvider<String> {

    public Collection<SystemValueKey> getProvidedSystemValues() {
        return Set.of(SystemValueKey.NOW);
    }

    @Override
    public String getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwCtx) throws NwException {
        // The value comes from the clock, so two calls, even within one request, can return
        // different and later timestamps.
        return NwDateUtils.toISODateTimeNow();
    }

}
