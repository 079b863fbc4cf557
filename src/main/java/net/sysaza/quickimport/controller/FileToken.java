package net.sysaza.quickimport.controller;

import java.io.InputStream;

/**
 * One file of a quick import: its name, the table its rows go into, and its content.
 */
public class FileToken
{
    private final String fileName;
    private final String table;
    private final InputStream content;

    /**
     * @param fileName the file's name.
     * @param table the table its rows go into.
     * @param content the file's content.
     */
    public FileToken(final String fileName, final String table, final InputStream content) {
        this.fileName = fileName;
        this.table = table;
        this.content = content;
    }

    /** @return the file's name. */
    public String getFileName() {
        return fileName;
    }

    /** @return the table its rows go into. */
    public String getTable() {
        return table;
    }

    /** @return the file's content. */
    public InputStream getContent() {
        return content;
    }
}
