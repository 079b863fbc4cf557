/*
 * Receives internal PATCH calls carrying an email notification, converts the JSON body to an
 * EmailNotification and passes it to EmailNotificationService for processing. Outcomes map to bare
 * status codes with no body. Conversion failure gives 400 and success gives 204. A service report
 * that the message record is missing gives 404, any other notification error gives 422, and
 * anything else gives 500. Each failure path logs the full request body.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.sysaza.messaging.exceptions.EmailNotificationException;
import net.sysaza.messaging.impl.EmailNotificationService;
import net.sysaza.messaging.models.EmailNotification;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;

@Path("")
public class EmailNotificationEndpoint extends NwRestEndpointBase implements NwApiRestEndpoint {

    public static final String PATCH_MESSAGE_RECORD_PATH = "/v1/internal/EmailNotification";

    @PATCH
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({MediaType.APPLICATION_JSON})
    @Path(PATCH_MESSAGE_RECORD_PATH)
    @Hidden
    @Operation(
            tags = {"System", "Internal"},
            responses = {
                    @ApiResponse(responseCode = "204", description = "Message record was successfully updated."),
                    @ApiResponse(responseCode = "400", description = "Request body did not contain a properly formatted email notification."),
                    @ApiResponse(responseCode = "404", description = "Message record for the provided tenant, zone, user, and messageId was not found."),
                    @ApiResponse(responseCode = "422", description = "Email notification was missing information needed to complete processing or was of an unknown type."),
                    @ApiResponse(responseCode = "500", description = "A system / internal error was encountered.")
            })
    public Response patchMessageRecord(String requestBody) {
        // The whole body is logged at debug level on every call, before any parsing.
        NwServerLogger.debug(() -> "EmailNotification.patchMessageRecord requestBody: " + requestBody);

        EmailNotification notification;
        // Any exception from conversion, whether from malformed JSON or from a shape that does not
        // fit EmailNotification, is treated as a client error.
        try {
            notification = NwDataUtils.documentToObject(EmailNotification.class, requestBody);
        } catch (Exception e) {
            NwServerLogger.warning(() -> "Request could not be parsed into an email notification object. requestBody = " + requestBody, e);
            return Response.status(400).build();
        }

        try {
            EmailNotificationService.process(notification);
            return Response.status(204).build();
        } catch (EmailNotificationException ene) {
            NwServerLogger.warning(() -> "Email notification processing failed. requestBody = " + requestBody, ene);
            // Only MESSAGE_RECORD_NOT_FOUND becomes 404; every other EmailNotificationException
            // error code becomes 422.
            int status = ene.getErrorCode() == EmailNotificationException.ErrorCode.MESSAGE_RECORD_NOT_FOUND ? 404 : 422;
            return Response.status(status).build();
        } catch (Exception e) {
            NwServerLogger.error(() -> "Email notification processing encountered a system error. requestBody = " + requestBody, e);
            return Response.status(500).build();
        }
    }
}
