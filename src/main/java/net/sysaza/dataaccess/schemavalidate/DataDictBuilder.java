package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One field of a table, as its TableSchemas record lists it: {@code {"FieldName", "FieldType", "Translatable"}}, and
 * for a table-lookup field {@code "LookupTable"}, the looked-up table.
 */
@NwDataEnabled
public class DataDictBuilder {

    @NwDataField(key = "FieldName", required = true)
    private String name;
    @NwDataField(key = "FieldType")
    private String type;
    @NwDataField(key = "Translatable", type = NwDataFieldType.TRUEFALSE)
    private boolean translatable;
    @NwDataField(key = "LookupTable")
    private String lookupTable;
    private String joinSchemaPrefix;

    DataDictBuilder() {
    }

    /** A copy of {@code other}. */
    public DataDictBuilder(final DataDictBuilder other) {
        name = other.name;
        type = other.type;
        translatable = other.translatable;
        lookupTable = other.lookupTable;
        joinSchemaPrefix = other.joinSchemaPrefix;
    }

    /** Field name. */
    public String getName() {
        return name;
    }

    /** Field type; null when the record names no type or one that is not an {@link NwDataFieldType}. */
    public @Nullable NwDataFieldType getType() {
        for (NwDataFieldType t : NwDataFieldType.values()) {
            if (t.name().equals(type)) {
                return t;
            }
        }
        return null;
    }

    /** Whether the field holds translatable text. */
    public boolean isTranslatable() {
        return translatable;
    }

    /** The table a table-lookup field looks up; null for other fields. */
    public @Nullable String getBdmReference() {
        return lookupTable;
    }

    /** The secondary join table whose field this is (documented as {@code <prefix>$<field>}); null otherwise. */
    public @Nullable String getJoinSchemaPrefix() {
        return joinSchemaPrefix;
    }

    /** @param prefix the secondary join table whose field this is. */
    public void setJoinSchemaPrefix(final @Nullable String prefix) {
        joinSchemaPrefix = prefix;
    }
}
