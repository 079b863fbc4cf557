package net.sysaza.batch;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Polls the batch job records for queued jobs of this server's job types (schedule pass) and for running jobs of
 * those types owned by other servers (adopter pass), and logs what it finds.
 */
public class BatchJobScheduler extends BatchPoller {

    private final BatchJobRepository repository;
    private Set<BatchJobType> jobTypes = EnumSet.noneOf(BatchJobType.class);
    private int scheduleDelaySec = 2;
    private int adopterDelaySec = 300;
    private int threads = 1;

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
        every(scheduleDelaySec, "schedule", () -> {
            List<Document> queued = repository.findJobs(jobFilter(BatchJobStatus.QUEUED, typeNames), threads);
            if (!queued.isEmpty()) {
                NwServerLogger.debug(() -> "Batch job scheduler: queued job(s) " + ids(queued));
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
