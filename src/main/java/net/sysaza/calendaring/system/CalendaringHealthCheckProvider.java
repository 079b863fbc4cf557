package net.sysaza.calendaring.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sysaza.calendaring.utilities.CalendaringTimeUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Checks that the caller's tenant calendaring data resolves: its time zone, default country and language tag.
 */
public class CalendaringHealthCheckProvider {

    private final List<String> failures = new ArrayList<>();
    private boolean executed;

    /**
     * Runs the checks; each failing one adds a failure.
     *
     * @param ctx the caller's context
     */
    public void execute(final NwContext ctx) throws NwException {
        failures.clear();
        try {
            CalendaringTimeUtilities.getTenantTimeZoneFromContext(ctx);
        } catch (NwException ex) {
            failures.add(ex.getMessage());
        }
        if (ctx.getTenantData().getDefaultCountry() == null) {
            failures.add("The tenant " + ctx.getTenant() + " has no default country");
        }
        if (ctx.getTenantData().getDefaultLanguageTag() == null) {
            failures.add("The tenant " + ctx.getTenant() + " has no default language tag");
        }
        executed = true;
    }

    /** @return whether the checks ran and none failed. */
    public boolean didSucceed() {
        return executed && failures.isEmpty();
    }

    /** @return the failures of the last run. */
    public Collection<String> getFailures() {
        return failures;
    }
}
