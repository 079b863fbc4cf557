package net.sysaza.dataaccess;

import java.util.Map;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * A query of metadata records, read one by one; close it when done.
 */
public class MetadataQuery implements AutoCloseable
{
    /**
     * Runs the query for the records whose field has the value.
     *
     * @param ctx the context.
     * @param lifecycle the lifecycle.
     * @param table the metadata table.
     * @param field the field.
     * @param value the value.
     * @param bdmType the table's BdmType.
     * @param fieldTypes the field types of the table.
     */
    public void loadSingleData(NwContext ctx, String lifecycle, String table, String field, String value,
        BdmType bdmType, Map<String, NwDataFieldType> fieldTypes) throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /** @return true when a record is left. */
    public boolean hasNext() throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /** @return the next record. */
    public Document getNextDocument() throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /** Releases the query. */
    @Override
    public void close() throws NwException {
        throw new NwException("Not available before [V0]");
    }
}
