package net.sysaza.quickimport.controller;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.quickimport.exceptions.QuickImportException;
import net.sysaza.quickimport.suppliers.NwTableInfoSupplier;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Makes the import template of a table: a CSV file whose one line names the columns a quick import takes, the
 * table's fields (or those the request asks for, in its order) without the disabled ones.
 */
public class TemplateGeneratorController
{
    /** Makes the error response of a failure: (locale, failure, status code). */
    @FunctionalInterface
    public interface ErrorResponder
    {
        /** @return the response telling of the failure. */
        Response apply(Locale locale, Throwable ex, int status);
    }

    private final Locale locale;
    private final ErrorResponder errorResponder;
    private final List<String> columns = new ArrayList<>();

    /**
     * @param ctx the request's context (read here: the template is written after the context ends).
     * @param table the table.
     * @param request the columns wanted.
     * @param errorResponder makes the response of a failure to write the template.
     * @param disabledFields the fields left out.
     * @throws QuickImportException UNKNOWN_COLUMN when the request asks for a field the table lacks.
     */
    public TemplateGeneratorController(final NwContext ctx, final String table,
                                       final TemplateGenerationRequest request, final ErrorResponder errorResponder,
                                       final Set<String> disabledFields) throws NwException {
        this.locale = ctx.getLocale();
        this.errorResponder = errorResponder;
        Set<String> fields = new NwTableInfoSupplier(ctx).getFieldTypes(table).keySet();
        for (String field : request.getFields().isEmpty() ? fields : request.getFields()) {
            if (!fields.contains(field)) {
                throw new QuickImportException(QuickImportException.ErrorCode.UNKNOWN_COLUMN, field, table);
            }
            if (!disabledFields.contains(field)) {
                columns.add(field);
            }
        }
    }

    /** Writes the template. */
    public class ResponseWriter implements StreamingOutput
    {
        @Override
        public void write(final OutputStream out) {
            try {
                CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(out, StandardCharsets.UTF_8),
                        CSVFormat.RFC4180);
                printer.printRecord(columns);
                printer.flush();
            } catch (IOException ex) {
                throw new WebApplicationException(ex, errorResponder.apply(locale, ex, 500));
            }
        }
    }
}
