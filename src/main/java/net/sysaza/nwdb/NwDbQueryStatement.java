package net.sysaza.nwdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Consumer;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A built SELECT over a records table, with its bind values; made by {@code NwDbQueryStatementLowLevelBuilder}.
 */
public class NwDbQueryStatement {

    final String sql;
    final List<Object> binds;
    private final int fetchSize;
    private final NwDbQueryStatement countStatement;
    private final Paging paging;
    private NwContext ctx;

    /** A statement running {@code sql} with {@code binds}; a positive {@code fetchSize} streams the rows. */
    public NwDbQueryStatement(final @NonNull String sql, final @NonNull List<Object> binds, final int fetchSize) {
        this(sql, binds, fetchSize, null, null);
    }

    /**
     * A statement as above whose result set can tell the number of matching records: {@code countStatement}
     * returns {@code {"count": n}} for the same selection without paging, {@code paging} is the page the statement
     * reads (see {@link NwDbQueryResultSet#getTotalRecordCount()}).
     */
    public NwDbQueryStatement(final @NonNull String sql, final @NonNull List<Object> binds, final int fetchSize,
                              final @Nullable NwDbQueryStatement countStatement, final @Nullable Paging paging) {
        this.sql = sql;
        this.binds = List.copyOf(binds);
        this.fetchSize = fetchSize;
        this.countStatement = countStatement;
        this.paging = paging;
    }

    /** Runs the query on {@code conn}; the rows are read as the result set is iterated. */
    public @NonNull NwDbQueryResultSet execute(final @NonNull NwDbConnection conn) throws NwException {
        PreparedStatement ps = null;
        try {
            ps = prepare(conn, sql, binds);
            if (fetchSize > 0) {
                ps.setFetchSize(fetchSize);
            }
            return new NwDbQueryResultSet(ps, ps.executeQuery(), conn, countStatement, paging);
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

    /** Runs the query in the transaction of the context it was built for, giving each record to {@code action}. */
    public void executeForEach(final @NonNull Consumer<? super Document> action) throws NwException {
        if (ctx == null) {
            throw new NwException("The query was built without a context: " + sql);
        }
        try (NwDbQueryResultSet rs = execute(ctx.getDbConnection())) {
            while (rs.hasNext()) {
                action.accept(rs.next());
            }
        }
    }

    /** Sets the context the query was built for; returns this statement. */
    public @NonNull NwDbQueryStatement setContext(final @NonNull NwContext context) {
        this.ctx = context;
        return this;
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
