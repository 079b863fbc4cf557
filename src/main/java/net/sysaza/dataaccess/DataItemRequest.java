package net.sysaza.dataaccess;

import java.util.List;

import net.sysaza.dataaccess.applications.ApplicationDataItemRequest;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Loads data item definitions of an application: its data items are the fields of its table (and of the tables its
 * lookup fields refer to), each with its entire definition, as {@link ApplicationDataItemRequest} lists them. The
 * family and module play no part in the match.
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
     * @throws NwException when the application has no such data item.
     */
    public static Document fetchSingleDataItem(NwContext ctx, String dataItem, String family, String module,
        String application) throws NwException {
        return find(new ApplicationDataItemRequest(ctx, application).getApplicationFieldList(true, true), dataItem,
            application);
    }

    /**
     * @param ctx the user's context.
     * @param dataItems the data item names.
     * @param family the application's system group.
     * @param module the application's product module.
     * @param application the application name.
     * @return the data items, by name.
     * @throws NwException when the application lacks one of them.
     */
    public static Document fetchMultipleDataItems(NwContext ctx, List<String> dataItems, String family, String module,
        String application) throws NwException {
        List<Document> items = new ApplicationDataItemRequest(ctx, application).getApplicationFieldList(true, true);
        Document result = new Document();
        for (String dataItem : dataItems) {
            result.put(dataItem, find(items, dataItem, application));
        }
        return result;
    }

    private static Document find(List<Document> items, String dataItem, String application) throws NwException {
        for (Document item : items) {
            if (dataItem.equals(item.getString("DataItem"))) {
                return item;
            }
        }
        throw new NwException("Data item " + dataItem + " is not one of application " + application);
    }
}
