package net.sysaza.nwdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One JDBC connection with its own transaction (autocommit off), for a context. All BdmTypes live in the one
 * database, so any connection reaches every schema. {@link #close()} rolls back what is not committed and returns
 * the connection to the pool (or closes it when it is uncached).
 */
public class NwDbConnection implements AutoCloseable {

    private final NwContext ctx;
    private final Connection jdbc;
    private final String cacheName;
    private Savepoint savePoint;

    private NwDbConnection(final NwContext ctx, final Connection jdbc, final String cacheName) {
        this.ctx = ctx;
        this.jdbc = jdbc;
        this.cacheName = cacheName;
    }

    /**
     * Creates the connection pool (HikariCP), or resizes it when it already exists. Creating it ensures the
     * schemas and loads the seed data.
     */
    public static void setConnectionPool(final int size, final int minIdle) throws NwException {
        NwDbJDBCConnection.setPool(size, minIdle);
    }

    /** A pooled connection for {@code ctx}. */
    public static @NonNull NwDbConnection getConnection(final @NonNull NwContext ctx, final @NonNull BdmType type)
            throws NwException {
        return new NwDbConnection(ctx, NwDbJDBCConnection.getPooledConnection(), type.getSchema());
    }

    /** A pooled connection for {@code ctx}; every zone is served by the one database. */
    public static @NonNull NwDbConnection getConnection(final @NonNull NwContext ctx, final @NonNull BdmType type,
                                                        final @Nullable CloudZones zoneData) throws NwException {
        return getConnection(ctx, type);
    }

    /** A new connection outside the pool, straight from the driver. */
    public static @NonNull NwDbConnection getUncachedConnection(final @NonNull NwContext ctx,
                                                                final @NonNull BdmType type) throws NwException {
        return new NwDbConnection(ctx, NwDbJDBCConnection.getDriverConnection(), "uncached:" + type.getSchema());
    }

    /** The context the connection was opened for. */
    public @NonNull NwContext getCtx() {
        return ctx;
    }

    /** Name of the schema the connection was asked for ("uncached:" in front when outside the pool). */
    public @NonNull String getCacheName() {
        return cacheName;
    }

    /** The JDBC connection. */
    public @NonNull Connection getJdbcConnection() {
        return jdbc;
    }

    /** Commits the transaction (nothing to do in autocommit mode). */
    public void commit() throws NwException {
        try {
            if (!jdbc.getAutoCommit()) {
                jdbc.commit();
            }
            savePoint = null;
        } catch (SQLException ex) {
            throw new NwException("Commit failed: " + ex.getMessage(), ex);
        }
    }

    /** Rolls the transaction back (nothing to do in autocommit mode). */
    public void rollback() throws NwException {
        try {
            if (!jdbc.getAutoCommit()) {
                jdbc.rollback();
            }
            savePoint = null;
        } catch (SQLException ex) {
            throw new NwException("Rollback failed: " + ex.getMessage(), ex);
        }
    }

    /** Sets a save point that {@link #rollbackSavePoint()} returns to (an unnamed one when the name is empty). */
    public void setSavePoint(final @NonNull String name) throws NwException {
        try {
            savePoint = name.isEmpty() ? jdbc.setSavepoint() : jdbc.setSavepoint(name);
        } catch (SQLException ex) {
            throw new NwException("Setting save point " + name + " failed: " + ex.getMessage(), ex);
        }
    }

    /** Rolls back to the last save point. */
    public void rollbackSavePoint() throws NwException {
        if (savePoint == null) {
            throw new NwException("No save point to roll back to");
        }
        try {
            jdbc.rollback(savePoint);
        } catch (SQLException ex) {
            throw new NwException("Rollback to save point failed: " + ex.getMessage(), ex);
        }
    }

    /** Rolls back what is not committed and releases the connection. */
    @Override
    public void close() throws NwException {
        try (Connection c = jdbc) {
            if (!c.isClosed() && !c.getAutoCommit()) {
                c.rollback();
            }
        } catch (SQLException ex) {
            throw new NwException("Closing the database connection failed: " + ex.getMessage(), ex);
        }
    }
}
