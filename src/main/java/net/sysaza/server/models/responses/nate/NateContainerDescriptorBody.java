/*
 * Read-only schema model for a single Nate container response, with the container ID at the top
 * level beside a Data block that holds the full descriptor. Neither field has a setter.
 */
package net.sysaza.server.models.responses.nate;

import io.swagger.v3.oas.annotations.media.Schema;

public class NateContainerDescriptorBody
{
  @Schema(name = "nwNateId", example = "f7fb227c-a4fa-11ea-85f2-02cd6ed9bd56", format = "uuid", required = true, description = "The unique ID of the Nate container.")
  private String nwNateId;

  @Schema(name = "Data", required = true, description = "Data associated with Nate container")
  private NateContainerDescriptorData data;

  public String getNwNateId() {
    return nwNateId;
  }

  public NateContainerDescriptorData getData() {
    return data;
  }
}
