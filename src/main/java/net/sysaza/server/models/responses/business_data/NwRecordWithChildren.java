/*
 * Extends the base record with child tables: a list of child data blocks, one per child table, and
 * a list of child id groups. The NateRecord constructor walks the record's children map and wraps
 * each child as a plain NwRecordBase, so nesting stops at one level. toString repeats the base
 * fields through the superclass getters, then appends the children and the childrenNwIds list.
 */
package net.sysaza.server.models.responses.business_data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled()
public class NwRecordWithChildren extends NwRecordBase {

    @NwDataField(key = "children")
    private List<NwChildDataBlock> children;

    /**
     * No constructor or setter in this class assigns it, so it stays null on objects built here.
     */
    @NwDataField(key = "childrenNwIds")
    private List<NwChildrenNwIds> childrenNwIds;

    /** Constructor */
    public NwRecordWithChildren () {
        super();
    }

    /** Constructor */
    public NwRecordWithChildren(final Document appData, final String version, final List<NwUIHint> userInterfaceHints,
            final NateDisposition nateDisposition, final List<NwChildDataBlock> children) {
        super(appData, version, userInterfaceHints, nateDisposition);
        // Keeps the caller's list as given; childrenNwIds stays null.
        this.children = children;
    }

    /** Constructor; builds one child data block per child table of the NATE record. */
    public NwRecordWithChildren(final NateRecord nateRec) {
        super(nateRec);
        final Map<String, List<NateRecord>> childrenMap = nateRec.getChildren();
        // A fresh list is built even when the map is empty, so children is non-null after this
        // constructor.
        this.children = new ArrayList<>();
        // Blocks follow the map's iteration order. Each child is converted with the base
        // constructor, which reads no children, so grandchildren are not carried over.
        for (final Map.Entry<String, List<NateRecord>> childTableEntry : childrenMap.entrySet()) {
            final List<NwRecordBase> childrenNwRecords = new ArrayList<>();
            for (final NateRecord childNateRecord : childTableEntry.getValue()) {
                childrenNwRecords.add(new NwRecordBase(childNateRecord));
            }
            // Child blocks get no paging data, so their toString shows pageData as {}.
            this.children.add(new NwChildDataBlock(childTableEntry.getKey(), childrenNwRecords, null));
        }
    }

    @Override
    public NwRecordWithChildren setAppData(final Document appData) {
        // Overridden only to narrow the return type, so chained calls keep NwRecordWithChildren
        // methods available.
        super.setAppData(appData);
        return this;
    }

    /** Getter */
    public List<NwChildDataBlock> getChildren() {
        return this.children;
    }

    /** Getter */
    public List<NwChildrenNwIds> getChildrenNwIds() {
        return this.childrenNwIds;
    }

    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();
        string.append("{\n");
        // Reads through the superclass getters because the base fields are private.
        final Object appData = super.getAppData();
        string.append("\"appData\": ").append(appData != null ? appData.toString() : "{}").append(",\n");
        final String version = super.getVersion();
        string.append("\"version\": \"").append(version).append("\",\n");
        string.append("\"userInterfaceHints\": [\n");
        final List<NwUIHint> userInterfaceHints = super.getUserInterfaceHints();
        if (userInterfaceHints != null) {
            final StringBuilder uiHints = new StringBuilder();
            for (final NwUIHint uiHint : userInterfaceHints){
                uiHints.append(uiHint.toString()).append(",\n");
            }
            if (uiHints.indexOf(",") != -1) {
                uiHints.deleteCharAt(uiHints.lastIndexOf(","));
            }
            string.append(uiHints);
        }
        string.append("],\n");
        final NateDisposition nateDisposition = super.getNateDisposition();
        string.append("\"nateDisposition\": \"").append(nateDisposition).append("\",\n");
        string.append("\"children\": [\n");
        if (this.children != null) {
            final StringBuilder childrenString = new StringBuilder();
            for (final NwChildDataBlock child : this.children){
                childrenString.append(child.toString()).append(",\n");
            }
            // Child blocks contain commas of their own, but the last comma is the separator
            // appended after the final block.
            if (childrenString.indexOf(",") != -1) {
                childrenString.deleteCharAt(childrenString.lastIndexOf(","));
            }
            string.append(childrenString);
        }
        string.append("]\n");
        string.append("\"childrenNwIds\": \n");
        if (this.childrenNwIds != null) {
            // Printed with List.toString; NwChildrenNwIds has no toString, so each element shows
            // its default Object text.
            string.append(this.childrenNwIds);
        }
        string.append("\n");
        string.append("}\n");
        return string.toString();
    }
}
