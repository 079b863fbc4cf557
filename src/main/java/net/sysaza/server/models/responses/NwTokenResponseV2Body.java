/*
 * Documentation-only model of the v2 token response: the public fields carry no logic, and the
 * @Schema names give the JSON keys shown, which differ from the Java names (access_token for
 * accessToken).
 */
package net.sysaza.server.models.responses;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Swagger schema of the v2 token response.
 */
@Schema(name = "NwTokenResponseV2")
public class NwTokenResponseV2Body
{
    @Schema(name = "access_token", description = "The access token, sent as Bearer with every other request.")
    public String accessToken;

    @Schema(name = "refresh_token", description = "The refresh token, sent as Bearer to get new tokens.")
    public String refreshToken;

    @ArraySchema(schema = @Schema(name = "system_messages", description = "System messages for the user, if any."))
    public List<Object> systemMessages;

    /**
     * Boxed Boolean, so the field can be null when the flag is absent.
     */
    @Schema(name = "ForcePasswordChange", description = "Present when the password must be changed first.")
    public Boolean forcePasswordChange;

    /**
     * Boxed like ForcePasswordChange, so absence can be shown as null.
     */
    @Schema(name = "MultiFactorForce", description = "Present when a multi-factor code is required first.")
    public Boolean multiFactorForce;

    @Schema(name = "MfaSetup", description = "With MultiFactorForce: the secret to set up an authenticator app with.")
    public String mfaSetup;

    /**
     * Typed as Object, so the schema fixes no shape for the switches.
     */
    @Schema(name = "client_switches", description = "The tenant's client switches, if it has any.")
    public Object clientSwitches;
}
