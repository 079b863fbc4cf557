package net.sysaza.utilities.function;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A function that may throw {@link NwException}.
 *
 * @param <T> the argument type.
 * @param <R> the result type.
 */
@FunctionalInterface
public interface NwFunction<T, R>
{
    /**
     * @param t the argument.
     * @return the result.
     * @throws NwException when the function fails.
     */
    R apply(T t) throws NwException;
}
