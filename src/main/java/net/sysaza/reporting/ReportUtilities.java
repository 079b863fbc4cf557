package net.sysaza.reporting;

import java.nio.charset.StandardCharsets;

import net.sysaza.dataaccess.externallinks.NwSysExternalLinkException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Reporting checks.
 */
public final class ReportUtilities {

    private ReportUtilities() {
    }

    /**
     * Renders a test report on the report renderer and checks that a PDF comes back.
     * @param ctx the caller's context
     * @throws NwException (REPORT_HEALTH_CHECK_FAILED) when the renderer fails or returns no PDF
     */
    public static void runReportHealthCheck(NwContext ctx) throws NwException {
        String pdf;
        try {
            pdf = new String(ReportRenderer.renderPdf(new Document("ReportName", "HealthCheck").append(
                "ReportParameters", new Document("User", ctx.getUser()).append("Tenant", ctx.getTenant())), 0, 0),
                StandardCharsets.ISO_8859_1);
        } catch (RuntimeException ex) {
            throw new NwSysExternalLinkException(ex, true,
                NwSysExternalLinkException.ErrorCode.REPORT_HEALTH_CHECK_FAILED, ex.getMessage());
        }
        if (!pdf.startsWith("%PDF-") || !pdf.trim().endsWith("%%EOF")) {
            throw new NwSysExternalLinkException(NwSysExternalLinkException.ErrorCode.REPORT_HEALTH_CHECK_FAILED,
                "the renderer returned no PDF");
        }
    }
}
