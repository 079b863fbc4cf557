/*
 * Returns pinned memory values keyed by server ID, one list of numbers per server type, as the
 * example's three keys show; READ_ONLY marks the map as output only in the documentation.
 */
package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

@Schema(name = "PerformanceMetricResponse",
	description = "The response the server will send back for a PSR performance metric request.")
public class PerformanceMetricResponseBody {

	@Schema(name = "PinnedMemoryMetrics", accessMode = Schema.AccessMode.READ_ONLY,
		example = "{\"psr-master-gen\": [1.0, 2.0, 3.0, 4.0, 5.0], "
			+ "\"psr-master-auth\": [1.0, 2.0, 3.0, 4.0, 5.0], "
			+ "\"psr-master-api\": [1.0, 2.0, 3.0, 4.0, 5.0]}",
		description = "A map of the server ID to the list of pinned memory values for all servers"
			+ " of that type.")
	public Map<String, List<Double>> pinnedMemoryMetrics;
	
}
