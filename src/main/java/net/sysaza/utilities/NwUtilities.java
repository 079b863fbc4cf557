package net.sysaza.utilities;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Server helpers: log folder, JVM details, start-argument lookup and record-version encoding.
 */
public final class NwUtilities
{
    private static final long MB = 1024L * 1024L;

    private NwUtilities() { }

    /**
     * Finds and creates the log folder: system property or environment variable NW_LOG_DIR, else ./logs.
     *
     * @return the absolute path of the folder.
     */
    public static @NonNull String setLogPath() {
        String dir = System.getProperty("NW_LOG_DIR");
        if (dir == null || dir.isBlank()) {
            dir = System.getenv("NW_LOG_DIR");
        }
        final File folder = new File(dir == null || dir.isBlank() ? "logs" : dir).getAbsoluteFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            NwServerLogger.startup("Cannot create log folder: " + folder);
        }
        return folder.getPath();
    }

    /** @return the JVM's input arguments, with the values of password/secret settings hidden. */
    public static @NonNull String getVmArgs() {
        return "VM arguments:         " + ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
            .map(a -> a.matches("(?i).*(PWD|PASSWORD|SECRET)[^=]*=.*") ? a.substring(0, a.indexOf('=') + 1) + "***" : a)
            .collect(Collectors.joining(" "));
    }

    /** @return the JVM's heap figures in MB. */
    public static @NonNull String memoryDetails() {
        final Runtime rt = Runtime.getRuntime();
        return String.format("Memory (MB):          max %d, total %d, free %d, used %d, processors %d",
            rt.maxMemory() / MB, rt.totalMemory() / MB, rt.freeMemory() / MB,
            (rt.totalMemory() - rt.freeMemory()) / MB, rt.availableProcessors());
    }

    /**
     * Reads a start argument from outside the command line: the system property of the argument's name, else the
     * environment variable of that name; environment variables are read only for names starting with "NW" (so the
     * shell's USER, PWD, ... are never taken).
     *
     * @param arg the argument.
     * @return its value, null when not set.
     */
    public static @Nullable String checkSysValue(final ConfigProperties.@NonNull NwArgs arg) {
        final String name = arg.name();
        final String value = System.getProperty(name);
        if (value != null) {
            return value;
        }
        return name.startsWith("NW") ? System.getenv(name) : null;
    }

    /**
     * Encodes a record version (its nwLastModifiedDate) into the opaque token clients see.
     *
     * @param version the raw version.
     * @return the token (URL-safe Base64), null for null.
     */
    public static @Nullable String encodeVersion(final @Nullable String version) {
        if (version == null || version.isEmpty()) {
            return version;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(version.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes a version token; a raw version (not a token) is returned unchanged.
     *
     * @param version the token or raw version.
     * @return the raw version.
     */
    public static @Nullable String decodeVersion(final @Nullable String version) {
        if (version == null || version.isEmpty()) {
            return version;
        }
        try {
            final String decoded = new String(Base64.getUrlDecoder().decode(version), StandardCharsets.UTF_8);
            return encodeVersion(decoded).equals(version) && decoded.chars().allMatch(c -> c >= 0x20 && c < 0x7f)
                ? decoded : version;
        } catch (IllegalArgumentException ex) {
            return version;
        }
    }
}
