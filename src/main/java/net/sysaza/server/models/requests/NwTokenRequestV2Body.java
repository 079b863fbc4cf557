/*
 * Public-field holder for a version 2 token request: the zone and optional lifecycle to log into,
 * the requested roles, and MFA delivery choices. Fields marked Hidden stay assignable but are left
 * out of the generated documentation. Primitive ints and booleans read 0 or false unless set, so
 * an absent expiration or link ID is 0. Roles stays null unless a list is supplied.
 */
package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "NwTokenRequestV2")
public class NwTokenRequestV2Body {

	@Schema(name = "Zone", example = "ToolsDev.dev",
		description = "A valid environment, also known as zone,"
			+ " for the tenant to be logging into. Think of this as logging into your default"
			+ " environment via the web browser UI login page.",
			required = true)
	public String zone;

	@Schema (name = "Lifecycle", example = "dev",
		description = "A valid lifecycle for the tenant/zone combination to be logging into.")
	public String lifecycle;

	@Hidden
	@Schema(name = "Timeout",
		description = "TBD. It seems that if the user name contains this string,"
			+ " we set expiration to be 120, presumably in milliseconds...")
	public String timeout;

	@Hidden
	@Schema(name = "Expiration", example = "10000000",
    description = "Milliseconds that access token will work for.")
	public int expiration;

	@Hidden
	@Schema(name = "Device", example = "niofwd9023nf3on32ong",
		description = "Device fingerprint of the user.")
	public String device;

	/**
	 * Each entry is one role name; the schema describes the entries, not the list, so the list
	 * carries no name or required mark.
	 */
	@ArraySchema(
	  schema = @Schema(type = "string", description = "Security Role that user wishes to login as."))
	public List<String> roles;

	@Hidden
	@Schema(name = "LinkID", description = "Link ID of object to redirect to and return in login.")
	public int linkId;

	/**
	 * forceEmail and forceSms are separate booleans, so both can be true at once; nothing here
	 * chooses between them.
	 */
	@Schema(name = "ForceEmail", defaultValue = "false",
			description = "Whether the Multi Factor Authentication should go to"
					+ " the user's preferred email.")
	public boolean forceEmail;
	
	@Schema(name = "ForceSms", defaultValue = "false",
	description = "Whether the Multi Factor Authentication should go to"
			+ " the user's preferred mobile SMS.")
	public boolean forceSms;
	
	@Hidden
	@Schema(name = "Retry", defaultValue = "false",
			description = "Whether to get backup SMS server to send mobile MFA code.")
	public boolean retry;
	
	@Hidden
	@Schema(name = "ResetMfa", defaultValue = "false",
			description = "Whether to reset the Multi Factor Authentication secret and perhaps"
					+ " require old devices to reauthenticate via MFA?")
	public boolean resetMfa;

}
