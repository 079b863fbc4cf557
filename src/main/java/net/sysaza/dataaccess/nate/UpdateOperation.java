package net.sysaza.dataaccess.nate;

import net.sysaza.utilities.exceptions.NwException;

/**
 * An update of a record and its child records, refused when its base version is stale
 * (see {@link NateService}); made by {@link NateService#createUpdateOperation}.
 */
public final class UpdateOperation
{
    private final NateRecordWriter writer;
    private final NateRecord record;

    UpdateOperation(final NateRecordWriter writer, final NateRecord record) {
        this.writer = writer;
        this.record = record;
    }

    /**
     * @return the record as stored (disposition UPDATED, new version), or the given record
     *         with its error messages when refused.
     */
    public NateRecord execute() throws NwException {
        return writer.update(record, null);
    }
}
