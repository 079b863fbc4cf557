/*
 * Reporting API response that carries one data block under the Data key, starting as an empty
 * block. It overrides the base error-message setter to return this subclass, so chained calls keep
 * the reporting type. It also supplies NwReportingError as the element the base class builds for a
 * single error message.
 */
package net.sysaza.server.models.responses.reporting;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.Response;

import java.util.List;

import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.models.responses.NwError;
import net.sysaza.server.models.responses.business_data.NwDataBlock;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled()
public class NwReportingResourceApiResponse
  extends NwApiResponse
{
  @NwDataField(key = "Data")
  private NwDataBlock data = new NwDataBlock();

  public NwReportingResourceApiResponse() {
  }

  public NwReportingResourceApiResponse(final Response.@NonNull Status responseCode) {
    super(responseCode);
  }

  @Override
  public NwReportingResourceApiResponse setErrorMessages(final List<NwError> errorMessages) {
    super.setErrorMessages(errorMessages);
    return this;
  }

  @Override
  protected @NonNull NwError getSingleErrorInstance(final String message) {
    // There is no throwable and no context here, so the resulting error shows the exception
    // message "null" and the stack trace "N/A".
    return new NwReportingError(null, message, null);
  }

  public NwReportingResourceApiResponse setData(final NwDataBlock data) {
    // Null is accepted and replaces the default empty block.
    this.data = data;
    return this;
  }

  @Schema(implementation = NwDataBlock.class, description = "a data block")
  public NwDataBlock getData() {
    return this.data;
  }
}
