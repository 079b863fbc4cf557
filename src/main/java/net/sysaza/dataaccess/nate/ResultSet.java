package net.sysaza.dataaccess.nate;

import java.util.Iterator;

import net.sysaza.utilities.exceptions.NwException;

/**
 * The records a NATE fetch returns, read one by one; close it when done.
 */
public interface ResultSet extends Iterator<NateRecord>, AutoCloseable
{
    /** @return the number of records the filter matches, whatever the paging (ask once the records are read). */
    long getTotalRecordCount() throws NwException;

    /** @return true when more records match than the fetch returned: another page follows. */
    boolean getExceededMaxRecordCount() throws NwException;

    @Override
    void close() throws NwException;
}
