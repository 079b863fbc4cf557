package net.sysaza.index.api.access;

import java.util.List;

import org.bson.Document;

/**
 * What an index query asks for, in the data API's terms: filter, sort order, paging ({@code {offset, limit}}),
 * fields and group-by fields.
 */
public final class IndexFetchSpec {

    private final Document filterCriteria;
    private final List<String> sortOrder;
    private final Document pagingData;
    private final List<String> fields;
    private final List<String> groupBy;

    private IndexFetchSpec(final Builder builder) {
        this.filterCriteria = builder.filterCriteria;
        this.sortOrder = builder.sortOrder;
        this.pagingData = builder.pagingData;
        this.fields = builder.fields;
        this.groupBy = builder.groupBy;
    }

    /** @return the filter, null for all. */
    public Document getArtifactFilterCriteria() {
        return filterCriteria;
    }

    /** @return the sort order. */
    public List<String> getArtifactSortOrder() {
        return sortOrder;
    }

    /** @return the paging, null for all. */
    public Document getArtifactPagingData() {
        return pagingData;
    }

    /** @return the fields to give, empty for all. */
    public List<String> getArtifactFields() {
        return fields;
    }

    /** @return the group-by fields. */
    public List<String> getArtifactGroupBy() {
        return groupBy;
    }

    /** Builds an {@link IndexFetchSpec}. */
    public static class Builder {
        private Document filterCriteria;
        private List<String> sortOrder = List.of();
        private Document pagingData;
        private List<String> fields = List.of();
        private List<String> groupBy = List.of();

        /** @param filter the filter; @return this builder */
        public Builder setArtifactFilterCriteria(final Document filter) {
            this.filterCriteria = filter;
            return this;
        }

        /** @param sort the sort order; @return this builder */
        public Builder setArtifactSortOrder(final List<String> sort) {
            this.sortOrder = sort;
            return this;
        }

        /** @param paging the paging; @return this builder */
        public Builder setArtifactPagingData(final Document paging) {
            this.pagingData = paging;
            return this;
        }

        /** @param fieldList the fields; @return this builder */
        public Builder setArtifactFields(final List<String> fieldList) {
            this.fields = fieldList;
            return this;
        }

        /** @param groupFields the group-by fields; @return this builder */
        public Builder setArtifactGroupBy(final List<String> groupFields) {
            this.groupBy = groupFields;
            return this;
        }

        /** @return the spec. */
        public IndexFetchSpec build() {
            return new IndexFetchSpec(this);
        }
    }
}
