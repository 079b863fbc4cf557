package net.sysaza.server.models.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * One error message of an API response, as FormattedErrorMessage.toEndpointContractDocument() gives it.
 */
@NwDataEnabled()
@Schema(name = "NwError")
public class NwError
{
    @NwDataField(key = "ErrorType")
    private ErrorType errorType;

    @NwDataField(key = "ErrorCode", nullable = true)
    private String errorCode;

    @NwDataField(key = "ErrorDescription")
    private String errorDescription;

    /** Constructor for mapping from a document. */
    public NwError() {
    }

    /**
     * @param errorType the type.
     * @param errorDescription the text.
     */
    public NwError(final ErrorType errorType, final String errorDescription) {
        this.errorType = errorType;
        this.errorDescription = errorDescription;
    }

    /** @return the type. */
    @Schema(name = "ErrorType", description = "ERROR, WARNING or INFO.")
    public ErrorType getErrorType() {
        return errorType;
    }

    /** @return the message key, e.g. STE-00003. */
    @Schema(name = "ErrorCode", description = "The message key.")
    public String getErrorCode() {
        return errorCode;
    }

    /** @return the text. */
    @Schema(name = "ErrorDescription", description = "The message text.")
    public String getErrorDescription() {
        return errorDescription;
    }
}
