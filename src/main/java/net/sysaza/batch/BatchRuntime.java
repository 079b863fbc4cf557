package net.sysaza.batch;

import java.util.List;

/**
 * The batch services of this server: one job manager, one job scheduler and the job repository. The manager and
 * scheduler exist from the start (not running) so that a stop is safe on servers that never started them.
 */
public final class BatchRuntime {

    private static final BatchRuntime SERVICES = new BatchRuntime();
    private final BatchJobRepository repository = new BatchJobRepository();
    private final BatchJobManager manager = new BatchJobManager(repository);
    private final BatchJobScheduler scheduler = new BatchJobScheduler(repository);

    private BatchRuntime() {
    }

    /**
     * @return the batch services of this server
     */
    public static BatchRuntime getServices() {
        return SERVICES;
    }

    /**
     * Sets the manager's poll delay.
     * @param delaySec seconds between polls
     * @return the manager, not yet started
     */
    public BatchJobManager initManager(int delaySec) {
        manager.configure(delaySec);
        return manager;
    }

    /**
     * Sets the scheduler's job types and delays.
     * @param jobTypes the job types this server runs
     * @param scheduleDelaySec seconds between schedule passes
     * @param adopterDelaySec seconds between adopter passes
     * @param threads the number of jobs run at once
     * @return the scheduler, not yet started
     */
    public BatchJobScheduler initScheduler(List<BatchJobType> jobTypes, int scheduleDelaySec, int adopterDelaySec,
        int threads) {
        scheduler.configure(jobTypes, scheduleDelaySec, adopterDelaySec, threads);
        return scheduler;
    }

    /** @return the job scheduler (never null) */
    public BatchJobScheduler getScheduler() {
        return scheduler;
    }

    /** @return the job manager (never null) */
    public BatchJobManager getManager() {
        return manager;
    }

    /** @return the job repository */
    public BatchJobRepository getRepository() {
        return repository;
    }
}
