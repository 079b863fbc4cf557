package net.sysaza.nwdb.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The JDBC side of the database: the HikariCP pool on {@code ConfigProperties.getDb()} and plain driver
 * connections. Creating the pool ensures the schemas and loads the seed data ({@link NwDbSeedLoader}).
 */
public final class NwDbJDBCConnection {

    private static final int DEFAULT_POOL_SIZE = 10;
    private static final int DEFAULT_MIN_IDLE = 2;

    private static volatile HikariDataSource pool;

    private NwDbJDBCConnection() {
    }

    /**
     * Creates the pool with {@code size} connections ({@code minIdle} kept idle), or resizes it when it exists.
     *
     * @throws NwException when the database cannot be reached or prepared
     */
    public static synchronized void setPool(final int size, final int minIdle) throws NwException {
        if (pool == null) {
            pool = createPool(size, minIdle);
        } else {
            pool.getHikariConfigMXBean().setMaximumPoolSize(size);
            pool.getHikariConfigMXBean().setMinimumIdle(Math.min(minIdle, size));
        }
    }

    /** A pooled connection (autocommit off); the pool is created with a default size on first use. */
    public static @NonNull Connection getPooledConnection() throws NwException {
        HikariDataSource ds = pool;
        if (ds == null) {
            synchronized (NwDbJDBCConnection.class) {
                if (pool == null) {
                    pool = createPool(DEFAULT_POOL_SIZE, DEFAULT_MIN_IDLE);
                }
                ds = pool;
            }
        }
        try {
            return ds.getConnection();
        } catch (SQLException ex) {
            throw new NwException("Cannot get a database connection: " + ex.getMessage(), ex);
        }
    }

    /** A new connection straight from the driver, outside the pool (autocommit off). */
    public static @NonNull Connection getDriverConnection() throws NwException {
        try {
            Connection conn = DriverManager.getConnection(ConfigProperties.getDb(), ConfigProperties.getGUser(),
                    ConfigProperties.getGPwd());
            conn.setAutoCommit(false);
            return conn;
        } catch (SQLException ex) {
            throw new NwException("Cannot connect to the database: " + ex.getMessage(), ex);
        }
    }

    /** Number of pool connections in use (0 before the pool exists). */
    public static int getConnectionCount() {
        HikariDataSource ds = pool;
        return ds == null || ds.getHikariPoolMXBean() == null ? 0 : ds.getHikariPoolMXBean().getActiveConnections();
    }

    /** Maximum size of the pool (the default size before the pool exists). */
    public static int getMaxAvailableConnections() {
        HikariDataSource ds = pool;
        return ds == null ? DEFAULT_POOL_SIZE : ds.getMaximumPoolSize();
    }

    private static HikariDataSource createPool(final int size, final int minIdle) throws NwException {
        HikariConfig cfg = new HikariConfig();
        cfg.setPoolName("NwDbPool");
        cfg.setJdbcUrl(ConfigProperties.getDb());
        cfg.setUsername(ConfigProperties.getGUser());
        cfg.setPassword(ConfigProperties.getGPwd());
        cfg.setMaximumPoolSize(size);
        cfg.setMinimumIdle(Math.min(minIdle, size));
        cfg.setAutoCommit(false);
        HikariDataSource ds;
        try {
            ds = new HikariDataSource(cfg);
        } catch (RuntimeException ex) {
            throw new NwException("Cannot create the database pool on " + ConfigProperties.getDb() + ": "
                    + ex.getMessage(), ex);
        }
        try (Connection conn = ds.getConnection()) {
            NwDbSeedLoader.prepare(conn);
        } catch (SQLException | NwException ex) {
            ds.close();
            throw new NwException("Cannot prepare the database: " + ex.getMessage(), ex);
        }
        NwServerLogger.info(() -> "Database pool created: " + size + " connections on " + ConfigProperties.getDb());
        return ds;
    }
}
