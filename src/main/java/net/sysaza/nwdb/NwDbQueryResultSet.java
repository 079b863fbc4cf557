package net.sysaza.nwdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.NoSuchElementException;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The records a {@link NwDbQueryStatement} selected, read one by one as documents.
 */
public class NwDbQueryResultSet implements AutoCloseable {

    private final PreparedStatement statement;
    private final ResultSet rows;
    private Boolean hasRow;

    NwDbQueryResultSet(final PreparedStatement statement, final ResultSet rows) {
        this.statement = statement;
        this.rows = rows;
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
        try {
            return Document.parse(rows.getString(1));
        } catch (SQLException ex) {
            throw new NwException("Reading query results failed: " + ex.getMessage(), ex);
        }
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
