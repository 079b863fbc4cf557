package net.sysaza.dataaccess;

import net.sysaza.dataaccess.applications.ApplicationDataItemRequest;
import net.sysaza.generationhandler.GenerationPrep;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * An application's view of a table, named by a v0 fetch's Application header: the application must have its
 * Applications record (see {@link GenerationPrep#fetchAppDoc}).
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
     * @throws NwException when the application has no Applications record.
     */
    public static ApplicationProcessor createApp(NwContext ctx, String application, String table) throws NwException {
        Document appDoc = new GenerationPrep().fetchAppDoc(ctx, null, application, ctx.getLifecycle());
        if (appDoc == null) {
            throw new NwException("Application " + application + " is not defined (no Applications record)");
        }
        return new ApplicationProcessor();
    }
}
