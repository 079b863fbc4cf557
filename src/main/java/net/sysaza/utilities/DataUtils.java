package net.sysaza.utilities;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Small helpers for reading document values.
 */
public final class DataUtils {

    private DataUtils() {
    }

    /** The value of {@code key} as text (non-text values rendered), or {@code dflt} when absent or null. */
    public static String getDocString(final @NonNull Document doc, final @NonNull String key,
                                      final @Nullable String dflt) {
        Object value = doc.get(key);
        return value == null ? dflt : value.toString();
    }

    /** The documents as a JSON array. */
    public static @NonNull String listToJSON(final @NonNull List<Document> docs) {
        return docs.stream().map(Document::toJson).collect(Collectors.joining(",", "[", "]"));
    }
}
