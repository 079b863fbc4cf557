package net.sysaza.server.endpoints;

import net.sysaza.utilities.exceptions.NwException;

/**
 * The body of a reporting request: turns the request's context into the response.
 *
 * @param <T> the input (the request's context).
 * @param <R> the response.
 */
@FunctionalInterface
public interface ReportRequestProcessor<T, R>
{
    /**
     * @param input the input.
     * @return the response.
     */
    R apply(T input) throws NwException;
}
