package net.sysaza.dataexport;

import jakarta.ws.rs.core.StreamingOutput;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.QueryGenerator;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The CSV export of the records a {@link QueryGenerator} selects from the request's {@code nwTable}, written as the
 * response body: a header row of field names ({@code nwFields} of the request, else the table's fields in their
 * TableSchemas order), then one row per record. Values holding a comma, quote or line break are quoted (RFC 4180);
 * sub-documents are written as JSON.
 */
public class DataExportListView implements StreamingOutput {

    private final JwtTokenHandler token;
    private final Document request;
    private final QueryGenerator query;
    private final String application;

    /**
     * @param token the caller's token (the export runs in a context of the caller)
     * @param request the export request ({@code nwTable}, optional {@code nwFields})
     * @param query the records to export
     * @param application the calling application
     */
    public DataExportListView(JwtTokenHandler token, Document request, QueryGenerator query, String application) {
        this.token = token;
        this.request = request;
        this.query = query;
        this.application = application;
    }

    @Override
    public void write(OutputStream output) throws IOException {
        String table = request.getString("nwTable");
        try (NwContext ctx = new NwUserContextBuilder(token).setApplication(application).setObject(table).build()) {
            List<String> columns = columns(ctx, table);
            Writer out = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
            writeRow(out, new ArrayList<>(columns));
            try (ResultSet records = NateService.getService()
                    .createFetchOperation(ctx, query.buildFetchSpecification(table, application)).execute(false)) {
                while (records.hasNext()) {
                    Document data = records.next().getDataDocument();
                    List<Object> row = new ArrayList<>(columns.size());
                    columns.forEach(column -> row.add(data.get(column)));
                    writeRow(out, row);
                }
            }
            out.flush();
        } catch (NwException ex) {
            NwServerLogger.error(() -> "CSV export of " + table + " failed: " + ex.getMessage());
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private List<String> columns(NwContext ctx, String table) throws NwException {
        String fields = request.getString("nwFields");
        if (!StringUtils.isEmpty(fields)) {
            return Arrays.asList(fields.split(","));
        }
        List<String> names = new ArrayList<>();
        for (DataDictBuilder field : BdmProcessor.createBdmProcessor(ctx, table).getDataList()) {
            names.add(field.getName());
        }
        return names;
    }

    private static void writeRow(Writer out, List<Object> values) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.write(',');
            }
            out.write(cell(values.get(i)));
        }
        out.write("\r\n");
    }

    private static String cell(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        if (value instanceof Document || value instanceof List) {
            String json = new Document("v", value).toJson();
            text = json.substring(json.indexOf(':') + 1, json.length() - 1).trim();
        }
        if (StringUtils.containsAny(text, ',', '"', '\r', '\n')) {
            return '"' + text.replace("\"", "\"\"") + '"';
        }
        return text;
    }
}
