/*
 * Response envelope that nests the container descriptor list one level down, under the Data key.
 */
package net.sysaza.server.models.responses.nate;

import io.swagger.v3.oas.annotations.media.Schema;

public class NateDataContainerList
{
  @Schema(name = "Data", description = "List of Nate containers")
  private NateContainerDescriptorList data;

  public NateContainerDescriptorList getData() {
    return data;
  }
}
