package net.sysaza.integrationobjects.subtables;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * One entry of an application's DetailApplications: {@code {"DetailApplication": <application name>}}.
 */
@NwDataEnabled
public class QIDetailApplication
{
    @NwDataField(key = "DetailApplication")
    private String detailApplication;

    /** @return the name of the detail application. */
    public String getDetailApplication() {
        return detailApplication;
    }
}
