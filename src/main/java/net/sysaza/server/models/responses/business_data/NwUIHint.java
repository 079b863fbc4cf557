/*
 * Holds the strings of one user interface hint (tableSchema, field, headerDetail, subTableField,
 * hintType) plus a list of NwUiHintElement wrappers, each around a single UIHint string. Values
 * come from the constructor or the NwDataField mapping and are exposed only through getters. The
 * class defines no toString, so records print their hints with Object's default text.
 */
package net.sysaza.server.models.responses.business_data;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled()
public class NwUIHint {

    @NwDataField(key = "TableSchema")
    private String tableSchema;

    @NwDataField(key = "Field")
    private String field;

    @NwDataField(key = "HeaderDetail")
    private String headerDetail;

    @NwDataField(key = "SubTableField")
    private String subTableField;

    @NwDataField(key = "HintType")
    private String hintType;

    /**
     * The data key is UIHints and the getter is getUIHints; the list may be null after the
     * no-argument constructor.
     */
    @NwDataField(key = "UIHints")
    private List<NwUiHintElement> uiHints;

    public NwUIHint() {
        super();
    }

    /** Constructor */
    public NwUIHint(String tableSchema, String field, String headerDetail, String subTableField, String hintType,
            List<NwUiHintElement> UIHints) {
        super();
        this.tableSchema = tableSchema;
        this.field = field;
        this.headerDetail = headerDetail;
        this.subTableField = subTableField;
        this.hintType = hintType;
        // Stores the given list by reference, not a copy.
        this.uiHints = UIHints;
    }

    /** Getter */
    public String getTableSchema() {
        return this.tableSchema;
    }

    /** Getter */
    public String getField() {
        return this.field;
    }

    /** Getter */
    public String getHeaderDetail() {
        return this.headerDetail;
    }

    /** Getter */
    public String getSubTableField() {
        return this.subTableField;
    }

    /** Getter */
    public String getHintType() {
        return this.hintType;
    }

    /** Getter */
    public List<NwUiHintElement> getUIHints() {
        return this.uiHints;
    }

    /**
     * Static and package-private, so only code in this package can name the type, even though
     * getUIHints returns it publicly.
     */
    @NwDataEnabled()
    static class NwUiHintElement {

        /**
         * Each element carries just one hint string, under the UIHint key.
         */
        @NwDataField(key = "UIHint")
        private String uiHint;

        /** Constructor */
        public NwUiHintElement() {
            super();
        }

        /** Constructor */
        public NwUiHintElement(String UIHint) {
            super();
            this.uiHint = UIHint;
        }

        /** Getter */
        public String getUIHint() {
            return this.uiHint;
        }

    }

}
