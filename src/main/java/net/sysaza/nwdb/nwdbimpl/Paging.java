package net.sysaza.nwdb.nwdbimpl;

/**
 * A page of a query result: at most {@code limit} records after skipping {@code offset}.
 */
public final class Paging {

    /** The first record only. */
    public static final Paging LIMIT_ONE_OFFSET_ZERO = new Paging(1, 0);

    private final int limit;
    private final int offset;

    /** A page of {@code limit} records starting after {@code offset} records. */
    public Paging(final int limit, final int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    /** Maximum number of records. */
    public int getLimit() {
        return limit;
    }

    /** Number of records skipped. */
    public int getOffset() {
        return offset;
    }
}
