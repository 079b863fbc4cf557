package net.sysaza.utilities.data;

/**
 * Data types of table fields: they decide how a filter or a sort compares a field's values.
 */
public enum NwDataFieldType {
    /** Record identifier (text). */
    ID,
    /** Text. */
    TEXT,
    /** Long text. */
    TEXTAREA,
    /** Boolean. */
    TRUEFALSE,
    /** ISO-8601 date and time (compared as timestamps). */
    DATETIME,
    /** List of sub-documents. */
    SUBTABLE
}
