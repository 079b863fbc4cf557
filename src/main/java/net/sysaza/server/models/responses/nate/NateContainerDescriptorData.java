/*
 * Read-only descriptor of one Nate container as documented in the API schema: its ID, lifecycle
 * state, type, and creation and last-modified timestamps. The timestamps are held as plain
 * strings, so the date-time format is only documented here and is never parsed or checked.
 */
package net.sysaza.server.models.responses.nate;

import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.dataaccess.nate.NateContainerState;
import net.sysaza.dataaccess.nate.NateContainerType;

public class NateContainerDescriptorData
{
  @Schema(name = "nwNateId", example = "f7fb227c-a4fa-11ea-85f2-02cd6ed9bd56", format = "uuid", required = true, description = "The unique ID of the Nate container.")
  private String nwNateId;

  @Schema(name = "state", example = "PENDING", required = true, description = "The state of the Nate container.")
  private NateContainerState state;

  /**
   * The schema does not mark this field as required, and it documents DEFAULT for when it is
   * absent. The field itself has no initializer, so it stays null unless it is filled.
   */
  @Schema(name = "type", example = "DEFAULT", defaultValue = "DEFAULT", description = "The type of the Nate container.")
  private NateContainerType type;

  @Schema(name = "nwCreatedId", format = "date-time", required = true, description = "The creation date/time of the Nate container.")
  private String nwCreatedId;

  @Schema(name = "nwLastModifiedId", format = "date-time", required = true, description = "The last modified date/time of the Nate container.")
  private String nwLastModifiedId;

  public String getNwNateId() {
    return nwNateId;
  }

  public NateContainerState getState() {
    return state;
  }

  public String getNwCreatedId() {
    return nwCreatedId;
  }

  public String getNwLastModifiedId() {
    return nwLastModifiedId;
  }

  public NateContainerType getType() {
    return type;
  }
}
