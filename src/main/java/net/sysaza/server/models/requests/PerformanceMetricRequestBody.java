/*
 * Names the API, auth and gen server IDs of one stack, each paired with its instance count, for a
 * performance metric request; every field is marked required. The counts are primitive ints, so an
 * unset count reads 0 rather than null.
 */
package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "PerformanceMetricRequest",
	description = "The server IDs and instance counts from which we will be collecting"
			+ " performance metrics")
public class PerformanceMetricRequestBody {

	/**
	 * These IDs reappear as the keys of PerformanceMetricResponseBody's map in the schema
	 * examples.
	 */
	@Schema(name = "ApiServerId", example = "psr-master-api",
		description = "The Api Server ID for this stack", required = true)
	public String apiServerId;
	
	@Schema(name = "AuthServerId", example = "psr-master-auth",
		description = "The Auth Server ID for this stack", required = true)
	public String authServerId;
	
	@Schema(name = "GenServerId", example = "psr-master-gen",
		description = "The Gen Server ID for this stack", required = true)
	public String genServerId;
	
	@Schema(name = "ApiInstanceCount", example = "1",
		description = "The number of Api server instances in this stack", required = true)
	public int apiInstanceCount;
	
	@Schema(name = "AuthInstanceCount", example = "1",
		description = "The number of Auth server instances in this stack", required = true)
	public int authInstanceCount;
	
	@Schema(name = "GenInstanceCount", example = "1",
		description = "The number of Gen server instances in this stack", required = true)
	public int genInstanceCount;
	
}
