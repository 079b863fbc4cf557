/*
 * Describes which detail-table records to fetch for a parent: table and application names, a
 * filter, a sort list, a field list, paging, and whether deleted pending records are included.
 * Only getters are defined here. The @Schema annotations on them document each field in the
 * generated OpenAPI model, including the expected string formats.
 */
package net.sysaza.server.models.responses.business_data;

import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.server.models.NwFilter;

public class NwChildSelector {

    private String nwTable;

    private String nwApplication;

    private NwFilter nwFilter;

    private String nwSort;

    private String nwFields;

    private NwPageData nwPaging;

    /**
     * A primitive, so it reads false when never set, matching the documented default.
     */
    private boolean nwIncludeDeleted;

    /** Getter */
    @Schema(name = "nwTable", description = "Detail table name", required = true)
    public String getNwTable() {
        return this.nwTable;
    }

    /** Getter */
    @Schema(name = "nwApplication", description = "Detail application name to perform fetch under.")
    public String getNwApplication() {
        return this.nwApplication;
    }

    /** Getter */
    @Schema(name = "nwFilter")
    public NwFilter getNwFilter() {
        return this.nwFilter;
    }

    /** Getter */
    @Schema(name = "nwSort", description = "String. A comma delimited list of table record fields in order from highest to lowest"
            + " precedent. A column name with no prefix indicates an ascending sort order while a prefix of '-' (negative)"
            + " indicates a descending sort order. If no sort criteria is specified records will be returned in an unspecified order.")
    public String getNwSort() {
        // Returned as the raw comma-separated string; by the schema text, "-date,name" would mean
        // date descending, then name ascending.
        return this.nwSort;
    }

    /** Getter */
    @Schema(name = "nwFields", description = "String. A comma delimited list of case-sensitive field names to be included in the"
            + " response records. Defaults to all fields if nothing is specified.")
    public String getNwFields() {
        // Also returned raw; per the schema description, a null or empty value means all fields
        // are included.
        return this.nwFields;
    }

    /** Getter */
    @Schema(name = "nwPaging", description = "Paging data for detail table.")
    public NwPageData getNwPaging() {
        // Reuses the same paging type as the response blocks, so offset and limit carry the same
        // meaning in requests and responses.
        return this.nwPaging;
    }

    /** Getter */
    @Schema(name = "nwIncludeDeleted", defaultValue = "false", description = "Boolean. Should pending records with a disposition of DELETED be included in the results? Only valid when using a NATE container.")
    public boolean getNwIncludeDeleted() {
        return this.nwIncludeDeleted;
    }
}
