package net.sysaza.batch;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.sysaza.debugging.batch.DebuggerBatchJob;
import net.sysaza.generationhandler.CodeGenerator;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Polls the batch job records for queued jobs of this server's job types (schedule pass) and runs them, as many at
 * once as its threads, each for the user who queued it: debug sessions ({@link BatchJobType#V2_DEBUG}) with
 * {@link DebuggerBatchJob}, report renders ({@link BatchJobType#REPORT_EXEC}) with
 * {@link ReportExecution#runRenderJob}, generation jobs with the {@link CodeGenerator}. A job moves QUEUED, RUNNING, then
 * COMPLETED or FAILED with its results. It also polls for running jobs of those types owned by other servers
 * (adopter pass) and logs them.
 */
public class BatchJobScheduler extends BatchPoller {

    private final BatchJobRepository repository;
    private Set<BatchJobType> jobTypes = EnumSet.noneOf(BatchJobType.class);
    private int scheduleDelaySec = 2;
    private int adopterDelaySec = 300;
    private int threads = 1;
    private final AtomicInteger running = new AtomicInteger();
    private ExecutorService workers;

    BatchJobScheduler(BatchJobRepository repository) {
        super("BatchJobScheduler");
        this.repository = repository;
    }

    synchronized void configure(List<BatchJobType> types, int scheduleDelaySec, int adopterDelaySec, int threads) {
        this.jobTypes = types.isEmpty() ? EnumSet.noneOf(BatchJobType.class) : EnumSet.copyOf(types);
        this.scheduleDelaySec = scheduleDelaySec;
        this.adopterDelaySec = adopterDelaySec;
        this.threads = Math.max(1, threads);
    }

    @Override
    void schedulePasses() {
        if (jobTypes.isEmpty()) {
            NwServerLogger.info(() -> "Batch job scheduler: no job types for this server, nothing to poll.");
            return;
        }
        List<String> typeNames = jobTypes.stream().map(Enum::name).toList();
        NwServerLogger.info(() -> "Batch job scheduler polls job types " + typeNames);
        ExecutorService pool = Executors.newFixedThreadPool(threads, new NamedThreadFactory("BatchJob-"));
        workers = pool;
        every(scheduleDelaySec, "schedule", () -> {
            int free = threads - running.get();
            List<Document> queued = free <= 0 ? List.of()
                : repository.findJobs(jobFilter(BatchJobStatus.QUEUED, typeNames), free);
            if (!queued.isEmpty()) {
                NwServerLogger.debug(() -> "Batch job scheduler: queued job(s) " + ids(queued));
            }
            for (Document job : queued) {
                if (repository.claimJob(job.getString("nwId"))) {
                    running.incrementAndGet();
                    pool.submit(() -> runJob(job));
                }
            }
        });
        every(adopterDelaySec, "adopter", () -> {
            List<Document> orphans = repository.findJobs(jobFilter(BatchJobStatus.RUNNING, typeNames), 100).stream()
                .filter(job -> !StringUtils.equals(job.getString(BatchJobRepository.OWNER),
                    ConfigProperties.getLocalRunId()))
                .toList();
            if (!orphans.isEmpty()) {
                NwServerLogger.debug(() -> "Batch job scheduler: running job(s) of other servers " + ids(orphans));
            }
        });
    }

    /** Runs one claimed job and stores its end state and results. */
    private void runJob(Document job) {
        String jobId = job.getString("nwId");
        NwServerLogger.setContext(job.getString("Tenant"), job.getString("User"));
        try {
            Document details = job.get(BatchJobRepository.JOB_DETAILS, new Document());
            BatchJobType type = BatchJobType.valueOf(job.getString(BatchJobRepository.JOB_TYPE));
            BatchJobStatus status = BatchJobStatus.COMPLETED;
            Document results;
            try (NwContext ctx = new NwUserContextBuilder(job.getString("User")).setTenant(job.getString("Tenant"))
                .setZone(job.getString("Zone")).setLifecycle(job.getString("Lifecycle")).setAsyncType(true).build()) {
                results = type == BatchJobType.V2_DEBUG ? new DebuggerBatchJob(jobId).run(ctx, details)
                    : type == BatchJobType.REPORT_EXEC ? ReportExecution.runRenderJob(ctx, details)
                    : CodeGenerator.generate(type.name(), details);
            } catch (Exception ex) {
                NwServerLogger.warning(() -> "Batch job " + jobId + " failed: " + ex.getMessage(), ex);
                status = BatchJobStatus.FAILED;
                results = new Document("ErrorMessages", NwException.checkException(ex).getMessageList(null).stream()
                    .map(m -> m.toEndpointContractDocument()).toList());
            }
            repository.finishJob(jobId, status, results);
            BatchJobStatus end = status;
            NwServerLogger.info(() -> "Batch job " + jobId + " (" + type + ") " + end.getLabel());
        } catch (Exception ex) {
            NwServerLogger.error("Batch job " + jobId + " could not be ended: " + ex.getMessage(), ex);
        } finally {
            running.decrementAndGet();
        }
    }

    /**
     * Stops polling, lets running jobs finish within the timeout, and stops the workers.
     * @param timeout how long to wait
     * @param unit the unit of timeout
     */
    @Override
    public synchronized void shutdown(int timeout, TimeUnit unit) {
        super.shutdown(timeout, unit);
        if (workers != null) {
            workers.shutdown();
            try {
                workers.awaitTermination(timeout, unit);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            workers = null;
        }
    }

    /**
     * Stops scheduling further passes; a pass already running completes.
     */
    public void stop() {
        cancelPasses();
    }

    private static Document jobFilter(BatchJobStatus status, List<String> typeNames) {
        return new Document(BatchJobRepository.JOB_STATUS, status.name())
            .append(BatchJobRepository.JOB_TYPE, new Document("$in", typeNames));
    }

    private static String ids(List<Document> jobs) {
        return jobs.stream().map(job -> job.getString("nwId") + "(" + job.getString(BatchJobRepository.JOB_TYPE) + ")")
            .collect(Collectors.joining(", "));
    }
}
