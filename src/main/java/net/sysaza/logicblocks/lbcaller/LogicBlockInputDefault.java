/*
 * Holds one logic block run's input in final fields taken from a Builder at build time; the
 * Builder is mutable and its setters can be called in any order before build. Record data is never
 * null on the built input, while version, table, filter and sort may be null.
 */
package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The input of a logic block run: the record (data and version) it runs for.
 */
public class LogicBlockInputDefault implements LogicBlockInput
{
    private final Document inputRecordData;
    private final String inputRecordVersion;
    private final String inputRecordSchemaName;
    private final Document receivedFilter;
    private final String receivedSort;

    private LogicBlockInputDefault(Builder b) {
        // A missing record becomes an empty Document, so callers of getInputRecordData need no
        // null check; a Document given to the builder is kept by reference, not copied.
        inputRecordData = b.inputRecordData == null ? new Document() : b.inputRecordData;
        // The version is stored exactly as set, with no parsing or checking.
        inputRecordVersion = b.inputRecordVersion;
        inputRecordSchemaName = b.inputRecordSchemaName;
        receivedFilter = b.receivedFilter;
        receivedSort = b.receivedSort;
    }

    @Override
    public Document getInputRecordData() {
        return inputRecordData;
    }

    @Override
    public @Nullable String getInputRecordVersion() {
        return inputRecordVersion;
    }

    @Override
    public @Nullable String getInputRecordSchemaName() {
        return inputRecordSchemaName;
    }

    @Override
    public @Nullable Document getReceivedFilter() {
        return receivedFilter;
    }

    @Override
    public @Nullable String getReceivedSort() {
        return receivedSort;
    }

    /** Builds the input. */
    public static class Builder
    {
        private Document inputRecordData;
        private String inputRecordVersion;
        private String inputRecordSchemaName;
        private Document receivedFilter;
        private String receivedSort;

        /** @return the record's data. */
        public Document getInputRecordData() {
            // Returns the value as set, possibly null; the empty-Document default is applied only
            // in the constructor.
            return inputRecordData;
        }

        /** @return the record's version. */
        public String getInputRecordVersion() {
            return inputRecordVersion;
        }

        /** Sets the record's data. */
        public Builder setInputRecordData(@Nullable Document data) {
            // Each setter returns this for chaining; a Builder used for several builds gives them
            // the same Document and filter instances.
            inputRecordData = data;
            return this;
        }

        /** Sets the record's version (raw). */
        public Builder setInputRecordVersion(@Nullable String version) {
            inputRecordVersion = version;
            return this;
        }

        /** Sets the record's table. */
        public Builder setInputRecordSchemaName(@Nullable String table) {
            inputRecordSchemaName = table;
            return this;
        }

        /** Sets the client's filter. */
        public Builder setReceivedFilter(@Nullable Document filter) {
            receivedFilter = filter;
            return this;
        }

        /** Sets the client's sort order. */
        public Builder setReceivedSort(@Nullable String sort) {
            receivedSort = sort;
            return this;
        }

        /** @return the input. */
        public LogicBlockInputDefault build() {
            return new LogicBlockInputDefault(this);
        }
    }
}
