package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;

/**
 * Told of each record a context inserts, updates or deletes.
 */
public interface DataChangeListener
{
    /** The kind of change. */
    enum DataChangeType
    {
        INSERT,
        UPDATE,
        DELETE
    }

    /**
     * @param ctx the context that made the change.
     * @param type the kind of change.
     * @param record the record as changed.
     */
    void notify(NwContext ctx, DataChangeType type, NateRecord record);
}
