package net.sysaza.metadata.listlookups;

/**
 * The shape of a table (its TableSchemas record's TableType, else derived from HeaderDetail and JoinTables).
 */
public enum NwTableType {
    /** A table on its own. */
    Table,
    /** The header of a header-detail pair. */
    Header,
    /** A detail table of a header-detail pair. */
    Detail,
    /** A table joining other tables. */
    Join
}
