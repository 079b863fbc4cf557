package net.sysaza.reporting.executions;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Locale;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A request to execute a report: the report's name, its parameters and the output file type.
 */
@NwDataEnabled
@Schema(description = "A report to execute")
public class ReportExecRequest {

    @NwDataField(key = "ReportName", required = true)
    @Schema(description = "Name of the report; the output is attached as <ReportName>.<FileType>", required = true)
    private String reportName;

    @NwDataField(key = "ReportParameters", nullable = true)
    @Schema(description = "Parameters of the report (name to value)")
    private Document reportParameters;

    @NwDataField(key = "FileType", nullable = true)
    @Schema(description = "Output file type", defaultValue = "pdf")
    private String fileType;

    ReportExecRequest() {
    }

    ReportExecRequest(String reportName, @Nullable Document reportParameters, @Nullable String fileType) {
        this.reportName = reportName;
        this.reportParameters = reportParameters;
        this.fileType = fileType;
    }

    /**
     * @param locale the caller's locale
     * @return the request as JSON (for error reports)
     */
    public String toJson(Locale locale) {
        return NwDataUtils.objectToDocumentUnchecked(this).toJson();
    }

    /** @return the report's name */
    public String getReportName() {
        return reportName;
    }

    /** @return the report's parameters, null when none */
    public @Nullable Document getReportParameters() {
        return reportParameters;
    }

    /** @return the output file type, null for pdf */
    public @Nullable String getFileType() {
        return fileType;
    }
}
