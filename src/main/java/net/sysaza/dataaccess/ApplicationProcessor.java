package net.sysaza.dataaccess;

import net.sysaza.dataaccess.applications.ApplicationDataItemRequest;
import net.sysaza.metadata.framework.MetadataService;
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
     * @param ctx the context.
     * @param application the application's name.
     * @return the application's Applications record, null when there is none.
     */
    public static Document readApp(NwContext ctx, String application) throws NwException {
        return MetadataService.getFetchingService().getRecord(ctx,
            ApplicationDataItemRequest.APPLICATIONS.getKey(), "ApplicationName", application);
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
}
