package net.sysaza.dataaccess.logicblocks;

import java.util.Collection;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A method of the system library, run as a logic block named after one of its {@link MethodType}s. Implementations
 * are registered for {@link java.util.ServiceLoader} (META-INF/services).
 */
public interface SystemLibraryMethod
{
    /** The system library methods; each is the name of the logic block that runs it. */
    enum MethodType
    {
        SHUTDOWN_NOTIFY,
        SHUTDOWN_UNDO
    }

    /** @return the method types this implementation runs. */
    Collection<MethodType> getTypes();

    /**
     * @param inMethodType the method type run.
     * @param inCallerCtx the caller's context.
     * @param inDoc the input record.
     * @return the output record.
     */
    Document execute(MethodType inMethodType, NwContext inCallerCtx, Document inDoc) throws NwException;
}
