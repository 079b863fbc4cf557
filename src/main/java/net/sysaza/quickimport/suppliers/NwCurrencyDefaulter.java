package net.sysaza.quickimport.suppliers;

import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Defaults the currency of imported records: a field of type CURRENCY (a currency code) that a record leaves empty
 * takes the currency of its header record, the value of the header table's first CURRENCY field.
 */
public class NwCurrencyDefaulter
{
    /** The field type of currency codes. */
    public static final String CURRENCY = "CURRENCY";

    private final NwTableInfoSupplier tableInfo;

    /** @param ctx the request's context. */
    public NwCurrencyDefaulter(final NwContext ctx) {
        this.tableInfo = new NwTableInfoSupplier(ctx);
    }

    /**
     * @param table the record's table.
     * @param record the record's data, completed in place.
     * @param headerTable the header table.
     * @param header the header record.
     */
    public void applyDefaults(final String table, final Document record, final String headerTable,
                              final Document header) throws NwException {
        String currency = null;
        for (Map.Entry<String, String> field : tableInfo.getFieldTypes(headerTable).entrySet()) {
            if (CURRENCY.equals(field.getValue()) && !StringUtils.isEmpty(header.getString(field.getKey()))) {
                currency = header.getString(field.getKey());
                break;
            }
        }
        if (currency == null) {
            return;
        }
        for (Map.Entry<String, String> field : tableInfo.getFieldTypes(table).entrySet()) {
            if (CURRENCY.equals(field.getValue()) && StringUtils.isEmpty(record.getString(field.getKey()))) {
                record.put(field.getKey(), currency);
            }
        }
    }
}
