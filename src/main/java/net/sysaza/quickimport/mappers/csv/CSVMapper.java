package net.sysaza.quickimport.mappers.csv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.quickimport.exceptions.QuickImportException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Reads an import file in CSV (RFC 4180, UTF-8): the first line names the columns, each further non-empty line is
 * one row; values are trimmed.
 */
public class CSVMapper
{
    private static final CSVFormat FORMAT = CSVFormat.RFC4180.builder().setIgnoreEmptyLines(true).setTrim(true).get();

    /**
     * @param fileName the file's name (for messages).
     * @param in the file's content.
     * @return the file's lines, the column names first.
     * @throws QuickImportException INVALID_FILE when it is no CSV file or has no column line.
     */
    public List<List<String>> read(final String fileName, final InputStream in) {
        List<List<String>> lines = new ArrayList<>();
        try (CSVParser parser = CSVParser.parse(new InputStreamReader(BOMInputStream.builder().setInputStream(in)
                .get(), StandardCharsets.UTF_8), FORMAT)) {
            for (CSVRecord record : parser) {
                lines.add(record.toList());
            }
        } catch (IOException | UncheckedIOException | IllegalStateException ex) {
            throw new QuickImportException(ex, QuickImportException.ErrorCode.INVALID_FILE, fileName,
                    ex.getMessage());
        }
        if (lines.isEmpty()) {
            throw new QuickImportException(QuickImportException.ErrorCode.INVALID_FILE, fileName, "no column line");
        }
        return lines;
    }
}
