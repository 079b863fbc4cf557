package net.sysaza.dataaccess;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * An application's view of a table (its fields and filters), applied by v0 fetches.
 */
public class ApplicationProcessor
{
    private ApplicationProcessor() {
    }

    /**
     * @param ctx the user's context.
     * @param application the application.
     * @param table the table.
     * @return the application's view of the table.
     */
    public static ApplicationProcessor createApp(NwContext ctx, String application, String table) throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /**
     * Loads the display values of the record's lookup fields for the application.
     * @param ctx the user's context.
     * @param record the record, completed in place.
     * @param type which lookups the client wants.
     */
    public void loadLookups(NwContext ctx, Document record, ClientTableLookupTypes type) throws NwException {
        throw new NwException("Not available before [V0]");
    }
}
