/*
 * Supplies the quick import's data operations through the request context. One operation fetches a
 * header record by id, but only after checking that the table is a header-detail table. Another
 * maps each detail table to the fields it shares with its header. A third inserts a record through
 * NATE. The context is the only state kept.
 */
package net.sysaza.quickimport.suppliers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.quickimport.exceptions.QuickImportException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The data operations of a quick import through NATE, in the context (so in its container): the header record
 * read as the container sees it, records inserted as the data endpoints insert them.
 */
public class NwOperationSupplier implements OperationSupplier
{
    private final NwContext ctx;

    /** @param ctx the request's context. */
    public NwOperationSupplier(final NwContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Document findHeader(final String table, final String headerId) throws NwException {
        // The table check runs before the id is looked at, so a table that is not header-detail
        // reports INVALID_TABLE_TYPE even when the id is empty.
        if (!BdmProcessor.createBdmProcessor(ctx, table).getHeaderDetail()) {
            throw new QuickImportException(QuickImportException.ErrorCode.INVALID_TABLE_TYPE);
        }
        // An empty or null id skips the fetch and ends in HEADER_NOT_FOUND.
        if (!StringUtils.isEmpty(headerId)) {
            // Try-with-resources closes the result set on return or on exception, and only the
            // first row is used.
            try (ResultSet rs = NateService.getService().createIdentityFetchOperation(ctx, table, headerId, null,
                    ctx.getApplication()).execute()) {
                if (rs.hasNext()) {
                    return rs.next().getDataDocument();
                }
            }
        }
        // Reached when the id is empty or the fetch finds no row.
        throw new QuickImportException(QuickImportException.ErrorCode.HEADER_NOT_FOUND, table, headerId);
    }

    @Override
    public Map<String, List<String>> getCommonFields(final String table) throws NwException {
        BdmProcessor header = BdmProcessor.createBdmProcessor(ctx, table);
        Set<String> headerFields = header.getDataList().stream().map(DataDictBuilder::getName)
                .collect(Collectors.toSet());
        // Detail tables keep the order of getDetailSchemaList, and each list keeps the detail's
        // field order. For example, header fields {Currency, Date} and detail fields [Item,
        // Currency] give [Currency].
        Map<String, List<String>> common = new LinkedHashMap<>();
        for (String detail : header.getDetailSchemaList()) {
            common.put(detail, BdmProcessor.createBdmProcessor(ctx, detail).getDataList().stream()
                    .map(DataDictBuilder::getName).filter(headerFields::contains).collect(Collectors.toList()));
        }
        return common;
    }

    @Override
    public NateRecord insert(final String table, final Document data) throws NwException {
        // Returns the record as the NATE insert operation returns it.
        return NateService.getService().createInsertOperation(ctx,
                new NateRecord.Builder().table(table).dataDocument(data).build()).execute();
    }
}
