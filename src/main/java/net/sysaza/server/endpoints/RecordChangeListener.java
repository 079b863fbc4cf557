/*
 * Watches data changes for one record, given by table and nwId, and records whether it was deleted
 * or updated. For header-detail tables, changes to the header table also count. It registers
 * itself for notifications in its constructor, and callers later read the two flags. The flags are
 * only ever set to true and are never reset.
 */
package net.sysaza.server.endpoints;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.DataChangeListener;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

public class RecordChangeListener implements DataChangeListener {

    private final String table;
    private final String headerTable;
    private final String nwId;
    private boolean deleted = false;
    private boolean updated = false;

    /**
     * Registration is the last step, so notify never runs with unassigned fields.
     */
    RecordChangeListener(final NwContext nwCtx, final String table, final String nwId, final boolean isHD) throws NwException {
        this.table = table;
        this.nwId = nwId;
        if (isHD) {
            headerTable = BdmProcessor.createBdmProcessor(nwCtx, table).getHeaderSchema();
        } else {
            // With a null headerTable, the header comparison in notify is always false, so only
            // the record's own table matches.
            headerTable = null;
        }
        NateService.getService().addDataChangeListener(nwCtx, this);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void notify(final NwContext ctx, final DataChangeType type, final NateRecord record) {
        // A change to the header table of a header-detail record counts as a change to the record
        if (record.getNwId().equals(this.nwId) && (record.getTable().equals(this.table) || record.getTable().equals(this.headerTable))) {
            // Change types other than DELETE and UPDATE leave both flags unchanged.
            if (type == DataChangeType.DELETE) {
                deleted = true;
            } else if (type == DataChangeType.UPDATE) {
                updated = true;
            }
        }
    }
}
