package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One record of a NATE operation: table, nwId, data, the version it was read at, what happened to it, its UI hints,
 * error messages and child records by table.
 */
public class NateRecord
{
    private final String table;
    private final String nwId;
    private Document dataDocument;
    private final String baseVersion;
    private @Nullable NateDisposition disposition;
    private final List<InterfaceHints> uiHints = new ArrayList<>();
    private final List<FormattedErrorMessage> errorMessages = new ArrayList<>();
    private final Map<String, List<NateRecord>> children = new LinkedHashMap<>();

    private NateRecord(final Builder builder) {
        this.table = builder.table;
        this.nwId = builder.nwId;
        this.dataDocument = builder.dataDocument;
        this.baseVersion = builder.baseVersion;
        this.disposition = builder.disposition;
    }

    /** @return the table. */
    public String getTable() {
        return table;
    }

    /** @return the record's nwId. */
    public String getNwId() {
        return nwId;
    }

    /** @return the record's data. */
    public Document getDataDocument() {
        return dataDocument;
    }

    /** Replaces the record's data. */
    public void setDataDocument(final Document dataDocument) {
        this.dataDocument = dataDocument;
    }

    /** @return the version the record was read at. */
    public String getBaseVersion() {
        return baseVersion;
    }

    /** @return what happened to the record, null when not known. */
    public @Nullable NateDisposition getDisposition() {
        return disposition;
    }

    /** @param disposition what happened to the record. */
    public void setDisposition(final @Nullable NateDisposition disposition) {
        this.disposition = disposition;
    }

    /** @return the record's UI hints (mutable). */
    public @NonNull List<InterfaceHints> getUIHints() {
        return uiHints;
    }

    /** @return the record's error messages (mutable). */
    public @NonNull List<FormattedErrorMessage> getErrorMessages() {
        return errorMessages;
    }

    /** Adds the messages that the record does not have yet. */
    public void addAllErrors(final @NonNull Collection<FormattedErrorMessage> errors) {
        errors.stream().filter(e -> !errorMessages.contains(e)).forEach(errorMessages::add);
    }

    /** Adds a child record of {@code childTable}. */
    public void addChild(final @NonNull String childTable, final @NonNull NateRecord child) {
        children.computeIfAbsent(childTable, t -> new ArrayList<>()).add(child);
    }

    /** Adds child records of {@code childTable}. */
    public void addChildren(final @NonNull String childTable, final @NonNull List<NateRecord> childList) {
        children.computeIfAbsent(childTable, t -> new ArrayList<>()).addAll(childList);
    }

    /** @return the child records by table (mutable). */
    public @NonNull Map<String, List<NateRecord>> getChildren() {
        return children;
    }

    /** Builds a {@link NateRecord}. */
    public static class Builder
    {
        private String table;
        private String nwId;
        private Document dataDocument;
        private String baseVersion;
        private NateDisposition disposition;

        /** Sets the table; returns this builder. */
        public Builder table(final String table) {
            this.table = table;
            return this;
        }

        /** Sets the record's nwId; returns this builder. */
        public Builder nwId(final String nwId) {
            this.nwId = nwId;
            return this;
        }

        /** Sets the record's data; returns this builder. */
        public Builder dataDocument(final Document dataDocument) {
            this.dataDocument = dataDocument;
            return this;
        }

        /** Sets the version the record was read at; returns this builder. */
        public Builder baseVersion(final String baseVersion) {
            this.baseVersion = baseVersion;
            return this;
        }

        /** Sets what happened to the record; returns this builder. */
        public Builder disposition(final NateDisposition disposition) {
            this.disposition = disposition;
            return this;
        }

        /** @return the record. */
        public NateRecord build() {
            return new NateRecord(this);
        }
    }
}
