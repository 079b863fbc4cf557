/*
 * Models the response body of a business data call: an optional Nate container ID, one top-level
 * data block of records, plus UI hints and a debug trace that the OpenAPI docs hide. It extends
 * NwApiResponse and passes any given status code up to it. For single error messages it plugs in
 * NwError objects typed ErrorType.ERROR. Fields start as empty containers, and the fluent setters
 * return the same instance so a handler can chain them while filling the response.
 */
package net.sysaza.server.models.responses.business_data;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.models.responses.NwError;
import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@Schema
@JsonPropertyOrder(value = { "nwNateId", "data", "errorMessages" })
@NwDataEnabled()
public class BusinessDataApiResponse extends NwApiResponse {

    // Left null unless setNwNateId is called; the nullable flag lets the data mapping accept that
    // state.
    @NwDataField(key = "nwNateId", nullable = true)
    private String nwNateId;

    // Starts as an empty block, so getData returns non-null until setData replaces it, possibly
    // with null.
    @NwDataField(key = "Data")
    private NwDataBlock data = new NwDataBlock();

    @NwDataField(key = "UserInterfaceHints")
    private List<NwUIHint> userInterfaceHints = new ArrayList<NwUIHint>();

    @NwDataField(key = "DebugTrace")
    private List<Object> debugTrace = new ArrayList<Object>();

    /** Constructor */
    public BusinessDataApiResponse() {
        super();
    }

    /** Constructor */
    public BusinessDataApiResponse(final Response.@NonNull Status responseCode) {
        super(responseCode);
    }

    // In this response type, each single error message becomes an NwError of type ErrorType.ERROR.
    @Override
    protected @NonNull NwError getSingleErrorInstance(final @NonNull String message) {
        return new NwError(ErrorType.ERROR, message);
    }

    @Schema(implementation = String.class, description = "the ID of the Nate container used to generate the response, if any")
    public String getNwNateId() {
        return this.nwNateId;
    }

    @Schema(name  = "Data", implementation = NwDataBlock.class, description = "a data block")
    public NwDataBlock getData() {
        return this.data;
    }

    @Hidden()
    @ArraySchema(schema = @Schema(implementation = NwUIHint.class, description = "Instructions for the user interface"))
    public List<NwUIHint> getUserInterfaceHints() {
        return this.userInterfaceHints;
    }

    @Hidden()
    @ArraySchema(schema = @Schema(implementation = Object.class, description = "Optional"))
    public List<Object> getDebugTrace() {
        return this.debugTrace;
    }

    /** Setter */
    public BusinessDataApiResponse setNwNateId(final String nwNateId) {
        this.nwNateId = nwNateId;
        return this;
    }

    /** Setter */
    public BusinessDataApiResponse setData(final NwDataBlock data) {
        // Stores the block by reference, so later changes made through getData affect this
        // response.
        this.data = data;
        return this;
    }

    /** Setter */
    public BusinessDataApiResponse setUserInterfaceHints(final List<NwUIHint> userInterfaceHints) {
        // The list is kept as given, not copied; passing null makes getUserInterfaceHints return
        // null.
        this.userInterfaceHints = userInterfaceHints;
        return this;
    }

    /** Setter */
    public BusinessDataApiResponse setDebugTrace(final List<Object> debugTrace) {
        this.debugTrace = debugTrace;
        return this;
    }

}
