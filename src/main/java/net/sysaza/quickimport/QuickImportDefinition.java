package net.sysaza.quickimport;

import java.util.List;
import java.util.Map;

import net.sysaza.server.models.IntegrationRequest;
import net.sysaza.utilities.data.NwDataEnabled;

import org.bson.Document;

/**
 * What a quick import does: the request's header id and file tokens, with the header record they go under and the
 * fields each detail table shares with the header table.
 */
@NwDataEnabled
public class QuickImportDefinition extends IntegrationRequest
{
    private Document headerRecord;
    private Map<String, List<String>> commonFields = Map.of();

    /** @return the header record the imported records go under. */
    public Document getHeaderRecord() {
        return headerRecord;
    }

    /** @param headerRecord the header record the imported records go under. */
    public void setHeaderRecord(final Document headerRecord) {
        this.headerRecord = headerRecord;
    }

    /** @return per detail table, the fields it shares with the header table. */
    public Map<String, List<String>> getCommonFields() {
        return commonFields;
    }

    /** @param commonFields per detail table, the fields it shares with the header table. */
    public void setCommonFields(final Map<String, List<String>> commonFields) {
        this.commonFields = commonFields;
    }
}
