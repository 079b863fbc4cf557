package net.sysaza.dataaccess;

/**
 * Which lookups of a table's records the client wants loaded with the records (request key "tableLookupType").
 */
public enum ClientTableLookupTypes
{
    /** The lookups of a record's detail view. */
    Detail
}
