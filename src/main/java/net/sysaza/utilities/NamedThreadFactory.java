package net.sysaza.utilities;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A thread factory whose threads are named prefix + a running number.
 */
public class NamedThreadFactory implements ThreadFactory
{
    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    /**
     * @param prefix the start of every thread name.
     */
    public NamedThreadFactory(final @NonNull String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(final @NonNull Runnable r) {
        return new Thread(r, prefix + count.incrementAndGet());
    }
}
