// Stand-in for the report renderer (the separate reporting server): see the class comment.
package net.sysaza.reporting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.executions.ReportExecution;
import net.sysaza.reporting.executions.ReportExecutionBase;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * STAND-IN for the report renderer (the separate reporting server, X-NW-ReportingServerHostname), which renders a
 * report execution and uploads its output to the execution record. This stand-in writes a one-page PDF listing the
 * report's name and parameters, shifted by a printer adjustment's offsets (inches), and attaches it to the
 * ReportExecutions record as {@code <ReportName>.pdf}, replacing an earlier output.
 */
public final class ReportRenderer {

    private ReportRenderer() {
    }

    /**
     * Renders an execution and attaches the output (in the context's transaction).
     * @param ctx the context of the user the execution runs for
     * @param exec the execution
     * @param offsetX the printer adjustment to the right, in inches
     * @param offsetY the printer adjustment upwards, in inches
     * @return the name of the attachment written
     * @throws NwException when the attachment cannot be written
     */
    public static String render(NwContext ctx, ReportExecution exec, double offsetX, double offsetY)
        throws NwException {
        String name = exec.getReportName() + ".pdf";
        byte[] pdf = renderPdf(new Document("ReportName", exec.getReportName())
            .append("ReportParameters", exec.getReportParameters()), offsetX, offsetY);
        AttachmentService.getService().uploadAttachment(ctx, AttachmentCrossReference.fromDoc(new Document(
            "OwningSchema", ReportExecutionBase.TABLE).append("OwningId", exec.getNwId()).append("AttachmentName", name)),
            new ByteArrayInputStream(pdf));
        NwServerLogger.info(() -> "Report renderer (stand-in): wrote " + name + " (" + pdf.length + " bytes) for "
            + exec.getNwId());
        return name;
    }

    /**
     * @param request ReportName and ReportParameters
     * @param offsetX the shift to the right, in inches
     * @param offsetY the shift upwards, in inches
     * @return a one-page PDF listing the request
     */
    public static byte[] renderPdf(Document request, double offsetX, double offsetY) {
        List<String> lines = new ArrayList<>(List.of(String.valueOf(request.get("ReportName"))));
        Document params = request.get("ReportParameters", new Document());
        if (params != null) {
            params.forEach((k, v) -> lines.add(k + ": " + v));
        }
        StringBuilder content = new StringBuilder(String.format(Locale.ROOT, "1 0 0 1 %.2f %.2f cm BT /F1 12 Tf 72 720 Td",
            offsetX * 72, offsetY * 72));
        for (String line : lines) {
            content.append(" (").append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\")
                .replace("(", "\\(").replace(")", "\\)")).append(") Tj 0 -16 Td");
        }
        content.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start
            + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }
}
