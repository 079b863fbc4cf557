package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;

/**
 * A delete of a record with its detail records, refused when a given base version is stale
 * (see {@link NateService}); made by {@link NateService#createDeleteOperation}.
 */
public final class DeleteOperation
{
    private final NateRecordWriter writer;
    private final NateRecord record;

    DeleteOperation(final NateRecordWriter writer, final NateRecord record) {
        this.writer = writer;
        this.record = record;
    }

    /**
     * @return the record as stored (disposition DELETED, the version it had), or the given record
     *         with its error messages when refused.
     */
    public NateRecord execute() throws NwException {
        return writer.delete(record);
    }
}
