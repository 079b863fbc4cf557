package net.sysaza.generationhandler;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads and assembles the application documents the generator works from.
 */
public class GenerationPrep
{
    /**
     * @param ctx the context.
     * @param nwId the application's nwId, null to look it up by name.
     * @param application the application's name.
     * @param lifecycle the lifecycle.
     * @return the application's document, null when there is none.
     */
    public Document fetchAppDoc(NwContext ctx, String nwId, String application, String lifecycle) throws NwException {
        throw new NwException("Not available before [LB]");
    }

    /**
     * @param ctx the context.
     * @param nwId the application's nwId.
     * @return the application's generated document.
     */
    public Document generateAppDoc(NwContext ctx, String nwId) throws NwException {
        throw new NwException("Not available before [LB]");
    }
}
