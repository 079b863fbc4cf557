/*
 * Deprecated reporting response model that gathers a container ID, data block, UI hints, error
 * messages and debug trace, then turns them into a JAX-RS Response. toResponse serializes the
 * annotated fields to JSON through NwDataUtils and pairs them with the stored status.
 * fromNwApiResponse converts the newer reporting response by carrying over its status, data and
 * errors. The no-argument constructor starts the data block and all three lists empty, and the
 * setters chain by returning this.
 */
package net.sysaza.server.models.responses.reporting.v1;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sysaza.server.models.responses.NwError;
import net.sysaza.server.models.responses.business_data.NwDataBlock;
import net.sysaza.server.models.responses.business_data.NwUIHint;
import net.sysaza.server.models.responses.reporting.NwReportingResourceApiResponse;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.exception.ExceptionUtils;

@Schema
@Deprecated(since = "2019.2", forRemoval = true)
@NwDataEnabled
public class NwApiResponseReporting
{
  /**
   * Unlike the other fields, this one carries no NwDataField annotation. toResponse uses it as the
   * HTTP status.
   */
  private Response.Status responseCode;

  @NwDataField(key = "nwNateId", nullable = true)
  private String nwNateId;

  @NwDataField(key = "data")
  private NwDataBlock data;

  @NwDataField(key = "userInterfaceHints")
  private List<NwUIHint> userInterfaceHints;

  @NwDataField(key = "errorMessages")
  private List<NwError> errorMessages;

  @NwDataField(key = "debugTrace")
  private List<Object> debugTrace;

  public NwApiResponseReporting() {
    this.data               = new NwDataBlock();
    this.userInterfaceHints = new ArrayList<>();
    this.errorMessages      = new ArrayList<>();
    this.debugTrace         = new ArrayList<>();
  }

  public NwApiResponseReporting(final Response.Status responseCode) {
    // Running the no-argument constructor first gives toString non-null members to print in the
    // log line below.
    this();
    // A null status is logged together with the current thread's stack and then left unset.
    // responseCode therefore stays null until setResponseCode is called.
    if (responseCode == null) {
      NwServerLogger.error("Null status code passed! This object: " + toString() + "\nStack trace:\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
    }
    else {
      this.responseCode = responseCode;
    }
  }

  public Response toResponse() {
    // Serialization happens here, not at construction. If it throws NwException, the caller gets a
    // 500 with a fixed plain-text message instead of the built body.
    try {
      return Response
        .status(responseCode)
        .entity(NwDataUtils.objectToDocument(this).toJson())
        .build();
    }
    catch (NwException ex) {
      NwServerLogger.error("Error creating response: " + ex.getMessage() + "\n" + ExceptionUtils.getStackTrace(ex));
      return Response
        .status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity("Error creating response - please contact support.")
        .build();
    }
  }

  @Schema(implementation = String.class, description = "the ID of the Nate container used to generate the response, if any")
  public String getNwNateId() {
    return nwNateId;
  }

  @Schema(implementation = NwDataBlock.class, description = "a data block")
  public NwDataBlock getData() {
    return data;
  }

  @ArraySchema(schema = @Schema(implementation = NwUIHint.class, description = "Instructions for the user interface"))
  public List<NwUIHint> getUserInterfaceHints() {
    return userInterfaceHints;
  }

  @ArraySchema(schema = @Schema(implementation = NwError.class, description = "Optional"))
  public List<NwError> getErrorMessages() {
    return errorMessages;
  }

  @ArraySchema(schema = @Schema(implementation = Object.class, description = "Optional"))
  public List<Object> getDebugTrace() {
    return debugTrace;
  }

  public NwApiResponseReporting setNwNateId(final String nwNateId) {
    this.nwNateId = nwNateId;
    return this;
  }

  public NwApiResponseReporting setData(final NwDataBlock data) {
    this.data = data;
    return this;
  }

  public NwApiResponseReporting setUserInterfaceHints(final List<NwUIHint> userInterfaceHints) {
    this.userInterfaceHints = userInterfaceHints;
    return this;
  }

  public NwApiResponseReporting setErrorMessages(final List<NwError> errorMessages) {
    this.errorMessages = errorMessages;
    return this;
  }

  public NwApiResponseReporting setDebugTrace(final List<Object> debugTrace) {
    this.debugTrace = debugTrace;
    return this;
  }

  public Response.Status getResponseCode() {
    return responseCode;
  }

  public void setResponseCode(final Response.Status responseCode) {
    this.responseCode = responseCode;
  }

  @Override
  public String toString() {

    final StringBuilder string = new StringBuilder();
    StringBuilder uiHints, errors, debugMessages;
    string.append("{\n");
    // The text is built by hand. The ID is wrapped in quotes even when null, which gives "null" as
    // a quoted string, and a null data block prints as {}.
    string.append("\"nwNateId\": \"").append(nwNateId).append("\",\n");
    string.append("\"data\": ").append(data != null ? data.toString() : "{}").append(",\n");
    string.append("\"userInterfaceHints\": [\n");
    // A null list still prints as an empty array instead of failing.
    if (userInterfaceHints != null) {
      uiHints = new StringBuilder();
      for (final NwUIHint uiHint : userInterfaceHints) {
        uiHints.append(uiHint).append(",\n");
      }
      // This removes the comma after the last entry. With hints A and B the buffer is "A,\nB,\n"
      // and becomes "A,\nB\n". An empty list contains no comma, so it is left as is.
      if (uiHints.indexOf(",") != -1) {
        uiHints.deleteCharAt(uiHints.lastIndexOf(","));
      }
      string.append(uiHints.toString());
    }
    string.append("],\n");
    string.append("\"errorMessages\": [\n");
    if (errorMessages != null) {
      errors = new StringBuilder();
      for (final NwError error : errorMessages) {
        errors.append(error).append(",\n");
      }
      // This applies the same trailing-comma removal as for the hints.
      if (errors.indexOf(",") != -1) {
        errors.deleteCharAt(errors.lastIndexOf(","));
      }
      string.append(errors.toString());
    }
    string.append("],\n");
    string.append("\"debugTrace\": [\n");
    if (debugTrace != null) {
      debugMessages = new StringBuilder();
      for (final Object debugMessage : debugTrace) {
        debugMessages.append(debugMessage).append(",\n");
      }
      // This applies the same trailing-comma removal again, for the debug entries.
      if (debugMessages.indexOf(",") != -1) {
        debugMessages.deleteCharAt(debugMessages.lastIndexOf(","));
      }
      string.append(debugMessages.toString());
    }
    string.append("]\n");
    string.append("}");
    return string.toString();
  }

  public static NwApiResponseReporting fromNwApiResponse(final NwReportingResourceApiResponse res) {
    // Only the status, data and error messages are carried over. nwNateId stays null, and the
    // hints and debug trace stay empty from the constructor. A null status in the source is logged
    // by the status constructor.
    return new NwApiResponseReporting(res.getResponseCode()).setData(res.getData()).setErrorMessages(res.getErrorMessages());
  }
}
