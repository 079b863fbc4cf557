package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A prepared NATE fetch (see {@link NateService#createFetchOperation}).
 */
public interface FetchOperation
{
    /**
     * @param includeDeleted true to include the records deleted in the context's NATE container.
     * @return the records.
     */
    ResultSet execute(boolean includeDeleted) throws NwException;

    /**
     * @return the records (without those deleted in the context's NATE container).
     */
    default ResultSet execute() throws NwException {
        return execute(false);
    }

    /**
     * @param forUpdate true to lock the records read until the context's transaction ends.
     */
    void setForUpdate(boolean forUpdate);
}
