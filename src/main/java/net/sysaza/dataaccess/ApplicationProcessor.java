package net.sysaza.dataaccess;

import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.generationhandler.GenerationPrep;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * An application's view of a table, named by a request's Application header: the table's lookups; the application's
 * Applications record ({@link GenerationPrep#fetchAppDoc}).
 */
public class ApplicationProcessor
{
    private final String table;

    private ApplicationProcessor(String table) {
        this.table = table;
    }

    /**
     * @param ctx the context.
     * @param application the application's name.
     * @return the application's Applications record, null when there is none.
     */
    public static Document readApp(NwContext ctx, String application) throws NwException {
        return new GenerationPrep().fetchAppDoc(ctx, null, application, ctx.getLifecycle());
    }

    /**
     * @param ctx the user's context.
     * @param application the application (a debug run names none of its records: "Debug Mode").
     * @param table the table.
     * @return the application's view of the table.
     */
    public static ApplicationProcessor createApp(NwContext ctx, String application, String table) {
        return new ApplicationProcessor(table);
    }

    /**
     * Loads the looked-up records of the record's lookup fields (fields whose TableSchemas entry names a
     * LookupTable, holding the nwId of a record of it): each field of the looked-up record but its system fields is
     * added as {@code <Field>_<LookupField>}, as the application's data items name them.
     * @param ctx the user's context.
     * @param record the record, completed in place.
     * @param type which lookups the client wants.
     */
    public void loadLookups(NwContext ctx, Document record, ClientTableLookupTypes type) throws NwException {
        for (DataDictBuilder field : BdmProcessor.createBdmProcessor(ctx, table).getDataList()) {
            String lookupTable = field.getBdmReference();
            Object value = record.get(field.getName());
            if (StringUtils.isEmpty(lookupTable) || !(value instanceof String)) {
                continue;
            }
            try (ResultSet found = NateService.getService()
                .createIdentityFetchOperation(ctx, lookupTable, (String) value, null, null).execute()) {
                if (found.hasNext()) {
                    found.next().getDataDocument().forEach((key, v) -> {
                        if (!key.startsWith("nw")) {
                            record.put(field.getName() + "_" + key, v);
                        }
                    });
                }
            }
        }
    }
}
