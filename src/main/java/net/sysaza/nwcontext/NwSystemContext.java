package net.sysaza.nwcontext;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;

/**
 * A context of the system itself: the system user ({@code ConfigProperties.getSystemUser()}: the server record's,
 * else the seeded "System"), no tenant, the system zone ({@code ConfigProperties.getSystemZone()}, else the seeded
 * {@link CloudZones#SYSTEM_ZONE}), all security checks skipped.
 * <p>{@link #getSysCtx()} is one instance shared by all threads and never closed: each thread gets its own connection
 * in autocommit mode, so writes through it are committed at once. {@link #getBootStrapCtx()} and
 * {@link #getSysCtxStartup()} are new contexts with their own transaction, closed by their callers.
 */
public class NwSystemContext extends NwContext {

    private static volatile NwSystemContext shared;

    /** Per-thread autocommit connections of the shared instance (null for the other instances). */
    private final Map<Thread, NwDbConnection> threadConnections;

    private NwSystemContext(boolean isShared) {
        this.threadConnections = isShared ? new HashMap<>() : null;
        this.user = ConfigProperties.getSystemUser();
        this.zone = StringUtils.defaultIfEmpty(ConfigProperties.getSystemZone(), CloudZones.SYSTEM_ZONE);
        this.lifecycle = ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_LIFECYCLE);
        this.skipAllSecurity = true;
    }

    /** The shared system context; callers never close it. */
    public static NwSystemContext getSysCtx() throws NwException {
        NwSystemContext ctx = shared;
        if (ctx == null) {
            synchronized (NwSystemContext.class) {
                ctx = shared;
                if (ctx == null) {
                    ctx = new NwSystemContext(true);
                    shared = ctx;
                }
            }
        }
        return ctx;
    }

    /** A new system context for bootstrap reads (server, tenant and zone records); the caller closes it. */
    public static NwContext getBootStrapCtx() throws NwException {
        return new NwSystemContext(false);
    }

    /** A new system context for the server start; the caller closes it. */
    public static NwContext getSysCtxStartup() throws NwException {
        return new NwSystemContext(false);
    }

    /** Drops the shared instance (it is rebuilt from the current configuration) and closes its connections. */
    static void resetShared() {
        NwSystemContext old;
        synchronized (NwSystemContext.class) {
            old = shared;
            shared = null;
        }
        if (old != null) {
            synchronized (old.threadConnections) {
                old.threadConnections.values().forEach(NwSystemContext::closeQuietly);
                old.threadConnections.clear();
            }
        }
    }

    @Override
    public NwDbConnection getDbConnection() throws NwException {
        if (threadConnections == null) {
            return super.getDbConnection();
        }
        Thread thread = Thread.currentThread();
        synchronized (threadConnections) {
            NwDbConnection conn = threadConnections.get(thread);
            if (conn != null && isOpen(conn)) {
                return conn;
            }
            // drop this thread's broken connection and those of threads that ended
            threadConnections.entrySet().removeIf(e -> {
                boolean stale = e.getKey() == thread || !e.getKey().isAlive();
                if (stale) {
                    closeQuietly(e.getValue());
                }
                return stale;
            });
            conn = NwDbConnection.getUncachedConnection(this, BdmType.TENANT);
            try {
                conn.getJdbcConnection().setAutoCommit(true);
            } catch (SQLException ex) {
                closeQuietly(conn);
                throw new NwException("Cannot switch the system context's connection to autocommit.", ex);
            }
            threadConnections.put(thread, conn);
            return conn;
        }
    }

    @Override
    public void commit() throws NwException {
        if (threadConnections == null) {
            super.commit();
        }
        // shared instance: every statement is already committed (autocommit)
    }

    @Override
    public void rollback(String reason) throws NwException {
        if (threadConnections == null) {
            super.rollback(reason);
        } else {
            NwServerLogger.warning(() -> "Rollback requested on the shared system context (autocommit; nothing is "
                + "rolled back): " + reason);
        }
    }

    @Override
    public void setSavePoint(String savePointName) throws NwException {
        requireOwnTransaction();
        super.setSavePoint(savePointName);
    }

    @Override
    public void rollbackSavePoint() throws NwException {
        requireOwnTransaction();
        super.rollbackSavePoint();
    }

    @Override
    public void close() throws NwException {
        if (threadConnections == null) {
            super.close();
        }
        // the shared instance is never closed; its connections are released by resetCache()
    }

    private void requireOwnTransaction() throws NwException {
        if (threadConnections != null) {
            throw new NwException("The shared system context runs in autocommit mode and has no save points.");
        }
    }

    private static boolean isOpen(NwDbConnection conn) {
        try {
            return !conn.getJdbcConnection().isClosed();
        } catch (Exception ex) {
            return false;
        }
    }

    private static void closeQuietly(NwDbConnection conn) {
        try {
            conn.close();
        } catch (Exception ex) {
            NwServerLogger.trace(() -> "Closing a system context connection failed: " + ex.getMessage());
        }
    }
}
