package net.sysaza.metadata;

/**
 * The kinds of metadata description the describe endpoints give.
 */
public enum MetadataDescribeType {
    /** A cube (GET /v2/cubes/{cube}:describe). */
    CUBE,
    /** A table, v1 form (GET /v1/data/{table}/describe). */
    TABLE_V1,
    /** A table (POST /v2/data/{table}:describe). */
    TABLE
}
