package net.sysaza.quickimport;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.quickimport.controller.FileToken;
import net.sysaza.quickimport.exceptions.QuickImportException;
import net.sysaza.quickimport.suppliers.NwSupplierService;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Imports the rows of one file as records of a detail table under the definition's header record.
 * <p>Each row becomes one record: its non-empty values under their columns' fields, converted by the field's type
 * (TRUEFALSE: true or false; NUMBER: a decimal number; DATETIME: an ISO date-time with offset, stored as an ISO
 * instant; SUBTABLE: refused; any other type: the text); then the fields the table shares with the header table
 * that the row leaves empty take the header's values, currencies are defaulted, and nwHeaderId names the header.
 * A row with a value under a column that is not a field of the table, or a value that does not fit its field,
 * is not imported; its errors are reported with its row number (1 = the first line after the column line; a value
 * beyond the column line's columns is under the column of its position). Rows without values are skipped.</p>
 */
public class QuickImportDriver
{
    private final QuickImportConfig config;

    /** @param config the mapper, suppliers and definition. */
    public QuickImportDriver(final QuickImportConfig config) {
        this.config = config;
    }

    /** @return the mapper, suppliers and definition. */
    public QuickImportConfig getConfig() {
        return config;
    }

    /**
     * @param headerTable the header table.
     * @param file the file and the detail table its rows go into.
     * @param locale the locale of the messages.
     * @return {@code {"fileName", "nwTable", "imported": n, "records": [{"row", "nwId", "appData"}],
     *     "errors": [{"row", "ErrorMessages"}]}}.
     * @throws QuickImportException NOT_A_DETAIL_TABLE, INVALID_FILE.
     */
    public Document importFile(final String headerTable, final FileToken file, final Locale locale)
            throws NwException {
        NwSupplierService suppliers = config.getSupplierService();
        String table = file.getTable();
        if (!suppliers.getTableInfoSupplier().getDetailTables(headerTable).contains(table)) {
            throw new QuickImportException(QuickImportException.ErrorCode.NOT_A_DETAIL_TABLE, table, headerTable);
        }
        Map<String, String> types = suppliers.getTableInfoSupplier().getFieldTypes(table);
        Document header = config.getDefinition().getHeaderRecord();
        List<String> common = config.getDefinition().getCommonFields().getOrDefault(table, List.of());
        List<List<String>> lines = config.getMapper().read(file.getFileName(), file.getContent());
        List<String> columns = lines.get(0);
        List<Document> records = new ArrayList<>();
        List<Document> errors = new ArrayList<>();
        for (int row = 1; row < lines.size(); row++) {
            List<String> values = lines.get(row);
            if (values.stream().allMatch(String::isEmpty)) {
                continue;
            }
            Document data = new Document();
            List<FormattedErrorMessage> rowErrors = new ArrayList<>();
            for (int i = 0; i < values.size(); i++) {
                String column = i < columns.size() ? columns.get(i) : String.valueOf(i + 1);
                try {
                    if (!values.get(i).isEmpty()) {
                        if (!types.containsKey(column)) {
                            throw new QuickImportException(QuickImportException.ErrorCode.UNKNOWN_COLUMN, column,
                                    table);
                        }
                        data.put(column, convert(column, types.get(column), values.get(i)));
                    }
                } catch (QuickImportException ex) {
                    rowErrors.addAll(ex.getMessageList(locale));
                }
            }
            if (rowErrors.isEmpty()) {
                for (String field : common) {
                    if (!data.containsKey(field) && header.get(field) != null) {
                        data.put(field, header.get(field));
                    }
                }
                suppliers.getCurrencyDefaulter().applyDefaults(table, data, headerTable, header);
                data.put("nwHeaderId", header.getString("nwId"));
                NateRecord inserted = suppliers.getOperationSupplier().insert(table, data);
                if (inserted.getErrorMessages().stream().anyMatch(FormattedErrorMessage::isError)) {
                    rowErrors.addAll(inserted.getErrorMessages());
                } else {
                    records.add(new Document("row", row).append("nwId", inserted.getNwId())
                            .append("appData", inserted.getDataDocument()));
                }
            }
            if (!rowErrors.isEmpty()) {
                errors.add(new Document("row", row).append("ErrorMessages", rowErrors.stream()
                        .map(FormattedErrorMessage::toEndpointContractDocument).collect(Collectors.toList())));
            }
        }
        return new Document("fileName", file.getFileName()).append("nwTable", table)
                .append("imported", records.size()).append("records", records).append("errors", errors);
    }

    /** The value of a field of the type, from its text; INVALID_VALUE when it does not fit. */
    static Object convert(final String field, final String type, final String text) {
        try {
            switch (type) {
                case "TRUEFALSE":
                    if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                        return Boolean.valueOf(text);
                    }
                    break;
                case "NUMBER":
                    BigDecimal number = new BigDecimal(text).stripTrailingZeros();
                    if (number.scale() > 0) {
                        return number.doubleValue();
                    }
                    long whole = number.longValueExact();
                    return whole == (int) whole ? (Object) (int) whole : (Object) whole;
                case "DATETIME":
                    return NwDateUtils.toISODateTime(OffsetDateTime.parse(text).toZonedDateTime());
                case "SUBTABLE":
                    break;
                default:
                    return text;
            }
        } catch (NumberFormatException | ArithmeticException | DateTimeParseException ex) {
            // refused below
        }
        throw new QuickImportException(QuickImportException.ErrorCode.INVALID_VALUE, text, field, type);
    }
}
