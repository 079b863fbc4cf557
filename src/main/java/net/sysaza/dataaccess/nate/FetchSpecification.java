package net.sysaza.dataaccess.nate;

import java.util.List;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * What a NATE fetch reads: table, application, filter, sort, grouping, fields, distinct fields, paging, and the
 * audit, sparse, expand and template options. Built with {@link Builder}.
 */
public class FetchSpecification
{
    /**
     * The lists and documents below are held by reference. A copy made by either constructor
     * shares them with its source, so changing one after construction changes every specification
     * built from it.
     */
    private final String table;
    private final String applicationName;
    private final @Nullable Document filterCriteria;
    private final @Nullable List<String> sortOrder;
    private final @Nullable List<String> groupBy;
    private final @Nullable List<String> fields;
    private final @Nullable List<String> distinct;
    private final @Nullable Document paging;
    private final boolean isAudit;
    private final @Nullable String sparseKey;
    private final boolean expand;
    private final boolean isTemplateFetch;

    /**
     * A copy of another specification (for subclasses that refine it).
     *
     * @param other the specification to copy.
     */
    protected FetchSpecification(final FetchSpecification other) {
        // Copies field by field, including the raw filter. A subclass that refines the filter
        // overrides getFilterCriteria instead of replacing this field.
        this.table = other.table;
        this.applicationName = other.applicationName;
        this.filterCriteria = other.filterCriteria;
        this.sortOrder = other.sortOrder;
        this.groupBy = other.groupBy;
        this.fields = other.fields;
        this.distinct = other.distinct;
        this.paging = other.paging;
        this.isAudit = other.isAudit;
        this.sparseKey = other.sparseKey;
        this.expand = other.expand;
        this.isTemplateFetch = other.isTemplateFetch;
    }

    /**
     * Takes the builder's values as they are at build time. Unset lists and documents stay null
     * and unset flags stay false.
     */
    private FetchSpecification(final Builder b) {
        this.table = b.table;
        this.applicationName = b.applicationName;
        this.filterCriteria = b.filterCriteria;
        this.sortOrder = b.sortOrder;
        this.groupBy = b.groupBy;
        this.fields = b.fields;
        this.distinct = b.distinct;
        this.paging = b.paging;
        this.isAudit = b.isAudit;
        this.sparseKey = b.sparseKey;
        this.expand = b.expand;
        this.isTemplateFetch = b.isTemplateFetch;
    }

    /** @return the table. */
    public String getTable() { return table; }

    /** @return the application. */
    public String getApplicationName() { return applicationName; }

    /** @return the filter, null for all records; subclasses may refine it, so readers must call this. */
    public @Nullable Document getFilterCriteria() { return filterCriteria; }

    /** @return the sort fields, a leading '-' for descending. */
    public @Nullable List<String> getSortOrder() { return sortOrder; }

    /** @return the group-by fields. */
    public @Nullable List<String> getGroupBy() { return groupBy; }

    /** @return the fields to return, null for all. */
    public @Nullable List<String> getFields() { return fields; }

    /** @return the distinct fields. */
    public @Nullable List<String> getDistinct() { return distinct; }

    /** @return the paging document {limit, offset}. */
    public @Nullable Document getPaging() { return paging; }

    /** @return true to read the audit records. */
    public boolean isAudit() { return isAudit; }

    /** @return the sparse key. */
    public @Nullable String getSparseKey() { return sparseKey; }

    /** @return true to expand references. */
    public boolean isExpand() { return expand; }

    /** @return true to read template records. */
    public boolean isTemplateFetch() { return isTemplateFetch; }

    /** Builds a {@link FetchSpecification}; every setter returns the builder. */
    public static class Builder
    {
        /**
         * Nothing here is required or checked. A table or application left unset reaches the
         * specification as null.
         */
        private String table;
        private String applicationName;
        private Document filterCriteria;
        private List<String> sortOrder;
        private List<String> groupBy;
        private List<String> fields;
        private List<String> distinct;
        private Document paging;
        private boolean isAudit;
        private String sparseKey;
        private boolean expand;
        private boolean isTemplateFetch;

        /** Sets the table; returns this builder. */
        public Builder setTable(final String table) { this.table = table; return this; }

        /** Sets the application; returns this builder. */
        public Builder setApplicationName(final String applicationName) { this.applicationName = applicationName; return this; }

        /** Sets the filter; returns this builder. */
        public Builder setFilterCriteria(final Document filterCriteria) { this.filterCriteria = filterCriteria; return this; }

        /** Sets the sort fields; returns this builder. */
        public Builder setSortOrder(final List<String> sortOrder) { this.sortOrder = sortOrder; return this; }

        /** Sets the group-by fields; returns this builder. */
        public Builder setGroupBy(final List<String> groupBy) { this.groupBy = groupBy; return this; }

        /** Sets the fields to return; returns this builder. */
        public Builder setFields(final List<String> fields) { this.fields = fields; return this; }

        /** Sets the distinct fields; returns this builder. */
        public Builder setDistinct(final List<String> distinct) { this.distinct = distinct; return this; }

        /** Sets the paging document; returns this builder. */
        public Builder setPaging(final Document paging) { this.paging = paging; return this; }

        /** Sets true to read the audit records; returns this builder. */
        public Builder setIsAudit(final boolean isAudit) { this.isAudit = isAudit; return this; }

        /** Sets the sparse key; returns this builder. */
        public Builder setSparseKey(final String sparseKey) { this.sparseKey = sparseKey; return this; }

        /** Sets true to expand references; returns this builder. */
        public Builder setExpand(final boolean expand) { this.expand = expand; return this; }

        /** Sets true to read template records; returns this builder. */
        public Builder setIsTemplateFetch(final boolean isTemplateFetch) { this.isTemplateFetch = isTemplateFetch; return this; }

        /** @return the specification. */
        public FetchSpecification build() {
            // Each call builds a new specification, but it shares the builder's current lists and
            // documents. Reusing the builder after changing a list therefore affects the earlier
            // specifications too.
            return new FetchSpecification(this);
        }
    }
}
