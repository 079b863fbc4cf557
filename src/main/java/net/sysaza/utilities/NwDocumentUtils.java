package net.sysaza.utilities;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * JSON rendering of documents.
 */
public final class NwDocumentUtils {

    private NwDocumentUtils() {
    }

    /** The documents as one JSON array (a null element is rendered as {@code null}). */
    public static @NonNull String docListToJson(final @NonNull List<Document> docs) {
        return docs.stream().map(d -> d == null ? "null" : d.toJson()).collect(Collectors.joining(",", "[", "]"));
    }
}
