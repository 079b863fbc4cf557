/*
 * Reporting error that extends the base error with the exception message, the full stack trace and
 * a list of BSON documents describing context. Context can be added after construction through
 * addContext and addContexts. toString then renders the description and all three extras as one
 * JSON document.
 */
package net.sysaza.server.models.responses.reporting;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.server.models.responses.NwError;
import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@NwDataEnabled()
public class NwReportingError
  extends NwError
{
  @NwDataField(key = "ExceptionMessage", nullable = true)
  private String exceptionMessage;

  @NwDataField(key = "StackTrace", nullable = true)
  private String stackTrace;

  @NwDataField(key = "ErrorContext", nullable = true)
  private List<Document> errorContext;

  public NwReportingError(@Nullable final Throwable t, @NonNull final String errorDescription, @Nullable final List<Document> errorContext) {
    super(ErrorType.ERROR, errorDescription);
    // With no throwable, the message becomes the text "null" and the stack trace becomes "N/A", so
    // neither field is left null.
    this.exceptionMessage = t != null ? t.getMessage() : "null";
    this.stackTrace = t != null ? ExceptionUtils.getStackTrace(t) : "N/A";
    this.errorContext = errorContext;
  }

  public void addContext(@NonNull final Document doc) {
    // The list is created lazily, so a caller may pass null to the constructor and still add
    // entries. A list passed to the constructor is used directly and must accept additions.
    if (errorContext == null) {
      errorContext = new ArrayList<>();
    }
    errorContext.add(doc);
  }

  public void addContexts(@NonNull final List<Document> docs) {
    if (errorContext == null) {
      errorContext = new ArrayList<>();
    }
    errorContext.addAll(docs);
  }

  @Override
  public String toString() {
    // A null context list is written as a JSON null rather than an empty array.
    return new Document("ErrorDescription", getErrorDescription()).append("ExceptionMessage", exceptionMessage)
      .append("StackTrace", stackTrace).append("ErrorContext", errorContext).toJson();
  }
}
