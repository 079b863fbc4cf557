package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An {@link NwSysDataUtilsException} thrown where no checked exception may pass.
 */
public class NwSysDataUtilsRuntimeException extends NwRuntimeException {

    /** @param cause the data mapping failure. */
    public NwSysDataUtilsRuntimeException(final @NonNull NwSysDataUtilsException cause) {
        super(cause.getMessage(), cause);
    }
}
