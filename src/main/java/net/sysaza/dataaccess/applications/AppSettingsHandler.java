package net.sysaza.dataaccess.applications;

import java.util.Map;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * An application's settings record: a record of the table {@code AppSettings} (BdmType from its TableSchemas
 * record) whose {@code ApplicationName} names the application; its other fields are the settings.
 */
public class AppSettingsHandler
{
    private final Document settings;

    private AppSettingsHandler(Document settings) {
        this.settings = settings;
    }

    /**
     * @param ctx the user's context.
     * @param name the settings name.
     * @return the handler of the settings.
     * @throws NwException when the application has no settings record.
     */
    public static AppSettingsHandler createAppSettingsHandler(NwContext ctx, String name) throws NwException {
        try (MetadataQuery query = new MetadataQuery()) {
            query.loadSingleData(ctx, null, "AppSettings", "ApplicationName", name,
                BdmProcessor.createBdmProcessor(ctx, "AppSettings").getBdmType(),
                Map.of("ApplicationName", NwDataFieldType.TEXT));
            if (!query.hasNext()) {
                throw new NwException("Application " + name + " has no AppSettings record");
            }
            return new AppSettingsHandler(query.getNextDocument());
        }
    }

    /** @return the settings as JSON. */
    public String getAppSettingsAsString() throws NwException {
        return settings.toJson();
    }
}
