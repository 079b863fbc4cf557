package net.sysaza.asynctasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The async task service of async servers: a processor pass polls the queued tasks (table {@value #TABLE},
 * BdmType TENANT, field TaskStatus "Queued"), claims as many as it has free threads (TaskStatus "Running",
 * ExecutorId) and runs each with its {@link TaskProcessor} (field TaskType) for the user who queued it (User, Tenant,
 * Zone, Lifecycle), ending it "Completed" or "Failed" with TaskResults; a recovery pass logs the running tasks of
 * other executors. Tasks are queued with {@link #submit}.
 */
public final class AsyncTaskService {

    static final String TABLE = "znwAsyncTasks";
    private static final Map.Entry<String, BdmType> ENTRY = Map.entry(TABLE, BdmType.TENANT);
    private static final Map<String, NwDataFieldType> TYPE_MAP = Map.of("TaskStatus", NwDataFieldType.TEXT);
    /**
     * getDebugString locks this instance, so it reads executor, threads and localId under the same
     * lock that start and stop hold.
     */
    private static final AsyncTaskService INSTANCE = new AsyncTaskService();

    private ScheduledExecutorService executor;
    private int threads;
    private String localId;
    /**
     * The number of claimed tasks not yet ended. It goes up before a task is handed to the pool
     * and down in runTask's finally block, so a pass never claims more than `threads` tasks.
     */
    private final AtomicInteger running = new AtomicInteger();

    /** What runs a task: a class with a public no-argument constructor, named in the task record. */
    public interface TaskProcessor {
        /**
         * @param ctx the context of the user who queued the task
         * @param details the task's details
         * @return the task's results
         * @throws Exception when the task fails
         */
        Document execute(NwContext ctx, Document details) throws Exception;
    }

    private AsyncTaskService() {
    }

    /**
     * @return the service of this server
     */
    public static AsyncTaskService getExecutionInstance() {
        return INSTANCE;
    }

    /**
     * @return a one-line description of the service's state for the start log
     */
    public static String getDebugString() {
        synchronized (INSTANCE) {
            return String.format("%-22s%s", "Async Task Service:", INSTANCE.executor == null ? "not started"
                : String.format("started (%d threads, executor %s)", INSTANCE.threads, INSTANCE.localId));
        }
    }

    /**
     * Starts the processor and recovery passes; the initial delays are staggered by up to their own length so that
     * servers started together do not poll together. Does nothing when already started.
     * @param threads processor threads
     * @param procInitialMs processor initial delay
     * @param procIntervalMs processor interval
     * @param recInitialMs recovery initial delay
     * @param recIntervalMs recovery interval
     * @param localId identifies this executor in the task records
     */
    public synchronized void start(int threads, long procInitialMs, long procIntervalMs, long recInitialMs,
        long recIntervalMs, String localId) {
        if (executor != null) {
            return;
        }
        // A thread count of zero or below becomes 1.
        this.threads = Math.max(1, threads);
        this.localId = localId;
        // The pool has one thread more than the task count. At most `threads` tasks run at once,
        // so one thread always stays free for the two passes.
        executor = Executors.newScheduledThreadPool(this.threads + 1, new NamedThreadFactory("AsyncTask-"));
        // scheduleWithFixedDelay refuses a delay of zero or below, so the interval is raised to at
        // least 1 ms.
        executor.scheduleWithFixedDelay(() -> pass("processor", this::processorPass), stagger(procInitialMs),
            Math.max(1, procIntervalMs), TimeUnit.MILLISECONDS);
        executor.scheduleWithFixedDelay(() -> pass("recovery", this::recoveryPass), stagger(recInitialMs),
            Math.max(1, recIntervalMs), TimeUnit.MILLISECONDS);
    }

    /**
     * @return whether the passes are running
     */
    public synchronized boolean isStarted() {
        return executor != null;
    }

    /**
     * Stops the passes and waits for a running one; does nothing when never started.
     * @param isTest wait at most 1 second (test servers)
     * @param timeoutSec seconds to wait
     */
    public synchronized void stop(boolean isTest, int timeoutSec) {
        if (executor == null) {
            return;
        }
        executor.shutdown();
        try {
            // If the wait times out, shutdownNow interrupts the tasks still running.
            if (!executor.awaitTermination(isTest ? 1 : timeoutSec, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            executor.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
        // A null executor lets a later start build a new pool.
        executor = null;
        NwServerLogger.info(() -> "Async task service stopped.");
    }

    /**
     * Queues a task in the context's transaction: an async server runs it once the caller commits.
     * @param ctx the context of the user the task runs for
     * @param processor what runs the task
     * @param details the task's details
     * @return the task record's nwId
     * @throws NwException when the write fails
     */
    public String submit(NwContext ctx, Class<? extends TaskProcessor> processor, Document details)
        throws NwException {
        Document task = new Document("TaskType", processor.getName()).append("TaskStatus", "Queued")
            .append("TaskDetails", details).append("User", ctx.getUser()).append("Tenant", ctx.getTenant())
            .append("Zone", ctx.getZone()).append("Lifecycle", ctx.getLifecycle());
        // The insert uses the caller's connection and does not commit, so no server sees the task
        // before the caller commits.
        return new NwDbInsertStatement(ctx, ENTRY, task).execute(ctx.getDbConnection()).getString("nwId");
    }

    private static long stagger(long initialMs) {
        // nextLong needs a positive bound, hence max(1, ...). Examples: 1000 gives 1000 to 1999
        // ms, and 0 gives 0.
        return initialMs + ThreadLocalRandom.current().nextLong(Math.max(1, initialMs));
    }

    private interface Pass {
        void run() throws NwException;
    }

    private static void pass(String name, Pass pass) {
        // In shutdown mode a pass does nothing and claims nothing new.
        if (ConfigProperties.getShutdownMode()) {
            return;
        }
        NwServerLogger.setContext("AsyncTask", "AsyncTask");
        // Nothing may escape a pass: an exception from a fixed-delay task cancels all its later
        // runs.
        try {
            pass.run();
        } catch (Exception ex) {
            NwServerLogger.warning(() -> "Async task " + name + " pass failed: " + ex.getMessage(), ex);
        }
    }

    private void processorPass() throws NwException {
        // Example: 4 threads with 3 running leaves 1 free, so at most 1 task is read. With no free
        // thread, nothing is queried.
        int free = threads - running.get();
        List<Document> queued = free <= 0 ? List.of() : findTasks(new Document("TaskStatus", "Queued"), free);
        if (!queued.isEmpty()) {
            NwServerLogger.debug(() -> "Async task processor: queued task(s) " + ids(queued));
        }
        for (Document task : queued) {
            // The claim succeeds only if the record is still Queued. When two servers read the
            // same task, only the one whose update changes one row runs it.
            if (setStatus(task.getString("nwId"), "Queued", new Document("TaskStatus", "Running")
                .append("ExecutorId", localId))) {
                running.incrementAndGet();
                try {
                    executor.execute(() -> runTask(task));
                } catch (RuntimeException ex) {
                    //  The service stopped meanwhile: the task goes back to the queue.
                    running.decrementAndGet();
                    setStatus(task.getString("nwId"), "Running", new Document("TaskStatus", "Queued")
                        .append("ExecutorId", null));
                    // The exception is rethrown so pass logs it. The remaining tasks of this batch
                    // stay Queued.
                    throw ex;
                }
            }
        }
    }

    /** Runs one claimed task and stores its end state and results. */
    private void runTask(Document task) {
        String taskId = task.getString("nwId");
        NwServerLogger.setContext(task.getString("Tenant"), task.getString("User"));
        String status = "Completed";
        Document results;
        try (NwContext ctx = new NwUserContextBuilder(task.getString("User")).setTenant(task.getString("Tenant"))
            .setZone(task.getString("Zone")).setLifecycle(task.getString("Lifecycle")).setAsyncType(true).build()) {
            // An unknown class, a class that is not a TaskProcessor, or one without a public
            // no-argument constructor all end the task as Failed.
            TaskProcessor processor = Class.forName(task.getString("TaskType"), false, getClass().getClassLoader())
                .asSubclass(TaskProcessor.class).getConstructor().newInstance();
            // A task without TaskDetails gets an empty document.
            results = processor.execute(ctx, task.get("TaskDetails", new Document()));
        } catch (Exception ex) {
            NwServerLogger.warning(() -> "Async task " + taskId + " failed: " + ex.getMessage(), ex);
            status = "Failed";
            // A null message is stored as "null".
            results = new Document("ErrorMessage", String.valueOf(ex.getMessage()));
        }
        try {
            // This write only succeeds if the task is still Running; otherwise no row changes and
            // the returned result is ignored.
            setStatus(taskId, "Running", new Document("TaskStatus", status).append("TaskResults", results));
            String end = status;
            NwServerLogger.info(() -> "Async task " + taskId + " (" + task.getString("TaskType") + ") " + end);
        } catch (Exception ex) {
            NwServerLogger.error("Async task " + taskId + " could not be ended: " + ex.getMessage(), ex);
        } finally {
            // The slot is freed even when the end state cannot be written.
            running.decrementAndGet();
        }
    }

    private static boolean setStatus(String taskId, String from, Document fields) throws NwException {
        NwContext sysCtx = NwSystemContext.getSysCtx();
        try (NwDbConnection conn = NwDbConnection.getConnection(sysCtx, BdmType.TENANT)) {
            // The update is a compare-and-set: it matches on nwId and the expected status across
            // all tenants. Patch mode merges the given fields into the record.
            int rows = new NwDbUpdateStatementLowLevelBuilder(sysCtx, ENTRY, fields).setPatchMode(true)
                .setSkipTenancy(true).setNwIdFilterCriteria(taskId).setFilterCriteria(new Document("TaskStatus", from))
                .setFieldTypeMap(TYPE_MAP).build().execute(conn);
            // The commit happens at once, so other servers see the claim or end state before the
            // task runs.
            conn.commit();
            return rows == 1;
        }
    }

    /**
     * This pass only logs, and it looks at no more than 100 running tasks; nothing is queued
     * again.
     */
    private void recoveryPass() throws NwException {
        List<Document> orphans = findTasks(new Document("TaskStatus", "Running"), 100).stream()
            .filter(task -> !StringUtils.equals(task.getString("ExecutorId"), localId)).toList();
        if (!orphans.isEmpty()) {
            NwServerLogger.debug(() -> "Async task recovery: running task(s) of other executors " + ids(orphans));
        }
    }

    private static List<Document> findTasks(Document filter, int limit) throws NwException {
        NwContext sysCtx = NwSystemContext.getSysCtx();
        List<Document> tasks = new ArrayList<>();
        try (NwDbConnection conn = NwDbConnection.getConnection(sysCtx, BdmType.TENANT);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(sysCtx, ENTRY).setFieldTypeMap(TYPE_MAP)
                 .setFilterCriteria(filter).setPaging(new Paging(limit, 0)).build().execute(conn)) {
            while (rs.hasNext()) {
                tasks.add(rs.next());
            }
        }
        return tasks;
    }

    private static String ids(List<Document> tasks) {
        return String.join(", ", tasks.stream().map(task -> task.getString("nwId")).toList());
    }
}
