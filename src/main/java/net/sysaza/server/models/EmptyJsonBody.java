package net.sysaza.server.models;

import io.swagger.v3.oas.annotations.media.Schema;

/** Empty Json object for Swagger documentation */
@Schema(
	name = "EmptyJsonBody",
	description = "Empty body for requests and responses."
)
public class EmptyJsonBody{}
