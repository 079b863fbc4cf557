package net.sysaza.dataaccess.applications;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * An application's settings record.
 */
public class AppSettingsHandler
{
    private AppSettingsHandler() {
    }

    /**
     * @param ctx the user's context.
     * @param name the settings name.
     * @return the handler of the settings.
     */
    public static AppSettingsHandler createAppSettingsHandler(NwContext ctx, String name) throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /** @return the settings as JSON. */
    public String getAppSettingsAsString() throws NwException {
        throw new NwException("Not available before [V0]");
    }
}
