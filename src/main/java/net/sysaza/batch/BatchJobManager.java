/*
 * Every delaySec seconds, counts the job records that are RUNNING and owned by this server's run
 * id and logs that count at trace level; the pass is scheduled by BatchPoller.start().
 */
package net.sysaza.batch;

import java.util.List;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/**
 * Watches the batch jobs that this server runs; a simple poller of the job records.
 */
public class BatchJobManager extends BatchPoller {

    private final BatchJobRepository repository;
    /**
     * Read only when start() schedules the pass, so configure() must run before start() to take
     * effect.
     */
    private int delaySec = 2;

    BatchJobManager(BatchJobRepository repository) {
        super("BatchJobManager");
        this.repository = repository;
    }

    synchronized void configure(int delaySec) {
        this.delaySec = delaySec;
    }

    @Override
    void schedulePasses() {
        every(delaySec, "running-jobs", () -> {
            // At most 100 records are fetched, so the logged count never exceeds 100.
            List<Document> running = repository.findJobs(new Document(BatchJobRepository.JOB_STATUS,
                BatchJobStatus.RUNNING.name()).append(BatchJobRepository.OWNER, ConfigProperties.getLocalRunId()), 100);
            NwServerLogger.trace(() -> "Batch job manager: " + running.size() + " running job(s) on this server.");
        });
    }
}
