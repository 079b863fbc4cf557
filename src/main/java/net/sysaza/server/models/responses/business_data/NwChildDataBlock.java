/*
 * Holds the records of one child table attached to a parent record, with the table name and
 * optional paging data. NwRecordWithChildren builds one per child table and leaves pageData null.
 * toString renders the block as JSON-like text by calling each record's own toString.
 */
package net.sysaza.server.models.responses.business_data;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled()
public class NwChildDataBlock {

    @NwDataField(key = "nwTable")
    String nwTable;

    @NwDataField(key = "records")
    List<NwRecordBase> records = new ArrayList<NwRecordBase>();

    @NwDataField(key = "pageData", nullable = true)
    NwPageData pageData;

    public NwChildDataBlock() {
        super();
    }

    /** Constructor */
    public NwChildDataBlock (final String nwTable, final List<NwRecordBase> records, final NwPageData pageData) {
        this.nwTable = nwTable;
        this.records = records;
        this.pageData = pageData;
    }

    /** Getter */
    public String getNwTable() {
        return this.nwTable;
    }

    /** Getter */
    public NwPageData getPageData() {
        return this.pageData;
    }

    /** Adds a record to this block. */
    public void addRecord(final NwRecordBase record) {
        this.records.add(record);
    }

    /** Getter */
    public List<NwRecordBase> getRecords() {
        return this.records;
    }

    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();
        string.append("{\n");
        string.append("\"nwTable\": \"").append(this.nwTable).append("\",\n");
        string.append("\"records\": [\n");
        // A null list still prints as an empty array, keeping the brackets balanced.
        if (this.records != null) {
            final StringBuilder recordsString = new StringBuilder();
            for (final NwRecordBase record : this.records){
                recordsString.append(record.toString()).append(",\n");
            }
            // Removes only the comma of the last separator and keeps its newline, so two records A
            // and B print as A, a comma and a newline, then B and a bare newline.
            if (recordsString.indexOf(",\n") != -1) {
                recordsString.deleteCharAt(recordsString.lastIndexOf(",\n"));
            }
            string.append(recordsString.toString());
        }
        string.append("],\n");
        // Missing paging data prints as an empty object rather than null.
        string.append("\"pageData\": ").append(this.pageData != null ? this.pageData.toString() : "{}").append("\n");
        string.append("}\n");
        return string.toString();
    }

}
