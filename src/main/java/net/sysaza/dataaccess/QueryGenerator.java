package net.sysaza.dataaccess;

import java.util.List;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.utilities.ConfigProperties;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The query of a data export: filter, sort, fields, distinct fields, and paging ({@code offset}, {@code limit}) that
 * applies only when {@code paged}; either way at most MaxFetchRecordCount records are read.
 */
public class QueryGenerator {

    private final @Nullable Document filter;
    private final @Nullable List<String> sortOrder;
    private final @Nullable List<String> fields;
    private final @Nullable List<String> distinct;
    private final int offset;
    private final int limit;
    private final boolean paged;
    private final boolean isAudit;

    /**
     * @param filter Mongo-style filter, null for every record
     * @param sortOrder sort fields ('-' prefix descending), null for none
     * @param fields the fields to read, null for all
     * @param distinct distinct fields, null for none
     * @param offset first record (when paged)
     * @param limit number of records (when paged)
     * @param paged whether offset and limit apply
     * @param isAudit true to read the table's audit records
     */
    public QueryGenerator(@Nullable Document filter, @Nullable List<String> sortOrder, @Nullable List<String> fields,
                          @Nullable List<String> distinct, int offset, int limit, boolean paged, boolean isAudit) {
        this.filter = filter;
        this.sortOrder = sortOrder;
        this.fields = fields;
        this.distinct = distinct;
        this.offset = offset;
        this.limit = limit;
        this.paged = paged;
        this.isAudit = isAudit;
    }

    /** The fetch of this query on {@code table} for {@code application}. */
    public FetchSpecification buildFetchSpecification(String table, @Nullable String application) {
        int max = ConfigProperties.getProperty(Integer.class, "MaxFetchRecordCount", 10000);
        Document paging = new Document("limit", paged ? Math.min(limit, max) : max).append("offset", paged ? offset : 0);
        return new FetchSpecification.Builder()
                .setTable(table)
                .setApplicationName(application)
                .setFilterCriteria(filter)
                .setSortOrder(sortOrder)
                .setFields(fields)
                .setDistinct(distinct)
                .setIsAudit(isAudit)
                .setPaging(paging)
                .build();
    }
}
