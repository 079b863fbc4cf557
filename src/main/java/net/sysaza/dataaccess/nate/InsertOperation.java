package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;

/**
 * An insert of a record and its child records
 * (see {@link NateService}); made by {@link NateService#createInsertOperation}.
 */
public final class InsertOperation
{
    private final NateRecordWriter writer;
    private final NateRecord record;

    InsertOperation(final NateRecordWriter writer, final NateRecord record) {
        this.writer = writer;
        this.record = record;
    }

    /**
     * @return the record as stored (disposition INSERTED, its new nwId and version), or the given record
     *         with its error messages when refused.
     */
    public NateRecord execute() throws NwException {
        return writer.insert(record, null);
    }
}
