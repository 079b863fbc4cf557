package net.sysaza.utilities.exceptions;

import java.util.Objects;

import net.sysaza.utilities.ErrorType;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One error message in its final text: the error code's bundle key, the text, the log severity and the type
 * ({@link ErrorType} name) under which an endpoint returns it.
 */
public class FormattedErrorMessage
{
    private final String errorType;
    private final String errorCode;
    private final String text;
    private final ErrorLogSeverity errorLogSeverity;

    /**
     * A message of a code; the type is WARNING for codes logged as warnings, else ERROR.
     *
     * @param code the error code.
     * @param text the formatted text.
     */
    public FormattedErrorMessage(final @NonNull ErrorCodeBase code, final @NonNull String text) {
        this(code.getErrorLogSeverity() == ErrorLogSeverity.WARNING ? ErrorType.WARNING.name() : ErrorType.ERROR.name(),
            code, text);
    }

    /**
     * A message of a code with an explicit type.
     *
     * @param errorType an {@link ErrorType} name (ERROR, WARNING, INFO).
     * @param code the error code.
     * @param text the formatted text.
     */
    public FormattedErrorMessage(final @NonNull String errorType, final @NonNull ErrorCodeBase code,
        final @Nullable String text) {
        this.errorType = errorType.toUpperCase();
        this.errorCode = code.getResourceBundleKey();
        this.text = text == null ? "" : text;
        this.errorLogSeverity = code.getErrorLogSeverity() == null ? ErrorLogSeverity.ERROR
            : code.getErrorLogSeverity();
    }

    /** @return the bundle key of the error code, e.g. "STE-00003". */
    public @NonNull String getErrorCode() {
        return errorCode;
    }

    /** @return the formatted text. */
    public @NonNull String getText() {
        return text;
    }

    /** @return the severity used to log the message. */
    public @NonNull ErrorLogSeverity getErrorLogSeverity() {
        return errorLogSeverity;
    }

    /** @return the {@link ErrorType} name. */
    public @NonNull String getErrorType() {
        return errorType;
    }

    /** @return true when the message is an error (not a warning or information). */
    public boolean isError() {
        return ErrorType.ERROR.name().equals(errorType);
    }

    /**
     * The document an endpoint returns for the message under "ErrorMessages".
     *
     * @return {"ErrorType": "ERROR"|"WARNING"|"INFO", "ErrorCode": key, "ErrorDescription": text}
     */
    public @NonNull Document toEndpointContractDocument() {
        return new Document("ErrorType", errorType).append("ErrorCode", errorCode).append("ErrorDescription", text);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FormattedErrorMessage)) {
            return false;
        }
        final FormattedErrorMessage other = (FormattedErrorMessage) o;
        return errorType.equals(other.errorType) && errorCode.equals(other.errorCode) && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errorType, errorCode, text);
    }

    /** @return "KEY: text", or the text alone for a plain-text message. */
    @Override
    public String toString() {
        return NwExceptionErrorCode.DEFAULT.getResourceBundleKey().equals(errorCode) && !text.isEmpty()
            ? text : errorCode + ": " + text;
    }
}
