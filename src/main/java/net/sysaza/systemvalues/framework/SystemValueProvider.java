package net.sysaza.systemvalues.framework;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Supplies the values of some system value keys; implementations are registered for ServiceLoader in
 * META-INF/services/net.sysaza.systemvalues.framework.SystemValueProvider.
 *
 * @param <T> the type of the values
 */
public interface SystemValueProvider<T> {

    /** @return the keys this provider supplies. */
    Collection<SystemValueKey> getProvidedSystemValues();

    /**
     * @param systemValueKey one of the provided keys
     * @param nwCtx the caller's context
     * @return the key's value for the caller
     */
    T getValue(@NonNull SystemValueKey systemValueKey, @NonNull NwContext nwCtx) throws NwException;
}
