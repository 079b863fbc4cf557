/*
 * Supplies the LIFECYCLE system value by reading the lifecycle name from the caller's NwContext;
 * the system-values framework uses getProvidedSystemValues to learn which key this provider
 * answers.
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
 * Provides the lifecycle where we're currently running in
 */
public class LifecycleSystemValueProvider implements SystemValueProvider<String> {

    public Collection<SystemValueKey> getProvidedSystemValues() {
        // Set.of gives an immutable one-element set, so callers cannot add keys to it.
        return Set.of(SystemValueKey.LIFECYCLE);
    }

    @Override
    public String getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwCtx)
            throws NwException {
        return nwCtx.getLifecycle();
    }

}
