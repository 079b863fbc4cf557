/*
 * Clears caches for the server named in the incoming document's "ServerName" field when a server
 * shutdown is announced or withdrawn, passing a label that tells the two cases apart. getTypes
 * lists both method types, and execute picks the label and returns the input document itself.
 */
package net.sysaza.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.logicblocks.SystemLibraryMethod;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * This class handles the server shutdown notification and its undo.
 * Both trigger a comprehensive cache clear for the named server.
 */
public class ShutdownNotify implements SystemLibraryMethod
{
    @Override
    public Collection<MethodType> getTypes()
    {
        List<MethodType> result = new ArrayList<>(2);
        result.add(MethodType.SHUTDOWN_NOTIFY);
        result.add(MethodType.SHUTDOWN_UNDO);
        return result;
    }

    @Override
    public Document execute(
        final MethodType inMethodType,
        final NwContext inCallerCtx,
        final Document inDoc)
        throws NwException
    {
        // Any method type other than SHUTDOWN_NOTIFY, even one not listed by getTypes, takes the
        // undo branch.
        if (inMethodType == MethodType.SHUTDOWN_NOTIFY)
        {
            CacheManagement.comprehensiveCacheClear(
                inCallerCtx,
                "ShutdownNotify",
                inDoc.getString("ServerName"),
                null);
        }
        else
        {
            // Same clear as the notify branch; only the label differs.
            CacheManagement.comprehensiveCacheClear(
                inCallerCtx,
                "ShutdownUndo",
                inDoc.getString("ServerName"),
                null);
        }

        return inDoc;
    }
}
