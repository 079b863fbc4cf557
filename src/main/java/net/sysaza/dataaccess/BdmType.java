package net.sysaza.dataaccess;

/**
 * Where a table's records live: each BdmType is one PostgreSQL schema, {@code nw_<lowercase name>}, holding one
 * {@code records} table.
 */
public enum BdmType {
    /** Tenant business data. */
    TENANT,
    /** Tenant metadata (table schemas, logic blocks, applications). */
    TENANTCORE,
    /** Cloud authentication data (servers, users, zones). */
    CLOUDAUTH,
    /** Cloud administration data. */
    CLOUDADMIN,
    /** Core cloud administration data (globalization). */
    CLOUDCOREADMIN,
    /** Cloud administration data kept per tenant (notifications). */
    CLOUDTENANTADMIN;

    /** The schema name. */
    public String getSchema() {
        return "nw_" + name().toLowerCase();
    }

    /** The schema-qualified records table. */
    public String getRecordsTable() {
        return getSchema() + ".records";
    }
}
