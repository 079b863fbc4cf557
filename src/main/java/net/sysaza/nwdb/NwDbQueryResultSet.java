package net.sysaza.nwdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The records a {@link NwDbQueryStatement} selected, read one by one as documents, and the number of records the
 * selection matches whatever its paging.
 */
public class NwDbQueryResultSet implements AutoCloseable {

    private final PreparedStatement statement;
    private final ResultSet rows;
    private final NwDbConnection conn;
    private final NwDbQueryStatement countStatement;
    private final int offset;
    private final int limit;
    private Boolean hasRow;
    private long read;
    private Long total;

    NwDbQueryResultSet(final PreparedStatement statement, final ResultSet rows, final @Nullable NwDbConnection conn,
                       final @Nullable NwDbQueryStatement countStatement, final @Nullable Paging paging) {
        this.statement = statement;
        this.rows = rows;
        this.conn = conn;
        this.countStatement = countStatement;
        this.offset = paging == null ? 0 : paging.getOffset();
        this.limit = paging == null ? Integer.MAX_VALUE : paging.getLimit();
    }

    /** Whether another record follows. */
    public boolean hasNext() throws NwException {
        if (hasRow == null) {
            try {
                hasRow = rows.next();
            } catch (SQLException ex) {
                throw new NwException("Reading query results failed: " + ex.getMessage(), ex);
            }
        }
        return hasRow;
    }

    /** The next record. */
    public @NonNull Document next() throws NwException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        hasRow = null;
        read++;
        try {
            return Document.parse(rows.getString(1));
        } catch (SQLException ex) {
            throw new NwException("Reading query results failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * The number of records the selection matches whatever the paging (call it once the rows are read): known from
     * the rows when the last page was read, else counted with the statement's count query (once); a statement
     * without one counts the records up to the last one read.
     */
    public long getTotalRecordCount() throws NwException {
        if (total == null) {
            if (countStatement == null || !hasNext() && read < limit && (read > 0 || offset == 0)) {
                total = offset + read;
            } else {
                try (NwDbQueryResultSet rs = countStatement.execute(conn)) {
                    total = rs.hasNext() ? rs.next().get("count", Number.class).longValue() : 0L;
                }
            }
        }
        return total;
    }

    /** Whether more records match than those up to the last one read: another page follows. */
    public boolean getExceededMaxRecordCount() throws NwException {
        return getTotalRecordCount() > offset + read;
    }

    /** Releases the rows and the statement. */
    @Override
    public void close() throws NwException {
        try (PreparedStatement ps = statement) {
            rows.close();
        } catch (SQLException ex) {
            throw new NwException("Closing query results failed: " + ex.getMessage(), ex);
        }
    }
}
