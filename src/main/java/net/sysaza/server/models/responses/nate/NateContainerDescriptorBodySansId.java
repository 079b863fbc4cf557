/*
 * The same Data-only response body as the ID-bearing variant, but without the top-level container
 * ID.
 */
package net.sysaza.server.models.responses.nate;

import io.swagger.v3.oas.annotations.media.Schema;

public class NateContainerDescriptorBodySansId
{
  @Schema(name = "Data")
  private NateContainerDescriptorData data;

  public NateContainerDescriptorData getData() {
    return data;
  }
}
