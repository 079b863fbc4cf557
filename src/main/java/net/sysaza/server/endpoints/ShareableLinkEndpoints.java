/*
 * Serves GET /v2/ShareableLinksTable/{shareableLinkId}, which reads one record by its id from
 * ShareableLinksTable in the CLOUDAUTH store and then decides whether the caller may see it. The
 * query skips tenancy filtering, so access is checked here instead. The record is returned when
 * the caller's current tenant equals the record's nwTenantStripe, or when the user record lists
 * that tenant under AllowedTenants. Otherwise the response is notAuthorized. A database error, a
 * missing record, or a failure to load the user record each produce a 404.
 */
package net.sysaza.server.endpoints;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/** Application root endpoints class. */
@Path("")
public class ShareableLinkEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {
	public static final String SHAREABLE_LINK_ENDPOINT_BASE_PATH = "/v2/ShareableLinksTable";
	/**
	 * The {shareableLinkId} template segment is read back from the path parameters in
	 * getShareableLinkById.
	 */
	public static final String SHAREABLE_LINK_BY_ID_PATH = SHAREABLE_LINK_ENDPOINT_BASE_PATH + "/{shareableLinkId}";
	public static final String ALLOWED_TENANTS = "AllowedTenants";
	public static final String NW_TENANT_STRIPE = "nwTenantStripe";

	/**
	 * GET - Shareable Link Data
	 * @param reqCtx - URI information injected during REST handling @Context
	 * @param req - application REST request @Context
	 * @return Response containing API code status, Shareable Link Data or an error message
	 */
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path(SHAREABLE_LINK_BY_ID_PATH)
	public Response getShareableLinkById(
			@Context final ContainerRequestContext reqCtx,
			@Context final Request req) {
		// getFirst takes the first value of the path parameter; it is read before
		// processRestRequest so the lambda can capture it.
		final String shareableLinkId = reqCtx.getUriInfo().getPathParameters().getFirst("shareableLinkId");
		return processRestRequest("ShareableLinksTable", reqCtx, req, SHAREABLE_LINK_BY_ID_PATH, nwCtx -> {
			// Stays null when the query returns no row, which leads to the ID_NOT_FOUND response.
			Document shareableLinkData = null;
			// read input Shareable Link from database
			try (final var conn = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDAUTH);
				final var resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx,
					Map.entry("ShareableLinksTable", BdmType.CLOUDAUTH))
						.setSkipNateProcessing(true)
						.setSkipTenancy(true)
						.setNwIdFilterCriteria(shareableLinkId)
						.setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
						.build()
						.execute(conn)) {
				// The LIMIT_ONE_OFFSET_ZERO paging caps the result at one row, so at most the
				// first record is read.
				if (resultSet.hasNext()) {
					shareableLinkData = resultSet.next();
				}
			} catch (final NwException ex) {
				NwServerLogger.trace(() -> "GET - error 404", ex);
				// Errors from opening the connection or running the query become a 404 whose body
				// is built from the exception.
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
			}
			// check if link exists
			if (null == shareableLinkData) {
				// For id abc, the logged text is "GET - error 404: No record found for Sharable
				// Link ID: abc".
				String error = String.format("GET - error 404: No record found for Sharable Link ID: %s",
						shareableLinkId);
				NwServerLogger.trace(() -> error);
				return ProcessUtilities.genericExcept(nwCtx.getLocale(),
						new NwEndpointException(NwEndpointException.ErrorCode.ID_NOT_FOUND, "ShareableLinksTable"), 404);
			}

			// If the record has no nwTenantStripe this is null, so the equality check below fails
			// and the AllowedTenants loop decides access.
			String sTenant = shareableLinkData.getString(NW_TENANT_STRIPE);

			// Checking the tenant for null avoids calling equals on a null value. A matching
			// tenant returns the record without loading the user record.
			if (null != nwCtx.getTenant() && nwCtx.getTenant().equals(sTenant)) {
				return ProcessUtilities.returnData(200, nwCtx.buildReturnData(shareableLinkData, null).toJson(), null, null);
			}

			// query user info from cloudauthdb, see if user has access
			try {
				final Document user = AuthenticationHandler.getUserRecord(nwCtx.getUser());
				// A missing AllowedTenants field defaults to an empty list, so the loop runs zero
				// times and the request ends in notAuthorized.
				final var tenantDocList = user.getList(ALLOWED_TENANTS, Document.class, List.of());
				// correlate allowed tenants with shareable link tenant
				for (var tenant : tenantDocList) {
					// The first allowed tenant whose TenantID equals the record's tenant returns
					// the record immediately.
					if (tenant.getString("TenantID").equals(sTenant)) {
						return ProcessUtilities.returnData(200, nwCtx.buildReturnData(shareableLinkData, null).toJson(), null, null);
					}
				}
			} catch (final NwException ex) {
				// A failure to load the user record produces a 404 rather than an authorization
				// error.
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
			}
			return notAuthorized(nwCtx.getLocale());
		});
	}
}
