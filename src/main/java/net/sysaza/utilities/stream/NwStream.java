package net.sysaza.utilities.stream;

import java.util.List;

import net.sysaza.utilities.exceptions.NwException;

/**
 * Iterates a list with an action that may throw NwException.
 */
public final class NwStream<T>
{
    /** An action on one element. */
    @FunctionalInterface
    public interface NwConsumer<T>
    {
        /** @param element the element. */
        void accept(T element) throws NwException;
    }

    private final List<T> elements;

    private NwStream(List<T> elements) {
        this.elements = elements;
    }

    /** @return the stream of the list's elements. */
    public static <T> NwStream<T> of(List<T> elements) {
        return new NwStream<>(elements);
    }

    /** Runs the action on each element in order; the first failure stops it and is thrown. */
    public void forEach(NwConsumer<? super T> action) throws NwException {
        for (T element : elements) {
            action.accept(element);
        }
    }
}
