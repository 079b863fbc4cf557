package net.sysaza.integrationobjects;

import java.util.List;

import net.sysaza.integrationobjects.subtables.QIDetailApplication;
import net.sysaza.integrationobjects.subtables.QIFieldSelection;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * An application as quick import reads it: an Applications metadata record (metadata type QIApplications) with its
 * detail applications and its field selection.
 */
@NwDataEnabled
public class QIApplications
{
    @NwDataField(key = "DetailApplications", type = NwDataFieldType.SUBTABLE)
    private List<QIDetailApplication> detailApplications;
    @NwDataField(key = "FieldSelection", type = NwDataFieldType.SUBTABLE)
    private List<QIFieldSelection> fieldSelection;

    /** @return the detail applications, null when the record has none. */
    public List<QIDetailApplication> getDetailApplications() {
        return detailApplications;
    }

    /** @return the fields the application shows, null when the record has none. */
    public List<QIFieldSelection> getFieldSelection() {
        return fieldSelection;
    }
}
