package net.sysaza.index.api;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * One metadata object as the index lists it: its type, name, the nwId of its record and its table.
 */
@NwDataEnabled
public class Declaration {

    @NwDataField(key = "nwId")
    private String nwId;
    @NwDataField(key = "DeclarationType")
    private String declarationType;
    @NwDataField(key = "DeclarationName")
    private String declarationName;
    @NwDataField(key = "TableName")
    private String tableName;
    @NwDataField(key = "nwLastModifiedDate")
    private String lastModifiedDate;
}
