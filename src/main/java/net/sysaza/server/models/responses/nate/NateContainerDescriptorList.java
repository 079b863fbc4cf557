/*
 * Holds the list of container descriptors and exposes it only through a read-only view.
 */
package net.sysaza.server.models.responses.nate;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

public class NateContainerDescriptorList
{
  @Schema(name = "containers")
  private List<NateContainerDescriptorData> containers;

  public List<NateContainerDescriptorData> getContainers() {
    // The result is a view that rejects changes but still reflects the backing list. A null list
    // stays null rather than becoming empty.
    return containers == null ? null : Collections.unmodifiableList(containers);
  }
}
