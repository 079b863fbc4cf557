package net.sysaza.grizzly;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one work queue of Grizzly's worker thread pool. It must be a {@link BlockingQueue}: Grizzly's fixed thread
 * pool casts it. The health check reads its size.
 */
public final class WorkQueue {

    private static final BlockingQueue<Runnable> QUEUE = new LinkedBlockingQueue<>();

    private WorkQueue() {
    }

    /**
     * @return the shared worker queue
     */
    public static BlockingQueue<Runnable> getQueue() {
        return QUEUE;
    }

    /**
     * @return the number of requests waiting for a worker thread
     */
    public static int getQueueSize() {
        return QUEUE.size();
    }
}
