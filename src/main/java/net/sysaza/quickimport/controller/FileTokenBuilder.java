package net.sysaza.quickimport.controller;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.quickimport.exceptions.QuickImportException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Pairs the file tokens of a quick import request ({@code "<file name>:<table>"}) with the request's "Files" parts.
 */
public final class FileTokenBuilder
{
    /** The multipart field holding the files. */
    public static final String FILES = "Files";

    private FileTokenBuilder() {
    }

    /**
     * @param tokens the file tokens.
     * @param multiPart the request's parts, null when it has no "Files" part.
     * @return one file token per token, in order.
     * @throws QuickImportException NO_FILES, INVALID_FILE_TOKEN (no token, or one without file name or table),
     *     FILE_NOT_FOUND (no "Files" part of the token's file name).
     */
    public static List<FileToken> buildFromMultiPart(final @Nullable List<String> tokens,
                                                     final @Nullable MultiPart multiPart) {
        if (multiPart == null) {
            throw new QuickImportException(QuickImportException.ErrorCode.NO_FILES);
        }
        if (tokens == null || tokens.isEmpty()) {
            throw new QuickImportException(QuickImportException.ErrorCode.INVALID_FILE_TOKEN, "");
        }
        List<FileToken> files = new ArrayList<>();
        for (String token : tokens) {
            int colon = token == null ? -1 : token.lastIndexOf(':');
            if (colon <= 0 || colon == token.length() - 1) {
                throw new QuickImportException(QuickImportException.ErrorCode.INVALID_FILE_TOKEN, token);
            }
            String fileName = token.substring(0, colon).trim();
            files.add(new FileToken(fileName, token.substring(colon + 1).trim(), content(multiPart, fileName)));
        }
        return files;
    }

    private static InputStream content(final MultiPart multiPart, final String fileName) {
        for (BodyPart part : multiPart.getBodyParts()) {
            if (part instanceof FormDataBodyPart && FILES.equals(((FormDataBodyPart) part).getName())
                    && fileName.equals(((FormDataBodyPart) part).getContentDisposition().getFileName())) {
                return part.getEntityAs(InputStream.class);
            }
        }
        throw new QuickImportException(QuickImportException.ErrorCode.FILE_NOT_FOUND, fileName);
    }
}
