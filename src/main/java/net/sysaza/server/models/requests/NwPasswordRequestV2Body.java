/*
 * Plain holder of public fields for password reset and MFA phone registration requests, with no
 * logic of its own. The schema text sets an order: a username makes the request a reset, otherwise
 * a password does. Mobile and code drive phone registration, and an empty code means the code is
 * being requested. The two booleans are primitives, so they read false unless set, matching their
 * documented defaults.
 */
package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "NwPasswordRequestV2")
public class NwPasswordRequestV2Body {

	@Schema (name = "username", example = "user.name@company.example",
		description = "Username for which password was forgotten, that one is requesting to send a new password"
				+ " to this user's configured email address. If present in request body, then the request will be"
				+ " interpreted as a password reset request and other parameters ignored.")
	public String username;

	@Schema(name = "Password", example = "SuperStrongPassword",
			description = "Password that user is trying to reset their account to have."
					+ " If present in the request body and 'username' parameter is not,"
					+ " then request will be interpreted as a password reset request and"
					+ " other parameters ignored.")
	public String password;

	@Schema(name = "Mobile", example = "1-999-999-9999",
			description = "Phone number that user is attempting to register as their multi-factor"
					+ " authentication device. This parameter needed in order to trigger processing"
					+ " of new phone request or registration for MFA.")
	public String mobile;

	@Schema(name = "Code", example = "338292",
			description = "The one-time login code sent to the user,"
					+ " to set up new phone for multi-factor authentication."
					+ " If empty in request body, user is requesting the code.")
	public String code;

	@Schema(name = "Device", example = "jnidf3430924g9jgf320",
			description = "Device fingerprint of the user.")
	public String device;

	@Schema(name = "ForceEmail", defaultValue = "false",
			description = "Whether to use an email address for multi-factor authentication."
					+ " Currently not supported on registration and will return an error if true.")
	public boolean forceEmail;

	@Schema(name = "MfaAppOnly", defaultValue = "false",
			description = "Whether to use an app for default Multi-factor authentication for"
					+ " this user.")
	public boolean mfaAppOnly;

}
