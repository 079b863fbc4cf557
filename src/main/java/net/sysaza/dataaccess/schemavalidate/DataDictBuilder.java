package net.sysaza.dataaccess.schemavalidate;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One field of a table, as its TableSchemas record lists it: {@code {"FieldName", "FieldType", "Translatable"}}.
 */
@NwDataEnabled
public class DataDictBuilder {

    @NwDataField(key = "FieldName", required = true)
    private String name;
    @NwDataField(key = "FieldType")
    private String type;
    @NwDataField(key = "Translatable", type = NwDataFieldType.TRUEFALSE)
    private boolean translatable;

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
}
