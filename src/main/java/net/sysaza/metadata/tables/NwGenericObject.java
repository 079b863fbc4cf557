package net.sysaza.metadata.tables;

import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Base of the objects that {@code NwDataUtils.documentToObject} fills from a record: it carries the record's system
 * fields nwId and nwLastModifiedDate.
 */
public class NwGenericObject {

    @NwDataField(key = "nwId", type = NwDataFieldType.TEXT)
    private String nwId;

    @NwDataField(key = "nwLastModifiedDate", type = NwDataFieldType.DATETIME)
    private String nwLastModifiedDate;

    /** The record's nwId. */
    public String getNwId() {
        return nwId;
    }

    /** The record's nwLastModifiedDate as stored (ISO text). */
    public String getLastModifiedDateRaw() {
        return nwLastModifiedDate;
    }
}
