package net.sysaza.reporting.executions;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * The v2 ("formatted") form of a report execution request, read from the request body and built into a
 * {@link ReportExecRequest}.
 */
@NwDataEnabled
public class ReportExecRequestBuilder {

    @NwDataField(key = "ReportName", required = true)
    private String reportName;

    @NwDataField(key = "ReportParameters", nullable = true)
    private Document reportParameters;

    @NwDataField(key = "FileType", nullable = true)
    private String fileType;

    /** @return the request */
    public ReportExecRequest build() {
        return new ReportExecRequest(reportName, reportParameters, fileType);
    }
}
