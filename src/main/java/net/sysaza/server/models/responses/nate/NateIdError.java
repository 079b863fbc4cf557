/*
 * Error response tied to one container, holding its ID plus the error messages. The getter returns
 * an unmodifiable view of the list, or null when no list was set, so callers must check for null
 * before iterating.
 */
package net.sysaza.server.models.responses.nate;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

import net.sysaza.server.models.responses.NwError;

public class NateIdError
{
  @Schema(name = "nwNateId", example = "f7fb227c-a4fa-11ea-85f2-02cd6ed9bd56", format = "uuid", required = true, description = "The unique ID of the Nate container.")
  private String nwNateId;

  @Schema(name = "ErrorMessages")
  private List<NwError> errorMessages;

  public String getNwNateId() {
    return nwNateId;
  }

  public List<NwError> getErrorMessages() {
    return errorMessages == null ? null : Collections.unmodifiableList(errorMessages);
  }
}
