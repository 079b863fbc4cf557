package net.sysaza.metadata.catalog;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * One metadata type of the catalog (a MetadataTypeCatalog record): its names, icon, the applications and forms
 * that create and edit it, its TENANTCORE table and the field holding an object's name (UniqueKey).
 */
@NwDataEnabled
public class MetadataTypeInfo {

    @NwDataField(key = "TypeName", required = true)
    private String typeName;
    @NwDataField(key = "SingularName")
    private String singularName;
    @NwDataField(key = "PluralName")
    private String pluralName;
    @NwDataField(key = "Icon")
    private String icon;
    @NwDataField(key = "CreateApp")
    private String createApp;
    @NwDataField(key = "CreateForm")
    private String createForm;
    @NwDataField(key = "EditApp")
    private String editApp;
    @NwDataField(key = "EditForm")
    private String editForm;
    @NwDataField(key = "TableName", required = true)
    private String tableName;
    @NwDataField(key = "UniqueKey", required = true)
    private String uniqueKey;
    @NwDataField(key = "StudioSupported", type = NwDataFieldType.TRUEFALSE)
    private boolean studioSupported;

    /** @return the type's name, e.g. LogicBlock. */
    public String getTypeName() {
        return typeName;
    }

    /** @return the name of one object. */
    public String getSingularName() {
        return singularName;
    }

    /** @return the name of several objects. */
    public String getPluralName() {
        return pluralName;
    }

    /** @return the icon. */
    public String getIcon() {
        return icon;
    }

    /** @return the application creating objects. */
    public String getCreateApp() {
        return createApp;
    }

    /** @return the form type creating objects. */
    public String getCreateForm() {
        return createForm;
    }

    /** @return the application editing objects. */
    public String getEditApp() {
        return editApp;
    }

    /** @return the form type editing objects. */
    public String getEditForm() {
        return editForm;
    }

    /** @return the TENANTCORE table holding the objects. */
    public String getTableName() {
        return tableName;
    }

    /** @return the field holding an object's name. */
    public String getUniqueKey() {
        return uniqueKey;
    }

    /** @return whether the studio edits objects of the type. */
    public boolean isStudioSupported() {
        return studioSupported;
    }
}
