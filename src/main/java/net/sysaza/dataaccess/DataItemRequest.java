package net.sysaza.dataaccess;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Loads data item definitions, the best match for an application's family, module and name.
 */
public final class DataItemRequest
{
    private DataItemRequest() {
    }

    /**
     * @param ctx the user's context.
     * @param dataItem the data item name.
     * @param family the application's system group.
     * @param module the application's product module.
     * @param application the application name.
     * @return the data item.
     */
    public static Document fetchSingleDataItem(NwContext ctx, String dataItem, String family, String module,
        String application) throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /**
     * @param ctx the user's context.
     * @param dataItems the data item names.
     * @param family the application's system group.
     * @param module the application's product module.
     * @param application the application name.
     * @return the data items.
     */
    public static Document fetchMultipleDataItems(NwContext ctx, List<String> dataItems, String family, String module,
        String application) throws NwException {
        throw new NwException("Not available before [V0]");
    }
}
