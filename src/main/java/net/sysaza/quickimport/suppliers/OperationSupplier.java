package net.sysaza.quickimport.suppliers;

import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The data operations of a quick import.
 */
public interface OperationSupplier
{
    /**
     * @param table the header table.
     * @param headerId the header record's nwId.
     * @return the header record.
     * @throws NwException HEADER_NOT_FOUND (a QuickImportException) when there is none.
     */
    Document findHeader(String table, String headerId) throws NwException;

    /**
     * @param table the header table.
     * @return per detail table of {@code table}, the fields it shares with {@code table}.
     */
    Map<String, List<String>> getCommonFields(String table) throws NwException;

    /**
     * @param table the table.
     * @param data the record's data.
     * @return the inserted record, with the refusals in its error messages.
     */
    NateRecord insert(String table, Document data) throws NwException;
}
