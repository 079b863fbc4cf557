package net.sysaza.nwdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A built data-changing statement (UPDATE or DELETE over a records table) with its bind values; made by the
 * update and delete low-level builders.
 */
public class NwDbUpdateStatement {

    final String sql;
    final List<Object> binds;

    /** A statement running {@code sql} with {@code binds}. */
    public NwDbUpdateStatement(final @NonNull String sql, final @NonNull List<Object> binds) {
        this.sql = sql;
        this.binds = List.copyOf(binds);
    }

    /** Runs the statement in {@code conn}'s transaction; returns the number of records changed. */
    public int execute(final @NonNull NwDbConnection conn) throws NwException {
        try (PreparedStatement ps = NwDbQueryStatement.prepare(conn, sql, binds)) {
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new NwException("Database update failed: " + ex.getMessage(), ex);
        }
    }
}
