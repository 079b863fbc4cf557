package net.sysaza.dataaccess;

import jakarta.ws.rs.core.MultivaluedMap;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reads module settings (global, per org unit or custom).
 */
public class ModuleSettingsHandler
{
    /**
     * @param merge true to merge the settings levels into one document.
     */
    public ModuleSettingsHandler(boolean merge) throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /**
     * @param ctx the user's context.
     * @param table the settings table.
     * @param params the query parameters (Type, OrgId, CustomValue).
     * @return the settings, null when none.
     */
    public Document fetchSettings(NwContext ctx, String table, MultivaluedMap<String, String> params)
        throws NwException {
        throw new NwException("Not available before [V0]");
    }
}
