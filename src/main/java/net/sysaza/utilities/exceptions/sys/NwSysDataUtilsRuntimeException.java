package net.sysaza.utilities.exceptions.sys;

import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An {@link NwSysDataUtilsException} thrown where no checked exception may be: it carries the cause's message.
 */
public class NwSysDataUtilsRuntimeException extends NwRuntimeException {

    /** An exception carrying {@code cause}. */
    public NwSysDataUtilsRuntimeException(final @NonNull NwSysDataUtilsException cause) {
        super(cause.getMessage(), cause);
    }
}
