package net.sysaza.server.models.responses;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * The documented body of GET /v1/ServerBuildVersion: {@code {"ServerVersionInfo": {"ApiServerInfo": {<manifest
 * attribute>: value, ...}}}}, "nw-build-number" being "Unable to determine." outside a jar.
 */
@Schema(name = "ServerVersionsResponse")
public class ServerVersionsResponseBody
{
    /** The server's build information, by server kind. */
    @Schema(name = "ServerVersionInfo", example = "{\"ApiServerInfo\": {\"nw-build-number\": \"1234\"}}")
    public Map<String, Map<String, Object>> serverVersionInfo;
}
