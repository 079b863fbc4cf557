package net.sysaza.reporting.printeradjustment;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A printer adjustment of a report execution's output: a record of table {@value #TABLE} (BdmType TENANT) with the
 * offsets in inches by which the output is shifted (right, up).
 */
@NwDataEnabled
public class ReportPrinterAdjustment {

    static final String TABLE = "ReportPrinterAdjustments";
    static final Map.Entry<String, BdmType> ENTRY = Map.entry(TABLE, BdmType.TENANT);

    @NwDataField(key = "nwId", nullable = true)
    String nwId;

    @NwDataField(key = "ReportExecutionId")
    String reportExecutionId;

    @NwDataField(key = "ReportName", nullable = true)
    String reportName;

    @NwDataField(key = "ReportAdjustmentOffsetX")
    double offsetX;

    @NwDataField(key = "ReportAdjustmentOffsetY")
    double offsetY;

    /** @return the adjustment record's nwId */
    public String getNwId() {
        return nwId;
    }

    /**
     * A request to adjust a report execution's output.
     */
    @NwDataEnabled
    @Schema(description = "A printer adjustment of a report execution; offsets 0 and 0 clear it")
    public static class ReportPrinterAdjustmentRequest {

        @NwDataField(key = "ReportExecutionId", required = true)
        @Schema(description = "The report execution", required = true)
        private String reportExecutionId;

        @NwDataField(key = "ReportAdjustmentOffsetX")
        @Schema(description = "Shift to the right, in inches")
        private double offsetX;

        @NwDataField(key = "ReportAdjustmentOffsetY")
        @Schema(description = "Shift upwards, in inches")
        private double offsetY;

        @Schema(hidden = true)
        private String reportName;

        /** @return the report execution's nwId */
        public String getReportExecutionId() {
            return reportExecutionId;
        }

        /** @return the shift to the right, in inches */
        public double getReportAdjustmentOffsetX() {
            return offsetX;
        }

        /** @return the shift upwards, in inches */
        public double getReportAdjustmentOffsetY() {
            return offsetY;
        }

        String getReportName() {
            return reportName;
        }

        void setReportName(String reportName) {
            this.reportName = reportName;
        }
    }
}
