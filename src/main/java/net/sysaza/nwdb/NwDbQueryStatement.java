package net.sysaza.nwdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A built SELECT over a records table, with its bind values; made by {@code NwDbQueryStatementLowLevelBuilder}.
 */
public class NwDbQueryStatement {

    final String sql;
    final List<Object> binds;
    private final int fetchSize;

    /** A statement running {@code sql} with {@code binds}; a positive {@code fetchSize} streams the rows. */
    public NwDbQueryStatement(final @NonNull String sql, final @NonNull List<Object> binds, final int fetchSize) {
        this.sql = sql;
        this.binds = List.copyOf(binds);
        this.fetchSize = fetchSize;
    }

    /** Runs the query on {@code conn}; the rows are read as the result set is iterated. */
    public @NonNull NwDbQueryResultSet execute(final @NonNull NwDbConnection conn) throws NwException {
        PreparedStatement ps = null;
        try {
            ps = prepare(conn, sql, binds);
            if (fetchSize > 0) {
                ps.setFetchSize(fetchSize);
            }
            return new NwDbQueryResultSet(ps, ps.executeQuery());
        } catch (SQLException ex) {
            try {
                if (ps != null) {
                    ps.close();
                }
            } catch (SQLException closeEx) {
                ex.addSuppressed(closeEx);
            }
            throw new NwException("Database query failed: " + ex.getMessage(), ex);
        }
    }

    /** A prepared statement of {@code sql} on {@code conn} with {@code binds} set. */
    static PreparedStatement prepare(final NwDbConnection conn, final String sql, final List<Object> binds)
            throws SQLException {
        NwServerLogger.trace(() -> "SQL: " + sql + " " + binds);
        PreparedStatement ps = conn.getJdbcConnection().prepareStatement(sql);
        for (int i = 0; i < binds.size(); i++) {
            ps.setObject(i + 1, binds.get(i));
        }
        return ps;
    }
}
