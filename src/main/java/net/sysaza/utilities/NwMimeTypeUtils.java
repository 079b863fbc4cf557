package net.sysaza.utilities;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The MIME type of a file from its name (extension).
 */
public final class NwMimeTypeUtils {

    private static final String DEFAULT_TYPE = "application/octet-stream";
    private static final Map<String, String> TYPES = Map.of("pdf", "application/pdf", "svg", "image/svg+xml",
        "csv", "text/csv", "json", "application/json", "xlsx",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "docx",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document");

    private NwMimeTypeUtils() {
    }

    /**
     * @param fileName a file name
     * @return its MIME type; application/octet-stream when the extension is unknown
     */
    public static String getMimeTypeFromFileName(String fileName) {
        String ext = StringUtils.substringAfterLast(StringUtils.defaultString(fileName), ".").toLowerCase(Locale.ROOT);
        String type = TYPES.get(ext);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        return type == null ? DEFAULT_TYPE : type;
    }
}
