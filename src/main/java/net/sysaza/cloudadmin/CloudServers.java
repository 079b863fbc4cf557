package net.sysaza.cloudadmin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A server record (CLOUDAUTH table {@value #TABLE}, key field {@value #KEY_FIELD}): the roles and settings of one
 * server instance, read at start when NW_SERVER_ID is given. Records are cached by server name.
 */
public final class CloudServers {

    /** Table of the server records. */
    public static final String TABLE = "znwServers";
    /** Key field of the server records. */
    public static final String KEY_FIELD = "ServerName";

    private static final Map<String, CloudServers> CACHE = new ConcurrentHashMap<>();

    private final Document record;

    private CloudServers(Document record) {
        this.record = record;
    }

    /**
     * The record of the named server; null for a null or empty name and for a name that has no record.
     *
     * @throws NwException when the record cannot be read
     */
    public static @Nullable CloudServers createSvrDetails(@Nullable String serverName) throws NwException {
        if (StringUtils.isEmpty(serverName)) {
            return null;
        }
        CloudServers cached = CACHE.get(serverName);
        if (cached != null) {
            return cached;
        }
        Document record = CloudRecords.read(TABLE, KEY_FIELD, serverName);
        if (record == null) {
            return null;
        }
        CloudServers server = new CloudServers(record);
        CACHE.put(serverName, server);
        return server;
    }

    /** Drops the cached server records. */
    public static void resetCache() {
        CACHE.clear();
    }

    /** Passes the record's "Properties" sub-document (empty if absent) to {@link ConfigProperties#setProperties}. */
    public void setCacheProperties() {
        Document properties = record.get("Properties", Document.class);
        ConfigProperties.setProperties(properties == null ? new Document() : properties);
    }

    /** The user that the server's system context runs as. */
    public @Nullable String getSystemUser() {
        return record.getString("SystemUser");
    }

    /** The server's system zone. */
    public @Nullable String getDefaultZone() {
        return record.getString("DefaultZone");
    }

    /** The trace limit. */
    public int getTraceLimit() {
        return CloudRecords.integer(record, "TraceLimit");
    }

    /** The release the server runs. */
    public @Nullable String getRelease() {
        return record.getString("Release");
    }

    /** Name of the ActiveMQ cluster the server connects to. */
    public @Nullable String getMQClusterName() {
        return record.getString("MQClusterName");
    }

    /** The audit buffer size. */
    public int getAuditBuffer() {
        return CloudRecords.integer(record, "AuditBuffer");
    }

    /** The zones this server serves, as text. */
    public @Nullable String getServerZones() {
        return CloudRecords.text(record, "ServerZones");
    }

    /** The authentication server this server uses. */
    public @Nullable String getAuthServer() {
        return record.getString("AuthServer");
    }

    /** Whether the server runs application tests. */
    public boolean getAppTest() {
        return CloudRecords.bool(record, "AppTest");
    }

    /** Whether the server runs asynchronous jobs. */
    public boolean getAsyncJobProcessor() {
        return CloudRecords.bool(record, "AsyncJobProcessor");
    }

    /** Whether the server runs the workflow engine. */
    public boolean getWorkflowServer() {
        return CloudRecords.bool(record, "WorkflowServer");
    }

    /** Whether the server serves notifications. */
    public boolean getNotificationServer() {
        return CloudRecords.bool(record, "NotificationServer");
    }

    /** Whether the server serves authentication. */
    public boolean getAuthenticationServer() {
        return CloudRecords.bool(record, "AuthenticationServer");
    }

    /** Whether the server generates applications and logic blocks. */
    public boolean getGenServer() {
        return CloudRecords.bool(record, "GenServer");
    }

    /** Number of threads for asynchronous jobs. */
    public int getGeThreads() {
        return CloudRecords.integer(record, "GeThreads");
    }

    /** Whether the server serves the API. */
    public boolean getApiServer() {
        return CloudRecords.bool(record, "ApiServer");
    }

    /** Whether the server serves reporting. */
    public boolean isReportingServer() {
        return CloudRecords.bool(record, "ReportingServer");
    }

    /** Whether the server runs the job scheduler. */
    public boolean getSchedulerServer() {
        return CloudRecords.bool(record, "SchedulerServer");
    }

    /** The port the server listens on, as text (null when the record has none). */
    public @Nullable String getInternalPort() {
        return CloudRecords.text(record, "InternalPort");
    }

    /** Whether memory (stack) tracking is on. */
    public boolean getTrackMemory() {
        return CloudRecords.bool(record, "TrackMemory");
    }

    /** Whether logic-block execution times are recorded. */
    public boolean getRecordLbExeTime() {
        return CloudRecords.bool(record, "RecordLbExeTime");
    }

    /** The server's log level name ("Error", "Info", "Debug", ...). */
    public @Nullable String getLogLevel() {
        return record.getString("LogLevel");
    }
}
