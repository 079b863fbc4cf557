/*
 * Accepts a JSON feedback body by POST and stamps it with the caller's user, tenant and zone, plus
 * a Yes/No flag for whether it carries a comment. It then stores the body as a record in the
 * UserFeedback table. submitFeedback parses the body and calls insertFeedback inside the
 * processRestRequest lambda. insertFeedback writes through a separate context built from the
 * system context's user and tenant but the caller's zone, with security checks skipped, and
 * commits before the context closes.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@jakarta.ws.rs.Path("")
public class UserFeedbackEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {

    private static final String FEEDBACK_SUBMIT_PATH = "/v1/feedback:submit";
    private static final String FEEDBACK_TABLE = "UserFeedback";
    /**
     * Stored field names are the table name plus a suffix, e.g. UserFeedbackUser; client-sent
     * values for user, tenant, zone and HasComment are overwritten, while UserFeedbackBody is read
     * from the client.
     */
    private static final String USER_KEY = FEEDBACK_TABLE + "User";
    private static final String TENANT_KEY = FEEDBACK_TABLE + "Tenant";
    private static final String ZONE_KEY = FEEDBACK_TABLE + "Zone";
    private static final String COMMENT_KEY = FEEDBACK_TABLE + "Body";
    private static final String HAS_COMMENT_KEY = FEEDBACK_TABLE + "HasComment";
    private static final String COMMENT_YES = "Yes";
    private static final String COMMENT_NO = "No";

    @Hidden
    @POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Path(FEEDBACK_SUBMIT_PATH)	
    public Response submitFeedback(String requestBody, @Context ContainerRequestContext reqCtx, @Context Request req) {
        return processRestRequest(FEEDBACK_TABLE, reqCtx, req, FEEDBACK_SUBMIT_PATH, nwCtx -> {
            try {
                // Document.parse throws for malformed JSON, which is not an NwException and so
                // reaches the generic handler below.
                final Document bodyDoc = Document.parse(requestBody);
                insertFeedback(nwCtx, bodyDoc);
                return ProcessUtilities.returnData(200, null, null, null);
            } catch (NwException ex) {
                NwServerLogger.trace(() -> "GET - error 500", ex);
                return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "GET - error 500", ex);
                return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
            }
        });
    }

    private void insertFeedback(NwContext ctx, Document feedbackDoc) throws NwException {
        // The caller's identity goes into the body before storage, so the record keeps who sent it
        // even though it is inserted under the system user.
        feedbackDoc.put(USER_KEY, ctx.getUser());
        feedbackDoc.put(TENANT_KEY, ctx.getTenant());
        feedbackDoc.put(ZONE_KEY, ctx.getZone());
        // getString throws ClassCastException if UserFeedbackBody is not a string, which
        // submitFeedback's generic catch handles.
        String comment = feedbackDoc.getString(COMMENT_KEY);
        // A missing key and an empty string both count as no comment: {} gives No, while
        // {"UserFeedbackBody":"ok"} gives Yes.
        String hasComment = StringUtils.isEmpty(comment) ? COMMENT_NO : COMMENT_YES;
        feedbackDoc.put(HAS_COMMENT_KEY, hasComment);
        // Store the record as the system user, in the caller's zone
        final NwSystemContext sysCtx = NwSystemContext.getSysCtx();
        // try-with-resources closes the insert context even when the insert throws.
        try (NwContext insertCtx = new NwUserContextBuilder(sysCtx.getUser()).setTenant(sysCtx.getTenant()).setZone(ctx.getZone()).build()) {
            // Security checks are skipped on this insert context only, leaving the caller's
            // context unchanged.
            insertCtx.setSkipAllSecurity(true);
            NateRecord feedbackRec = new NateRecord.Builder().table(FEEDBACK_TABLE).dataDocument(feedbackDoc).build();
            NateService.getService().createInsertOperation(insertCtx, feedbackRec).execute();
            // Runs only after execute returns, so a failed insert is never committed here.
            insertCtx.commit();
        }
    }
}
