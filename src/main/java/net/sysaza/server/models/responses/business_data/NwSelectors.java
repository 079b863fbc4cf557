/*
 * Groups the child selectors that pick which detail tables to fetch.
 */
package net.sysaza.server.models.responses.business_data;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.List;

public class NwSelectors {

    private List<NwChildSelector> nwChildSelectors;

    @Schema(name = "nwSelectors")
    public List<NwChildSelector> getNwSelectors() {
        // Hands out a read-only view, or null when no list is set; changes to the underlying list
        // still show through.
        return nwChildSelectors == null ? null : Collections.unmodifiableList(nwChildSelectors);
    }
}
