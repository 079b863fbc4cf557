/*
 * Pairs a child table name with a list of record nwId strings, mapped through their NwDataField
 * keys and read only through getters.
 */
package net.sysaza.server.models.responses.business_data;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled()
public class NwChildrenNwIds {

    @NwDataField(key = "nwTable")
    private String nwTable;

    @NwDataField(key = "nwIds")
    private List<String> nwIds;

    /** Getter */
    public String getNwTable() {
        return this.nwTable;
    }

    /** Getter */
    public List<String> getNwIds() {
        return this.nwIds;
    }

}
