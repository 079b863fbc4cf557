package net.sysaza.integrationobjects.subtables;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * One entry of an application's FieldSelection: {@code {"Field", "ReadOnly", "Required"}}.
 */
@NwDataEnabled
public class QIFieldSelection
{
    @NwDataField(key = "Field")
    private String field;
    @NwDataField(key = "ReadOnly", type = NwDataFieldType.TRUEFALSE)
    private boolean readOnly;
    @NwDataField(key = "Required", type = NwDataFieldType.TRUEFALSE)
    private boolean required;

    /** @return the field's name. */
    public String getField() {
        return field;
    }

    /** @return whether the application shows the field read-only. */
    public boolean getReadOnly() {
        return readOnly;
    }

    /** @return whether the field must have a value. */
    public boolean getRequired() {
        return required;
    }
}
