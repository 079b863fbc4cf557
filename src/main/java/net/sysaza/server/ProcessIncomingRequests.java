/*
 * Serves the legacy zone-scoped REST routes that read, write and delete table records, plus
 * metadata loads, generation jobs, client logging and external-account OAuth flows. Each public
 * endpoint first runs tokencheck on the Authorization header, or on the state query parameter for
 * the OAuth callback, and returns the auth error response if it throws. Only after that does it
 * build an NwContext from getJwtToken() inside try-with-resources, so the context is closed on
 * every return. Write routes delegate to processPut, processPostDataToObject,
 * processDeleteDataFromObject or runLogicBlock, which pick either the table's logic block or a
 * direct NwUpdate, NwInsert or NwDelete, then commit or roll back. The object and objid fields
 * carry path values from an endpoint into those helpers. Failures mostly map to 404, empty results
 * to 204, and list replies carry a Content-Range header of the form items from-to/total.
 */
package net.sysaza.server;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.authentication.NwSysAuthenticationErrorCode;
import net.sysaza.authentication.NwSysAuthenticationException;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.DataItemRequest;
import net.sysaza.dataaccess.MetadataQuery;
import net.sysaza.dataaccess.ModuleSettingsHandler;
import net.sysaza.dataaccess.NwDelete;
import net.sysaza.dataaccess.NwFetch;
import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.NwUpdate;
import net.sysaza.dataaccess.ProcessLogicBlockRequest;
import net.sysaza.dataaccess.applications.AppSettingsHandler;
import net.sysaza.dataaccess.menus.Menus;
import net.sysaza.dataaccess.nate.DataChangeListener;
import net.sysaza.dataaccess.nate.NateContainer;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.externalaccounts.NwExAccount;
import net.sysaza.externalaccounts.OAuthHandler;
import net.sysaza.externalaccounts.OAuthService;
import net.sysaza.generationhandler.GenerationBatchService;
import net.sysaza.generationhandler.GenerationPrep;
import net.sysaza.logicblocks.lbcaller.LogicBlockInputDefault;
import net.sysaza.logicblocks.lbcaller.LogicBlockServiceOptions;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.server.endpoints.EndpointUtils;
import net.sysaza.server.endpoints.NwRestEndpointBase;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@Path("")
public class ProcessIncomingRequests extends NwRestEndpointBase {
	/**
	 * Table name of the current request. Each record endpoint writes it, and processPut,
	 * processDeleteDataFromObject and processPostDataToObject read it instead of taking it as a
	 * parameter. Being instance state, it holds whatever the last writer stored.
	 */
	private String object = "";
	/**
	 * Record id from the path. processPut reads this field rather than its idparam argument, both
	 * to decide whether the call names a logic block and to address the NwUpdate, so callers must
	 * set it before calling processPut.
	 */
	private String objid = "";

	/**
	 * Field types passed to MetadataQuery.loadSingleData when generateBlocks looks up a logic
	 * block by its LogicBlock value; both LogicBlock and Lifecycle are read as text.
	 */
	private static final Map<String, NwDataFieldType> logicBlocksFieldTypes = Map.of("LogicBlock", NwDataFieldType.TEXT,
			"Lifecycle", NwDataFieldType.TEXT);

	/* GET methods */
	@Hidden
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/{object}/{id}")
	@Operation(tags = "v0 Endpoints", deprecated = true, parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response getDataFromObjectId(@DefaultValue("NWINVALID") @PathParam("object") String objectparam,
			@DefaultValue("") @PathParam("id") String idparam, @Context UriInfo uriInfo,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@HeaderParam("Application") String application, @Context Request req) {
		// Store the path values in the shared fields first, since the later steps read object and
		// objid rather than the parameters.
		objid = idparam;
		object = objectparam;
		// Security check
		try {
			// Authentication must pass before any context is built. A thrown NwException becomes
			// the auth error response, and no data is read.
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "GET with id - authentication failure 401");
			return ProcessUtilities.authExcept(req.getLocale(), ex, authorizationHeader);
		}

		/* Start GET operations */
		NwServerLogger.trace(() -> "GET with id starting, id");
		// The context carries the caller's token plus the optional Application header and the
		// table. Try-with-resources closes it on every return, including the early 204.
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject(object).build();) {
			ApplicationProcessor myApp = null;

			// Without an Application header the fetch runs with a null ApplicationProcessor.
			if (application != null) {
				myApp = ApplicationProcessor.createApp(nwCtx, application, object);
			}

			// The query selects the single record id. setGetResultSize makes the fetch compute the
			// total that is used in the Content-Range header below.
			NwFetch fetchR = new NwFetch(nwCtx, object, myApp).setQuery(objid);
			fetchR.setGetResultSize(true);
			fetchR.setAddNwIdToSort(true);
			// Zero rows is answered as a 204 warning rather than a 404, so an unknown id reads as
			// empty data.
			if (fetchR.fetch().getRows() == 0l) {
				NwServerLogger.trace(() -> "GET with id - no data found 204");
				return ProcessUtilities.genericExcept(nwCtx.getLocale(),
						new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.NO_DATA_FOUND_WARNING), 204);
			}
			NwServerLogger.trace(() -> "GET with id success");
			// Content-Range reports the fetched slice and the total. For example, one matching row
			// gives from 0, to 0 and size 1, so the header is items 0-0/1.
			return ProcessUtilities.returnData(200, fetchR.getData(), "Content-Range", "items " + fetchR.getResultFrom()
					+ "-" + fetchR.getResultTo() + "/" + fetchR.getResultSize());
		} catch (Throwable ex) {
			NwServerLogger.trace(() -> "GET with id - error 404");
			return ProcessUtilities.genericExcept(req.getLocale(), ex, 404);
		}
	}

	@Hidden
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Workflow/{object}")
	@Operation(tags = { "v0 Endpoints", "Workflow Endpoints"}, parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response getWorkflowData(@DefaultValue("NWINVALID") @PathParam("object") String objectparam,
			@Context UriInfo uriInfo, @HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@Context Request req) {
		object = objectparam;
		// Security check
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "GET with id - authentication failure 401");
			return ProcessUtilities.authExcept(req.getLocale(), ex, authorizationHeader);
		}

		/* Start GET operations */
		NwServerLogger.trace(() -> "GET with id starting, id");
		// No application is set on this context; the workflow lookup uses only the table.
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setObject(object).build();) {
	
			// Returns workflow information for the table's records as a list. An empty list
			// becomes a 204 warning.
			List<Document> data = WorkflowUtilities.getWorkflowInformationDocList(nwCtx, object);
			
			if(data.isEmpty()) {
				NwServerLogger.trace(() -> "GET workflow data - no data found 204");
				return ProcessUtilities.genericExcept(nwCtx.getLocale(),
						new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.NO_DATA_FOUND_WARNING), 204);
			} 
				
			NwServerLogger.trace(() -> "GET workflow data success");
			// The range is built from the list itself because the whole list is sent: 4 documents
			// give items 0-3/4.
			return ProcessUtilities.returnData(200, NwDocumentUtils.docListToJson(data), "Content-Range", "items " + 0
					+ "-" + (data.size() - 1) + "/" + data.size());
			
		} catch (Throwable ex) {
			NwServerLogger.trace(() -> "GET with id - error 404");
			return ProcessUtilities.genericExcept(req.getLocale(), ex, 404);
		}
	}
	
	@Hidden
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/v2/Workflow/{object}")
	@Operation(tags = "Workflow Endpoints")
	public Response getWorkflowDataNew(@DefaultValue("NWINVALID") @PathParam("object") String objectparam,
			@Context UriInfo uriInfo, @HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@Context Request req) {
		object = objectparam;

		Locale reqLocale = req.getLocale();
		// Security check
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "GET workflow data - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		/* Start GET operations */
		NwServerLogger.trace(() -> "GET workflow data starting");
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setObject(object).build();) {

			// This variant returns one combined document for the table instead of a per-record
			// list. An empty document therefore means no workflow information, and the reply has
			// no Content-Range header.
			Document data = WorkflowUtilities.getWorkflowInformationForClient(nwCtx, object);

			if (data.isEmpty()) {
				NwServerLogger.trace(() -> "GET workflow data - no data found 204");
				return ProcessUtilities.genericExcept(nwCtx.getLocale(),
						new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.NO_DATA_FOUND_WARNING),
						204);
			}

			NwServerLogger.trace(() -> "GET workflow data success");
			return ProcessUtilities.returnData(200, data.toJson(), null, null);
		} catch (Throwable ex) {
			NwServerLogger.trace(() -> "GET workflow data - error 404");
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}
	
	@Hidden
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Workflow/{object}/{id}")
	@Operation(tags = {"v0 Endpoints", "Workflow Endpoints"}, parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response getWorkflowDataById(@DefaultValue("NWINVALID") @PathParam("object") String objectparam,
			@PathParam("id") String idparam,
			@Context UriInfo uriInfo, @HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@Context Request req) {
		object = objectparam;

		Locale reqLocale = req.getLocale();
		// Security check
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "GET with id - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		/* Start GET operations */
		NwServerLogger.trace(() -> "GET with id starting, id");
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setObject(object).build();) {
	
			// Same as the list route, but narrowed to one record. The id path parameter is passed
			// straight through and is not stored in objid.
			List<Document> data = WorkflowUtilities.getWorkflowInformationDocList(nwCtx, object, idparam);
			
			if(data.isEmpty()) {
				NwServerLogger.trace(() -> "GET workflow data - no data found 204");
				return ProcessUtilities.genericExcept(nwCtx.getLocale(),
						new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.NO_DATA_FOUND_WARNING), 204);
			} 
				
			NwServerLogger.trace(() -> "GET workflow data success");
			// As in the list route, the range counts the returned documents, e.g. 2 give items
			// 0-1/2.
			return ProcessUtilities.returnData(200, NwDocumentUtils.docListToJson(data), "Content-Range", "items " + 0
					+ "-" + (data.size() - 1) + "/" + data.size());
			
		} catch (Throwable ex) {
			NwServerLogger.trace(() -> "GET with id - error 404");
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}
	
	@Hidden
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/{object}")
	@Operation(tags = "v0 Endpoints", deprecated = true, parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	@Deprecated(forRemoval = true)
	public Response getDataFromObject(@DefaultValue("NWINVALID") @PathParam("object") String objectparam,
			@Context UriInfo uriInfo, @HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@HeaderParam("Application") String application, @Context Request req) {
		object = objectparam;

		// The request locale is captured once and used for every error reply that has no context
		// locale available.
		Locale reqLocale = req.getLocale();
		// Security check
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "GET - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		/* Start GET operations */
		NwServerLogger.trace(() -> "GET with queryparam starting");
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject(object).build();) {
			ApplicationProcessor myApp = null;

			if (application != null) {
				myApp = ApplicationProcessor.createApp(nwCtx, application, object);
			}

			// Unlike the by-id route, the filter, sort and paging come from the request's query
			// string through UriInfo.
			NwFetch fetchR = new NwFetch(nwCtx, object, myApp).setQuery(uriInfo);
			fetchR.setGetResultSize(true);
			fetchR.setAddNwIdToSort(true);
			if (fetchR.fetch().getRows() == 0l) {
				NwServerLogger.trace(() -> "GET - no data found 204");
				// The 204 body here carries a plain NwException message rather than the
				// NO_DATA_FOUND_WARNING code that the by-id route uses.
				return ProcessUtilities.genericExcept(nwCtx.getLocale(), new NwException("No data found."), 204);
			}
			NwServerLogger.trace(() -> "GET with queryparam success");
			// The normal 200 reply is wrapped with a deprecation header that names
			// /v2/data/{table} as the route to use instead.
			return EndpointUtils.addDeprecationHeader(
					ProcessUtilities.returnData(200, fetchR.getData(), "Content-Range", "items " + fetchR.getResultFrom()
							+ "-" + fetchR.getResultTo() + "/" + fetchR.getResultSize()),
					"/v2/data/{table}", null);
		} catch (Throwable ex) {
			NwServerLogger.trace(() -> "GET - error 404");
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}

	
	
	
	
	/* PUT method */
	Response processPut(NwContext nwCtx, String idparam, UriInfo uriInfo, String dateHeader, String payload) {
		// if the object id starts with a capital letter, we are assuming this is a
		// Business rule, else we are assuming this is a PUT request to edit the object
		if (!StringUtils.isEmpty(objid) && !Character.isLowerCase(objid.charAt(0)) && !Character.isDigit(objid.charAt(0))) {
			// Reached when objid starts with a character that is neither lowercase nor a digit,
			// such as Approve or _x. Such an id is treated as a logic block name, while ids such
			// as abc1 or 42 fall through to the update path. The block name becomes the context
			// object before the direct call with the table and the raw payload.
			nwCtx.setObject(objid);
			try {
				// The logic block receives the payload string unparsed. The response body comes
				// from the request's getData whether the block succeeded or not.
				ProcessLogicBlockRequest rule = ProcessLogicBlockRequest.callLogicBlockDirect(nwCtx, objid, object, payload);
				if (rule.getSuccess()) {
					// Only a successful block commits; the 404 branch leaves the context
					// uncommitted.
					nwCtx.commit();
					return Response.status(200).entity(rule.getData(nwCtx)).build();
				} else
					return Response.status(404).entity(rule.getData(nwCtx)).build();
			} catch (NwException ex) {
				// checkException wraps the error under BUSINESS_RULE_REQUEST_FAILURE. Under test
				// configuration the original message is also logged, not only returned.
				NwException newException = NwException.checkException(ex,
						NwSysIncomingRequestException.ErrorCode.BUSINESS_RULE_REQUEST_FAILURE);
				// In test, also log the error, not just return it in the response
				if (ConfigProperties.getIsTest()) {
					NwServerLogger.error(ex.getMessage());
				}
				return Response.status(404).entity(nwCtx.buildReturnData(null, newException).toJson()).build();
			}
		}

		NwServerLogger.trace(() -> "PUT / PATCH starting");
		Document docIn;
		try {
			// Parse the body and force its nwId to the path id, overwriting any nwId the client
			// sent, so the update and the logic block both see the id from the URL.
			docIn = Document.parse(payload);
			docIn.put("nwId", idparam);
		} catch (Exception ex) {
			NwServerLogger.trace(() -> "Parse failed.");
			return Response
					.status(404).entity(
							nwCtx.buildReturnData(null,
							new NwSysIncomingRequestException(ex, true,
									NwSysIncomingRequestException.ErrorCode.INVALID_DOCUMENT_PARSE_FAILURE))
							.toJson())
							.build();
		}
		// save object
		BdmProcessor bdm;
		try {
			// Loads the table's metadata. Header-detail tables are refused with a 404, and a
			// failed load is returned as 404 with its own error.
			bdm = BdmProcessor.createBdmProcessor(nwCtx, object);

			if (bdm.getHeaderDetail()) {
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, new NwException("Invalid legacy call to Header Detail.")).toJson(), null,
						null);
			}
		} catch (NwException ex) {
			return Response.status(404).entity(nwCtx.buildReturnData(null, ex).toJson()).build();
		}
		// Object has a logic block - run an update
		if (bdm.getHasUpdateBlock()) {
			// When the table defines an update logic block, the block runs instead of NwUpdate,
			// with the parsed document and the path id. Its result decides whether to commit and
			// which status to send. Any exception becomes LOGIC_BLOCK_UPDATE_ACTION_ERROR.
			try {
				ProcessLogicBlockRequest callResp = ProcessLogicBlockRequest.callLogicAction(nwCtx, object, bdm, docIn,
						ProcessLogicBlockRequest.LogicBlockAction.UPDATE, idparam);
				if (callResp.getSuccess()) {
					nwCtx.commit();
					return Response.status(200).entity(callResp.getData(nwCtx)).build();
				} else
					return Response.status(404).entity(callResp.getData(nwCtx)).build();
			} catch (Exception ex) {
				NwSysIncomingRequestException incomingRequestException = new NwSysIncomingRequestException(ex, true,
						NwSysIncomingRequestException.ErrorCode.LOGIC_BLOCK_UPDATE_ACTION_ERROR);
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, incomingRequestException).toJson(),
						null, null);
			}
		}
		// no logic block on object - go on with PUT
		Document returnDoc = null;
		// Declared outside the try so the catch can return whatever update document was built
		// before the failure.
		NwUpdate updateR = null;
		try {
			// Both callers in this class pass null, so the record is addressed by objid. A
			// non-null UriInfo would select the records by query instead.
			if (uriInfo == null) {
				updateR = new NwUpdate(nwCtx, object, objid, docIn, dateHeader, bdm);

			} else {
				updateR = new NwUpdate(nwCtx, object, uriInfo, docIn, dateHeader, bdm);
			}
			// When zero rows are updated, the context is still committed before the 404
			// NO_UPDATED_RECORDS reply, which includes the update document.
			if (updateR.update().getUpdatedRows() == 0l) {
				nwCtx.commit();
				NwException ex = new NwSysIncomingRequestException(
						NwSysIncomingRequestException.ErrorCode.NO_UPDATED_RECORDS);
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(updateR.getUpdateDoc(), ex).toJson(),
						null, null);
			}
			returnDoc = updateR.getUpdateDoc();
		} catch (NwException ex) {
			// add error message during rollback if present
			try {
				// Roll back with the error text. If the rollback itself fails,
				// NATE_ROLLBACK_FAILURE is added to the original exception so both appear in the
				// reply.
				nwCtx.rollback(ex.getMessage());
			} catch (NwException ex2) {
				ex.addFormattedErrorMessage(NwSysIncomingRequestException.ErrorCode.NATE_ROLLBACK_FAILURE, new String[0]);
			}
			NwException newException = new NwSysIncomingRequestException(ex, true,
					NwSysIncomingRequestException.ErrorCode.UPDATE_DOCUMENT_FAILED);
			NwServerLogger.trace(() -> "Update document failed. Message is: " + ex.getMessage());
			Document returnData;
			// updateR is null only when the NwUpdate constructor threw. In that case returnDoc is
			// still null at this point, and null is what gets sent.
			if (updateR != null)
				returnData = updateR.getUpdateDoc();
			else
				returnData = returnDoc;

			return ProcessUtilities.returnData(404, nwCtx.buildReturnData(returnData, newException).toJson(), null, null);
		}
		try {
			// The commit is outside the update try, so a commit failure is reported as
			// UPDATE_DOCUMENT_FAILED with the updated document, and no rollback is attempted.
			nwCtx.commit();
		} catch (NwException ex) {
			NwException newEx = NwException.checkException(ex, NwSysIncomingRequestException.ErrorCode.UPDATE_DOCUMENT_FAILED);
			return ProcessUtilities.returnData(404, nwCtx.buildReturnData(returnDoc, newEx).toJson(), null, null);
		}
		// return the updated document
		return ProcessUtilities.returnData(200, nwCtx.buildReturnData(returnDoc, null).toJson(), null, null);
	}

	@Hidden
	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/{object}/{id}")
	@Operation(tags = "v0 Endpoints", deprecated = true, parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	@Deprecated(forRemoval = true)
	public Response putDataToObject(@DefaultValue("invalid") @PathParam("object") String objectparam,
			@DefaultValue("") @PathParam("id") String idparam,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@HeaderParam("If-Unmodified-Since") String dateHeader, @HeaderParam("Application") String application,
			String payload, @Context Request req) {
		// processPut reads objid and object, so both fields are set before it is called.
		objid = idparam;
		object = objectparam;

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.trace(() -> "PUT with id - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject(object).build();) {
			// uriInfo is passed as null, so processPut updates the single record named by objid.
			// The reply gets a deprecation header pointing to /v2/data/{table}/{id}.
			return EndpointUtils.addDeprecationHeader(processPut(nwCtx, objid, null, dateHeader, payload),
					"/v2/data/{table}/{id}", null);
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}
	
	@Hidden
	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/LogicBlocks/{tableName}/{logicBlockName}")
	@Operation(tags = { "Logic Blocks Endpoints", "v0 Endpoints" }, deprecated = true, parameters = {
			@Parameter(in = ParameterIn.PATH, name = "zone") })
	@Deprecated(forRemoval = true)
	public Response runLogicBlockWithTable(@DefaultValue("invalid") @PathParam("logicBlockName") String logicBlockName,
			@DefaultValue("invalid") @PathParam("tableName") String tableName,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@HeaderParam("Application") String application, String payload, @Context UriInfo uriInfo,
			@Context Request req) {
		
		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "PUT with id - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		// Only the first nwNateId query value is used. When it is absent or the list is empty,
		// nateId stays null and the context is built without one.
		MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
		List<String> nateIdList = queryParams.get("nwNateId");
		String nateId = (nateIdList != null && !nateIdList.isEmpty()) ? nateIdList.get(0) : null;
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject(tableName)
				.setNateId(nateId).build();) {
			NwServerLogger.trace(() -> String.format("REST call to run logic block %s starting", logicBlockName));
			NateContainer container = null;
			// A named NATE other than the live one is locked for the run. The inner finally
			// unlocks it whether runLogicBlock returns or throws, and before try-with-resources
			// closes the context.
			if (!StringUtils.isEmpty(nateId) && !nateId.equals(NateRecordType.LIVE_NATE_ID))
				container = NateService.getService().getAndLockContainer(nwCtx);

			try {
				return EndpointUtils
						.addDeprecationHeader(runLogicBlock(nwCtx, logicBlockName, tableName, payload),
								"/v2/LogicBlocks/{table}:execute", null);
			} finally {
				if (container != null)
					container.dbUnlock(nwCtx);
			}
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		} finally {
			// This finally logs completion for every outcome once the context build has been
			// reached, including errors turned into 404.
			NwServerLogger.trace(() -> String.format("REST call to run logic block %s complete", logicBlockName));
		}
	}

	/**
	 * Parses the body into logic block inputs and service options, runs the block on the table and
	 * shapes the reply. When the input record carries an nwId, a listener watches NATE changes, so
	 * the reply can report the version left by the block's own updates; otherwise the version sent
	 * in is echoed. Success commits and returns 200, and a failed block returns 404 with its data.
	 * Any NwException, including the DATA_DOC_NULL thrown below, becomes a 404 carrying the error.
	 */
	private static Response runLogicBlock(NwContext nwCtx, String logicBlockName, String tableName, String payload) {
		try {
			ProcessLogicBlockRequest.ParsedLogicBlockInputs parsedLogicBlockInputs = ProcessLogicBlockRequest
					.parseLbRequestBody(nwCtx, tableName, payload, logicBlockName);
			LogicBlockInputDefault.Builder lbInputBuilder = parsedLogicBlockInputs.getLbInputBuilder();
			LogicBlockServiceOptions.Builder lbsOptionsBuilder = parsedLogicBlockInputs.getLbsOptionsBuilder();

			// See if we need to listen for update to the record
			RecordUpdateListener listener = null;
			// A missing or empty nwId means no listener is registered, and the client's version is
			// used as is.
			String nwId = getNwIdFromPayloadDoc(lbInputBuilder.getInputRecordData());

			if (nwId != null) {
				listener = new RecordUpdateListener(tableName, nwId);
				NateService.getService().addDataChangeListener(nwCtx, listener);
			}

			// The NATE id, if any, was already placed on the context by the caller; this call only
			// passes the table and the two builders.
			ProcessLogicBlockRequest lbRequest = ProcessLogicBlockRequest.callLogicBlock(nwCtx, tableName, lbInputBuilder,
					lbsOptionsBuilder);
			if (lbRequest.getSuccess()) {
				nwCtx.commit();

				// Build response payload, including the version so caller can issue the next
				// update (for LBs which
				// update the main record)
				Document returnDataDoc = lbRequest.buildReturnDataDocument(nwCtx, tableName);
				// Start from the version the client sent with the input record.
				String baseVersion = lbInputBuilder.getInputRecordVersion();

				// Prefer the last update seen for this record. If the block updated the record
				// twice, for example, the base version of the second update replaces the one the
				// client sent.
				if (listener != null && listener.getLastVersion() != null)
					baseVersion = listener.getLastVersion().getBaseVersion();

				// An empty version is not written. A non-empty one is encoded before it is stored
				// as nwBaseVersion.
				if (!StringUtils.isEmpty(baseVersion)) {
					baseVersion = NwUtilities.encodeVersion(baseVersion);
					if (returnDataDoc == null) {
						NwServerLogger.error("returnDataDoc is null.\n" + "logicBlockName = " + logicBlockName
								+ "\n" + "requestBody = " + payload);
						// A success with no return document cannot carry the version. The block
						// name and body are logged, and this NwException subtype is thrown to the
						// catch below, which answers 404.
						throw new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.DATA_DOC_NULL);
					}
					returnDataDoc.put("nwBaseVersion", baseVersion);
				}

				// Build return data again so it includes the version
				lbRequest.setReturnData(nwCtx, returnDataDoc);
				return Response.status(200).entity(lbRequest.getData(nwCtx)).build();
			}

			// Unsuccessful - still add version if available
			String baseVersion = lbInputBuilder.getInputRecordVersion();
			if (!StringUtils.isEmpty(baseVersion))
				lbRequest.getDriverDocument().put("nwBaseVersion", NwUtilities.encodeVersion(baseVersion));

			return Response.status(404).entity(lbRequest.getData(nwCtx)).build();
		} catch (NwException ex) {
			// In test, also log the error, not just return it in the response
			if (ConfigProperties.getIsTest()) {
				NwServerLogger.error(ex.getMessage());
			}

			// The error goes back in the standard return-data envelope with no data document.
			return Response.status(404).entity(nwCtx.buildReturnData(null, ex).toJson()).build();
		}
	}

	/**
	 * Returns the document's nwId string, or null when the document is null or nwId is missing or
	 * empty. That null is the signal runLogicBlock uses to skip the listener.
	 */
	private static String getNwIdFromPayloadDoc(Document driverDoc) {
		String nwId = null;

		if (driverDoc != null) {
			// Take the record id from the payload
			String temp = driverDoc.getString("nwId");
			if (!StringUtils.isEmpty(temp))
				nwId = temp;
		}

		return nwId;
	}
	
	@Hidden
	@DELETE
	@Path("/{zone}/API/{object}/{id}")
	@Operation(tags = "v0 Endpoints", deprecated = true, parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	@Deprecated(forRemoval = true)
	public Response deleteDataFromObject(@DefaultValue("invalid") @PathParam("object") String objectparam,
			@DefaultValue("") @PathParam("id") String idparam,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@HeaderParam("Application") String application, @Context UriInfo uriInfo, @Context Request req) {
		
		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "PUT with id - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		// The table comes straight from the parameter here; processDeleteDataFromObject copies
		// both path values into the shared fields itself.
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject(objectparam).build();) {
			return EndpointUtils.addDeprecationHeader(
					processDeleteDataFromObject(nwCtx, objectparam, idparam), "/v2/data/{table}/{id}", null);
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}

	Response processDeleteDataFromObject(NwContext nwCtx, String objectparam, String idparam) {
		// Set first, because the fetch and NwDelete below read objid and object.
		objid = idparam;
		object = objectparam;

		NwServerLogger.trace(() -> "DELETE starting");
		// delete object
		BdmProcessor bdm = null;
		try {
			// As for updates, header-detail tables are refused with 404, and a failed metadata
			// load is returned as 404 with its error.
			bdm = BdmProcessor.createBdmProcessor(nwCtx, object);

			if (bdm.getHeaderDetail()) {
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, new NwException("Invalid legacy call to Header Detail.")).toJson(), null,
						null);
			}
		} catch (NwException ex) {
			return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
		}

		// Object has a logic block - run a delete
		if (bdm.getHasDeleteBlock()) {
			// With a delete logic block, the existing record is fetched first and handed to the
			// block as its driver document.
			Document blockDocument = new Document();
			blockDocument.put("LogicBlockMode", "delete");
			blockDocument.put("nwDeleteId", idparam);
			blockDocument.put("nwLogicBlockArchetype", "SINGLE");
			try {
				// Fetched by objid without an ApplicationProcessor. No matching row gives a 204
				// with NO_DATA_FOUND_WARNING, and the block is not called.
				NwFetch fetchR = new NwFetch(nwCtx, object, null).setQuery(objid);
				if (fetchR.fetch().getRows() == 0l) {
					NwServerLogger.trace(() -> "Error occurred in Logic Block Delete Action Block! Message: " + " - no data found 204");			
					return ProcessUtilities.returnData(204, nwCtx.buildReturnData(null, new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.NO_DATA_FOUND_WARNING)).toJson(), null, null);
				}
				blockDocument.put("nwDriverDoc", fetchR.getjsonData());
			}catch(NwException ex) {
				// Fetch errors are wrapped as LOGIC_BLOCK_DELETE_ACTION_ERROR and returned as 404.
				Document returnData = nwCtx.buildReturnData(null, NwException.checkException(ex, NwSysIncomingRequestException.ErrorCode.LOGIC_BLOCK_DELETE_ACTION_ERROR));
				return ProcessUtilities.returnData(404, returnData.toJson(), null, null);
			}
			try {
				// The driver document is read back as a Document, and the id argument is null,
				// unlike the update path, which passes the id.
				ProcessLogicBlockRequest rule = ProcessLogicBlockRequest.callLogicAction(nwCtx, object, bdm,
						blockDocument.get("nwDriverDoc", Document.class), ProcessLogicBlockRequest.LogicBlockAction.DELETE, null);
				if (rule.getSuccess()) {
					nwCtx.commit();
					return Response.status(200).entity(rule.getData(nwCtx)).build();
				} else
					return Response.status(404).entity(rule.getData(nwCtx)).build();

			} catch (Exception ex) {
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, new NwSysIncomingRequestException(
						ex, true, NwSysIncomingRequestException.ErrorCode.LOGIC_BLOCK_DELETE_ACTION_ERROR)).toJson(), null, null);
			}
		} else {
			// no logic block on object - go on with DELETE
			try {
				// Deletes by objid. Zero deleted rows is committed and then reported as 404 with
				// the not-authorized message.
				if (new NwDelete(nwCtx, object, objid, null, bdm).delete().getDeletedRows() == 0l) {
					nwCtx.commit();
					NwException ex = new NwException("Document not deleted - not authorized.");
					return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
				}
			} catch (NwException ex) {
				// add error message during rollback if present
				try {
					// Same rollback handling as updates: a failed rollback adds
					// NATE_ROLLBACK_FAILURE to the original error.
					nwCtx.rollback(ex.getMessage());
				} catch (NwException ex2) {
					ex.addFormattedErrorMessage(NwSysIncomingRequestException.ErrorCode.NATE_ROLLBACK_FAILURE,
							new String[0]);
				}

				NwException newException = NwException.checkException(ex, NwSysIncomingRequestException.ErrorCode.DELETE_DOCUMENT_FAILED);
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, newException).toJson(), null, null);
			}

			try {
				// Committed separately, so a commit failure is reported as DELETE_DOCUMENT_FAILED
				// without a rollback.
				nwCtx.commit();
			} catch (NwException ex) {
				NwException newException = NwException.checkException(ex, NwSysIncomingRequestException.ErrorCode.DELETE_DOCUMENT_FAILED);
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, newException).toJson(), null, null);
			}
			// Success is answered with 204, still built with a return-data body.
			return ProcessUtilities.returnData(204, nwCtx.buildReturnData(null, null).toJson(), null, null);
		}
	}

	/* POST method */
	@Hidden
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/{object}")
	@Operation(tags = "v0 Endpoints", deprecated = true, parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	@Deprecated(forRemoval = true)
	public Response postDataToObject(@DefaultValue("invalid") @PathParam("object") String objectparam, String payload,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@HeaderParam("Application") String application, @Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "POST with id - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		// The table is taken from the parameter; the helper stores it in the shared field.
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject(objectparam).build();) {
			return EndpointUtils.addDeprecationHeader(processPostDataToObject(nwCtx, objectparam, payload),
					"/v2/data/{table}", null);
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}

	Response processPostDataToObject(NwContext nwCtx, String objectparam, String payload) {
		// Only object is needed, since POST has no id.
		object = objectparam;
		// "Post new object..."
		Document docIn;
		BdmProcessor bdm;
		try {
			// Malformed JSON is rejected with INVALID_DOCUMENT_PARSE_FAILURE before any metadata
			// is loaded.
			docIn = Document.parse(payload);
			bdm = null;
		} catch (Exception ex) {
			NwException ex2 = new NwSysIncomingRequestException(ex, true, NwSysIncomingRequestException.ErrorCode.INVALID_DOCUMENT_PARSE_FAILURE);
			return Response.status(404).entity(nwCtx.buildReturnData(null, ex2).toJson()).build();
		}
		try {
			// A metadata failure is logged as an error here, unlike the update and delete paths,
			// and then returned as 404.
			bdm = BdmProcessor.createBdmProcessor(nwCtx, object);

			if (bdm.getHeaderDetail()) {
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, new NwException("Invalid legacy call to Header Detail.")).toJson(), null,
						null);
			}
		} catch (NwException ex) {
			NwServerLogger.error("Error in Post Data to Object - Message is: " + ex.getMessage());
			return Response.status(404).entity(nwCtx.buildReturnData(null, ex).toJson()).build();
		}

		// Check for insert block
		if (bdm.getHasInsertBlock()) {
			// With an insert logic block, the block receives the parsed document and no id. It
			// replaces NwInsert entirely, and any exception becomes
			// LOGIC_BLOCK_INSERT_ACTION_ERROR.
			try {
				ProcessLogicBlockRequest rule = ProcessLogicBlockRequest.callLogicAction(nwCtx, object, bdm, docIn,
						ProcessLogicBlockRequest.LogicBlockAction.INSERT, null);
				if (rule.getSuccess()) {
					nwCtx.commit();
					return Response.status(200).entity(rule.getData(nwCtx)).build();
				} else
					return Response.status(404).entity(rule.getData(nwCtx)).build();

			} catch (Exception ex) {
				NwException ex2 = new NwSysIncomingRequestException(ex, true, NwSysIncomingRequestException.ErrorCode.LOGIC_BLOCK_INSERT_ACTION_ERROR);
				return Response.status(404).entity(nwCtx.buildReturnData(null, ex2).toJson()).build();
			}
		}
		// Declared outside the try so the error reply can include the document NwInsert built.
		NwInsert insertR = null;
		try {
			insertR = new NwInsert(nwCtx, object, docIn, bdm);
			// Insert and commit share one try, so a commit failure also goes through the rollback
			// below.
			insertR.insert();
			nwCtx.commit();
		} catch (NwException ex) {
			// add error message during rollback if present
			try {
				// Rollback failures are added to the original error as NATE_ROLLBACK_FAILURE.
				nwCtx.rollback(ex.getMessage());
			} catch (NwException ex2) {
				ex.addFormattedErrorMessage(NwSysIncomingRequestException.ErrorCode.NATE_ROLLBACK_FAILURE,
						new String[0]);
			}

			// If the NwInsert constructor threw, the client's parsed document is echoed back
			// instead of an insert document.
			NwException newException = NwException.checkException(ex, NwSysIncomingRequestException.ErrorCode.INSERT_FAILURE);
			// If insertR was not initialized, return the incoming document
			if(insertR == null)
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(docIn, newException).toJson(), null, null);
			else
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(insertR.getInsertDoc(), newException).toJson(), null, null);
		}
		// If we were succesfull, insertR is initialized
		return ProcessUtilities.returnData(201, nwCtx.buildReturnData(insertR.getInsertDoc(), null).toJson(), null, null);
	}

	@Hidden
	@PatchAnnotation
	@Consumes({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/{object}/{id}")
	@Operation(tags = "v0 Endpoints", deprecated = true, parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	@Deprecated(forRemoval = true)
	public Response patchDataToObject(@DefaultValue("invalid") @PathParam("object") String objectparam,
			@DefaultValue("") @PathParam("id") String idparam,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, String payload,
			@HeaderParam("If-Unmodified-Since") String dateHeader, @HeaderParam("Application") String application,
			@Context Request req) {
		// processPut reads these fields, so they are set before the call.
		objid = idparam;
		object = objectparam;

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Patch - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject(object).build();) {
			// PATCH takes exactly the same processPut path as PUT, and its deprecation header
			// names no replacement route.
			return EndpointUtils.addDeprecationHeader(processPut(nwCtx, objid, null, dateHeader, payload), null, null);
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}

	/*
	 * The following are calls designed to interact with the Nextbot to pre-load and
	 * update settings including Data Items, Menu Routes, Logic Blocks, and Remote
	 * Services
	 */
	// Nextbot's Data Item load
	@Hidden
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/DataItems")
	@Operation(tags = "Metadata", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response getDataItem(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@HeaderParam("Application") String application, @Context UriInfo uriInfo, @Context Request req, @Context HttpHeaders headers) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Data Item - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		// The Application header only has to be present as a key. An empty value passes this check
		// and then runs without an application filter, leaving all three match strings empty.
		if (!headers.getRequestHeaders().containsKey("Application"))
			return ProcessUtilities.genericExcept(reqLocale, new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.APPLICATION_NOT_FOUND), 400);

		MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
		// Each DataItem query value names one item; none at all gives a 204.
		List<String> dataItems = queryParams.get("DataItem");
		if (dataItems == null || dataItems.isEmpty())
			return ProcessUtilities.genericExcept(reqLocale, new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.NO_DATA_ITEMS), 204);

		NwUserContextBuilder builder = new NwUserContextBuilder(getJwtToken()).setObject("DataItems");

		if (StringUtils.isNotEmpty(application))
			builder.setApplication(application);

		try (NwContext nwCtx = builder.build();) {
			Document appDoc = null;
			if (StringUtils.isNotEmpty(application)) {
				GenerationPrep gp = new GenerationPrep();
				// The application document is looked up by the context's application and
				// lifecycle. A missing one throws APPLICATION_NOT_FOUND, which the outer catch
				// returns as 404.
				appDoc = gp.fetchAppDoc(nwCtx, null, nwCtx.getApplication(), nwCtx.getLifecycle());

				if (appDoc == null)
					throw new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.APPLICATION_NOT_FOUND);

			}

			// The family, module and application names from that document narrow the item lookup;
			// without an application each is the empty string.
			String familyMatch = appDoc == null ? "" : appDoc.getString("SystemGroup");
			String moduleMatch = appDoc == null ? "" : appDoc.getString("ProductModule");
			String appMatch = appDoc == null ? "" : appDoc.getString("ApplicationName");

			try {
				Document ret;
				// One requested item uses the single fetch; two or more use the batch fetch.
				if (dataItems.size() == 1) {
					ret = DataItemRequest.fetchSingleDataItem(nwCtx, dataItems.get(0), familyMatch, moduleMatch, appMatch);
				} else {
					ret = DataItemRequest.fetchMultipleDataItems(nwCtx, dataItems, familyMatch, moduleMatch, appMatch);
				}

				return ProcessUtilities.returnData(200, ret.toJson(), null, null);
			} catch (NwException ex) {
				// Any lookup error becomes a 204 that names only the first requested item, even
				// when several were asked for.
				return ProcessUtilities.genericExcept(reqLocale, new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.DATA_ITEM_NOT_FOUND, dataItems.get(0)), 204);
			}
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}

	// Nextbot menu load
	@Hidden
	@GET
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/MenuRoutes")
	@Operation(tags = "Metadata", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response processMenus(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@Context UriInfo uriInfo, @Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Menu - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		// start menu builder
		NwServerLogger.trace(() -> "Loading menus and routes");
		Menus menu = null;
		String data;
		// menu is assigned inside the try, and every exception returns, so it is non-null below.
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setObject("MenuRoutes").build();) {
			menu = new Menus();
			// Paging for the routes comes from the request's query parameters.
			menu.getMenuRoutes(nwCtx, uriInfo);
			data = menu.getData();
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

		// Content-Range uses the menu's offset and page size. An offset of 10 with 5 items out of
		// 42 gives items 10-14/42, and an empty page is answered with 204.
		if (menu.getSize() > 0) {
			return ProcessUtilities.returnData(200, data, "Content-Range", "items " + menu.getOffset() + "-"
					+ (menu.getOffset() + menu.getSize() - 1) + "/" + menu.getResultSize());
		} else
			return ProcessUtilities.genericExcept(reqLocale, new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.NO_DATA_FOUND), 204);
	}

	// Nextbot menu families load
	@Hidden
	@GET
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/MenuRoutes/Families")
	@Operation(tags = "Metadata", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response processMenusFamilies(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@Context UriInfo uriInfo, @Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Menu - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		// start menu builder
		NwServerLogger.trace(() -> "Loading menus and routes");
		Menus menu = null;
		String data;
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setObject("MenuRoutes").build();) {
			menu = new Menus();
			// Families take no query input and are returned with 200 whatever their count, with no
			// range header.
			menu.getMenuRoutesFamilies(nwCtx);
			data = menu.getData();

			NwServerLogger.trace(() -> String.format("Final Families: %s", data));
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

		return ProcessUtilities.returnData(200, data, null, null);
	}

	// Nextbot user roles load
	@Hidden
	@GET
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/UserRoles")
	@Operation(tags = "User Information Endpoints", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response processUserRoles(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@HeaderParam("Application") String application, @Context UriInfo uriInfo, @Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Roles - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		NwServerLogger.trace(() -> "User roles starting");

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject("UserRoles").build();) {
			// Roles are read from the stored user record of the context user, using the Optional
			// role type and the context zone.
			Document userDoc = AuthenticationHandler.getUserRecord(nwCtx.getUser());
			List<String> validRoles = JwtTokenHandler.setUserRolesFromUserDoc(userDoc, JwtTokenHandler.RoleType.Optional, nwCtx.getZone());

			// The range counts roles: three give items 0-2/3.
			return ProcessUtilities.returnData(200, new Document("ValidRoles", validRoles).toJson(), "Content-Range",
					"items 0-" + (validRoles.size() - 1) + "/" + validRoles.size());
		} catch (Throwable ex) {
			NwServerLogger.error("Failed to process UserRoles: " + ex.getMessage());
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

	}

	// Nextbot run users allowed zones load
	@Hidden
	@GET
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/UserZones")
	@Operation(tags = "User Information Endpoints", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response processUserZones(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader,
			@HeaderParam("Application") String application, @Context UriInfo uriInfo, @Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Zones - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}
		
		NwServerLogger.trace(() -> "User zones starting");

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject("UserZones").build();) {
			// The allowed zones are computed from the context, and the range counts them in the
			// same way as the roles.
			List<Document> validZones = JwtTokenHandler.getAllowedZones(nwCtx);

			return ProcessUtilities.returnData(200, new Document("AllowedZones", validZones).toJson(),
					"Content-Range", "items 0-" + (validZones.size() - 1) + "/" + validZones.size());
		} catch (Throwable ex) {
			NwServerLogger.error("Failed to process UserZones: " + ex.getMessage());
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

	}

	// Nextbot app settings load
	@Hidden
	@GET
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/AppSettings/{name}")
	@Operation(tags = "Metadata", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response processAppSettings(@DefaultValue("") @PathParam("name") String name,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, @Context UriInfo uriInfo,
			@Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "AppSettings - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		// Fetch app settings
		NwServerLogger.trace(() -> "Loading application settings");
		// An empty setting name returns 204 before any context is built.
		if (StringUtils.isEmpty(name))
			return ProcessUtilities.genericExcept(reqLocale, new NwException("Invalide setting name"), 204);

		String data = "";

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setObject("AppSettings").build();) {
			// The handler is created for the named settings and returns them already serialised as
			// a string.
			data = AppSettingsHandler.createAppSettingsHandler(nwCtx, name).getAppSettingsAsString();
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

		return ProcessUtilities.returnData(200, data, null, null);
	}

	// Nextbot user information load
	@Hidden
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/SessionUser/{id}")
	@Operation(tags = "User Information Endpoints", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response processUserSettings(@DefaultValue("") @PathParam("id") String idIn,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, @Context UriInfo uriInfo,
			@Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Session User - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		NwServerLogger.trace(() -> "Loading user info");

		// An empty id returns 204 before any lookup.
		if (StringUtils.isEmpty(idIn))
			return ProcessUtilities.genericExcept(reqLocale, new NwException("Invalid user id"), 204);

		Document user = new Document();
		
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setObject("SessionUser").build();) {
			// The user is loaded by the path id, not by the caller's identity; the tenant check
			// below limits who may read it.
			Document userRecord = AuthenticationHandler.getUserRecordById(idIn);
			
			String userTenant = userRecord.getString("nwTenantStripe");
			String tenant = nwCtx.getTenant();
			CloudTenants tenantdata = CloudTenants.createTenants(userTenant);
			List<Document> allowedTenants = JwtTokenHandler.getAllowedTenants(userRecord, tenantdata);
			// Allowed when the caller's context tenant equals the user's own tenant or is among
			// the tenants the user record permits. Otherwise the authentication exception is
			// turned into a 404 by the outer catch.
			if (!StringUtils.equals(tenant, userTenant) && !JwtTokenHandler.isTenantAllowed(allowedTenants, tenant))
				throw new NwSysAuthenticationException(NwSysAuthenticationErrorCode.BAD_USER_CREDENTIALS_INVALID_TENANT,
						tenant);
			
			// Only names, picture and the requested id are copied out; other fields of the stored
			// record are not returned.
			user.append("LastName", userRecord.get("LastName")).append("FirstName", userRecord.get("FirstName"))
					.append("UserName", userRecord.get("UserName")).append("UserPicture", userRecord.get("UserPicture"))
					.append("nwId", idIn);
			
			try {
				// ExternalAccounts is copied into a new Document and the service key is removed
				// from the copy. If reading or copying the value throws, the field is returned as
				// null instead of failing the request.
				Document accounts = new Document(userRecord.get("ExternalAccounts", Document.class));
				accounts.remove("service");
				user.put("ExternalAccounts", accounts);
			} catch (Exception e) {
				user.put("ExternalAccounts", null);
			}
			
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

		// A single user is returned, so the range is items 0-0/1.
		return ProcessUtilities.returnData(200, user.toJson(), "Content-Range",
				"items 0-" + (1 - 1) + "/" + 1);
	}

	@Hidden
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/ModuleSettings/{table}")
	@Operation(tags = "Module Settings Endpoints", parameters = {
			@Parameter(in = ParameterIn.PATH, name = "zone", example = "AppDev.master", description = "Name of the zone from where you wish to retrieve the settingd from."),
			@Parameter(in = ParameterIn.PATH, name = "table", example = "BaseSettings", description = "Settings table name"),
			@Parameter(in = ParameterIn.QUERY, name = "Type", required = true, example = "GLOBAL", description = "The type of settings you wish to retrieve. Can be global, custom, or specific to an org unit.", schema = @Schema(type = "string", allowableValues = { "GLOBAL", "ORG" })),
			@Parameter(in = ParameterIn.QUERY, name = "OrgId", array = @ArraySchema(schema = @Schema(type = "string", format = "uuid")), required = false, description = "The NwID of the organizational unit for which you wish to receive the settings. Willcorrespond to a company or other similar organization type."),
			@Parameter(in = ParameterIn.QUERY, name = "CustomValue", array = @ArraySchema(schema = @Schema(type = "string", format = "uuid")), required = false, description = "The custom setting NwId to override default settings.") })
	public Response processModuleSettings(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, @Context UriInfo uriInfo,
			@Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "AppSettings - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		// Fetch app settings
		NwServerLogger.trace(() -> "Loading application settings");
		// The table is read from the raw path parameters rather than a bound argument.
		String tableName = uriInfo.getPathParameters().getFirst("table");
		if (StringUtils.isEmpty(tableName))
			return ProcessUtilities.genericExcept(reqLocale, new NwException("Invalid setting name"), 204);

		Document data;

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setObject("ModuleSettings").build();) {
			ModuleSettingsHandler app = new ModuleSettingsHandler(true);
			// All query parameters, such as Type, OrgId and CustomValue, go to the settings
			// handler unchanged. A null result is answered with 204.
			data = app.fetchSettings(nwCtx, tableName, uriInfo.getQueryParameters());

			if (data == null)
				return ProcessUtilities.genericExcept(reqLocale,
						new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.NO_DATA_FOUND), 204);
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

		return ProcessUtilities.returnData(200, data.toJson(), null, null);
	}

	// Nextbot application generation
	@Hidden
	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/Applications/Generation/{idIn}")
	@Operation(tags = "Generation Endpoints", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response generateApps(@DefaultValue("NWINVALID") @PathParam("idIn") String idparam,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, String payload, @Context Request req) {
		Document doc;
		try {
			// The body is optional: unparsable JSON becomes an empty document, which still gets
			// SkipToken and is sent to tokencheck as JSON.
			doc = Document.parse(payload);
		} catch (Exception ex) {
			doc = new Document();
		}

		doc.put("SkipToken", true);

		Locale reqLocale = req.getLocale();
		try {
			// This route uses the three-argument tokencheck and passes the body with SkipToken
			// set.
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req), doc.toJson());
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Gen - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		String jobId;
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build();) {
			// The caller's role must allow generation; otherwise the notAuthorized reply is
			// returned.
			if (!nwCtx.getPermRole().authorizeGeneration())
				return notAuthorized(nwCtx.getLocale());

			// A GetApp key, with any value, returns the prepared application document at once
			// instead of queueing a job.
			if (doc.containsKey("GetApp")) {
				GenerationPrep genDriver = new GenerationPrep();
				Document genDoc = genDriver.generateAppDoc(nwCtx, idparam);
				return ProcessUtilities.returnData(200, genDoc.toJson(), null, null);
			}

			GenerationBatchService generationService = GenerationBatchService.getService();
			// Otherwise a batch job is queued, and only its id is returned, as a JobId object
			// built by string concatenation.
			jobId = generationService.queueApplicationGenerationBatchJob(nwCtx, idparam, true);
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

		return ProcessUtilities.returnData(200, "{\"JobId\":\"" + jobId + "\"}", null, null);
	}

	@Hidden
	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/Logger/ClientMessage")
	@Operation(tags = "Client Endpoints", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response clientLogger(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, String payload,
			@Context Request req) {
		Document doc;
		try {
			// Parsed before authentication. Bad JSON becomes an empty document, which then fails
			// below because LogMessage is missing.
			doc = Document.parse(payload);
		} catch (Exception ex) {
			doc = new Document();
		}

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Gen - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		try {
			String logLevel = doc.getString("LogLevel");
			// A missing LogMessage makes toString throw a NullPointerException, which is caught
			// and answered as 404. LogLevel may be null and is passed on unchanged.
			String logMessage = doc.get("LogMessage").toString();

			NwServerLogger.clientLogger(logLevel, logMessage);

		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

		return ProcessUtilities.returnData(200, new Document("ClientLogger", "Message Received").toJson(), null, null);
	}

	// Nextbot logic blocks generation
	@Hidden
	@PUT
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	@Path("/{zone}/API/Nextbot/LogicBlocks/Generation/{idIn}")
	@Operation(tags = "Generation Endpoints", parameters = { @Parameter(in = ParameterIn.PATH, name = "zone") })
	public Response generateBlocks(@DefaultValue("NWINVALID") @PathParam("idIn") String idparam,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, String payload, @Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "Gen - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build();) {
			// Only generation-capable roles may queue logic block builds.
			if (!nwCtx.getPermRole().authorizeGeneration())
				return notAuthorized(nwCtx.getLocale());

			// This allows us to run logic blocks with either the NwId or the Programmatic
			// Method Name.
			if (ConfigProperties.getIsTest()) {
				// Only under test configuration, the path value is treated as a LogicBlock name
				// and replaced by that block's nwId when one is found. If nothing matches, the
				// value is used unchanged, so either a name or an nwId works.
				try (MetadataQuery nwquery = new MetadataQuery()) {
					nwquery.loadSingleData(nwCtx, nwCtx.getLifecycle(), "LogicBlocks",
							"LogicBlock", idparam, BdmType.TENANTCORE, logicBlocksFieldTypes);

					if (nwquery.hasNext()) {
						Document lbDoc = nwquery.getNextDocument();

						idparam = lbDoc.getString("nwId");
					}
				}
			}
		} catch (Throwable ex) {
			NwServerLogger.error(ex.getMessage(), ex);
			// Errors in this first step are logged and answered as 204 NO_DATA_FOUND_ERROR rather
			// than 404.
			return ProcessUtilities.genericExcept(reqLocale, new NwSysIncomingRequestException(NwSysIncomingRequestException.ErrorCode.NO_DATA_FOUND_ERROR), 204);
		}

		String jobId;
		// A second context is built for queueing after the first has been closed; it uses the
		// possibly rewritten idparam.
		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build();) {
			GenerationBatchService generationService = GenerationBatchService.getService();
			jobId = generationService.queueLogicBlockGenerationBatchJob(nwCtx, idparam);
		} catch (Throwable ex) {
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}

		return ProcessUtilities.returnData(200, "{\"JobId\":\"" + jobId + "\"}", null, null);
	}

	@Hidden
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	@Path("/ExternalAccounts/{service}")
	@Operation(tags = { "External Accounts Endpoints" })
	public Response getNwExternalAccount(@PathParam("service") String service,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, @Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "External Account - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build();) {
			// The service path value selects the OAuth service, and that service's URL information
			// is returned as JSON.
			OAuthService oAuthService = OAuthService.getOAuthService(service);
			Document urlInfo = oAuthService.getOAuthUrlInfo(nwCtx);
			return Response.status(200).entity(urlInfo.toJson()).build();
		} catch (Throwable ex) {
			NwServerLogger.trace(() -> "External Account GET Error 404: " + ex);
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}

	@Hidden
	@DELETE
	@Produces({ MediaType.APPLICATION_JSON })
	@Consumes({ MediaType.APPLICATION_JSON })
	@Path("/ExternalAccounts/{service}")
	@Operation(tags = { "External Accounts Endpoints" })
	public Response clearUsersExternalAccount(@PathParam("service") String service,
			@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, @Context Request req) {

		Locale reqLocale = req.getLocale();
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "External Account - authentication failure 401");
			return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
		}

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build();) {
			OAuthHandler oAuthHandler = new OAuthHandler(nwCtx);
			oAuthHandler.setOAuthService(OAuthService.getOAuthService(service));
			// Clears the caller's linked account for the chosen service and answers 204 with no
			// body.
			oAuthHandler.clearAccount();
			return Response.status(204).build();
		} catch (Throwable ex) {
			NwServerLogger.trace(() -> "External Account DELETE Error 404: " + ex);
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}

	@Hidden
	@GET
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_HTML })
	@Path("/oauth/callback/{service}")
	@Operation(tags = { "v0 Endpoints", "Security Endpoints" })
	public Response oauthCallback(@Context Request req, @PathParam("service") String service,
			@Context UriInfo uriInfo) {

		MultivaluedMap<String, String> uriParams = uriInfo.getQueryParameters();
		Locale reqLocale = req.getLocale();
		try {
			// This callback carries the platform token in the OAuth state query parameter instead
			// of an Authorization header, so tokencheck reads state.
			this.tokencheck(uriParams.getFirst("state"), ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "OAuth failed - NW authentication failure 401 | " + ex.getMessage());
			return ProcessUtilities.authExcept(reqLocale, ex, uriParams.getFirst("state"));
		}

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build();) {

			NwServerLogger
					.trace(() -> "Incoming OAuth Callback Request: " + service + " for " + getJwtToken().getUser());
			// The provider's authorization code from the query is forwarded to the user's OAuth
			// server URL, and that server's reply is returned as the HTML body.
			String code = uriParams.getFirst("code");

			OAuthHandler oAuthHandler = new OAuthHandler(nwCtx);
			oAuthHandler.setOAuthService(OAuthService.getOAuthService(service));
			String url = oAuthHandler.getUsersOAuthServerUrl();
			String response = oAuthHandler.bounceOAuthServers(url, code);

			return Response.status(200).entity(response).build();

		} catch (Throwable ex) {
			NwServerLogger.trace(() -> "OAuth Callback Error 404: " + ex);
			return ProcessUtilities.genericExcept(reqLocale, ex, 404);
		}
	}

	@Hidden
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.TEXT_HTML })
	@Path("/oauth")
	@Operation(tags = { "v0 Endpoints", "Security Endpoints" })
	public Response oauth(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorizationHeader, @Context Request req,
			String payload) {
		
		try {
			this.tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
		} catch (NwException ex) {
			NwServerLogger.info(() -> "OAuth failed - NW authentication failure 401");
			return ProcessUtilities.authExcept(req.getLocale(), ex, authorizationHeader);
		}

		try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).build();) {
			NwServerLogger
					.trace(() -> "Incoming OAuth Bounce Request on: " + req.getServerPort() + " for " + getJwtToken().getUser());
			// Code and service come from the JSON body. A parse failure drops to the outer catch
			// and returns a 404 error page.
			Document body = Document.parse(payload);
			String code = body.getString("code");
			String service = body.getString("service");

			OAuthHandler oAuthHandler = new OAuthHandler(nwCtx);
			oAuthHandler.setOAuthService(OAuthService.getOAuthService(service));
			String response;

			// An NwException from the code exchange or from linking the account still returns 200,
			// with an error page in place of the success page.
			try {
				String refreshToken = oAuthHandler.exchangeCodeForRefreshToken(code, new NwExAccount(nwCtx));
				oAuthHandler.linkAccount(refreshToken);
				response = OAuthHandler.buildHTMLMessage(oAuthHandler.getSuccessHTML());
			} catch (NwException e) {
				response = OAuthHandler.buildHTMLMessage(OAuthHandler.getErrorHTML(e));
			}

			return Response.status(200).entity(response).build();

		} catch (Exception e) {
			// Only Exception is caught here, not Throwable as in the other endpoints, and the
			// error is rendered as an HTML page.
			NwServerLogger.trace(() -> "OAuth Bounce Error 404: " + e.getMessage());
			String response = OAuthHandler.buildHTMLMessage(OAuthHandler.getErrorHTML(e));
			return Response.status(404).entity(response).build();
		}

	}

	/**
	 * Collects NATE data changes during a logic block run and keeps the newest UPDATE for one
	 * table and nwId. runLogicBlock reads it after the block to choose the version to return.
	 */
	private static class RecordUpdateListener implements DataChangeListener {
		private final String table;
		private final String nwId;
		/**
		 * Null until a matching update arrives; each later match replaces it, so it holds the last
		 * one notified.
		 */
		private NateRecord lastVersion = null;

		RecordUpdateListener(String table, String nwId) {
			this.table = table;
			this.nwId = nwId;
		}

		NateRecord getLastVersion() {
			return lastVersion;
		}

		@Override
		public void notify(NwContext ctx, DataChangeType type, NateRecord record) {
			// Change types other than UPDATE are ignored, and both the table and the nwId must
			// match exactly.
			if (type == DataChangeType.UPDATE && record.getTable().equals(table) && record.getNwId().equals(nwId))
				lastVersion = record;
		}
	}	
}
