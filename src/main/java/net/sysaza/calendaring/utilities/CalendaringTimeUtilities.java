package net.sysaza.calendaring.utilities;

import java.time.DateTimeException;
import java.time.ZoneId;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Time helpers of calendaring.
 */
public final class CalendaringTimeUtilities {

    private CalendaringTimeUtilities() {
    }

    /**
     * @param ctx the caller's context
     * @return the time zone of the caller's tenant (TimeZone of its tenant record)
     * @throws NwException when the tenant has no time zone or an unknown one
     */
    public static ZoneId getTenantTimeZoneFromContext(final NwContext ctx) throws NwException {
        String zone = ctx.getTenantData().getTimeZone();
        if (zone == null || zone.isEmpty()) {
            throw new NwException("The tenant " + ctx.getTenant() + " has no time zone");
        }
        try {
            return ZoneId.of(zone);
        } catch (DateTimeException ex) {
            throw new NwException("The time zone " + zone + " of tenant " + ctx.getTenant() + " is not valid", ex);
        }
    }
}
