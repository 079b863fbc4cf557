package net.sysaza.dataaccess.nate;

import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The groups an {@link AggregateOperation} computed, one document each; close it when done.
 */
public final class AggregateResultSet implements AutoCloseable
{
    private final NwDbQueryResultSet rows;

    AggregateResultSet(final NwDbQueryResultSet rows) {
        this.rows = rows;
    }

    /** @return whether another group follows. */
    public boolean hasNext() throws NwException {
        return rows.hasNext();
    }

    /** @return the next group. */
    public Document next() throws NwException {
        return rows.next();
    }

    /** @return the number of groups, whatever the paging (ask once the groups are read). */
    public long getTotalRecordCount() throws NwException {
        return rows.getTotalRecordCount();
    }

    @Override
    public void close() throws NwException {
        rows.close();
    }
}
