/*
 * Serves two POST endpoints for user metadata, and both run their work inside processRestRequest
 * using the context it supplies. The general endpoint parses the body and hands it to
 * processRequest, which checks metadataType and the metadataKeys list. It then loads each key
 * through the loader chosen for that type and returns the found records and the missing keys under
 * Data. The table endpoint looks up one table's info and wraps it in a data block. Any exception
 * inside either handler becomes a 404 response through genericExcept.
 */
package net.sysaza.metadata.endpoints;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sysaza.dataaccess.DescribeTableEndpoint;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.metadata.MetadataLoader;
import net.sysaza.metadata.MetadataLoaderFactory;
import net.sysaza.metadata.NwSysMetadataLoaderException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.endpoints.NwApiRestEndpoint;
import net.sysaza.server.endpoints.NwRestEndpointBase;
import net.sysaza.server.endpoints.ResponseUtilities;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * User metadata endpoints.
 */
@Path("")
public class MetadataEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {

  /**
   * Serves both as the route and as the path argument given to processRestRequest.
   */
  public static final String METADATA_BASE_PATH = "/v2/metadata/";
  /**
   * The {table} segment binds to the table parameter of postFetchTableSchemaMetadata, which
   * defaults to an empty string.
   */
  public static final String METADATA_TABLE_PATH = "/v2/metadata/TableSchemas/{table}";

  /**
   * Upper bound on keys per request: a list of 40 keys passes, while 41 throws EXCEEDED_MAX_FETCH
   * with the arguments "40" and "41".
   */
  private static final int MAX_ALLOWED_METAKEYS = 40;

  public static int getMaxAllowedMetakeys() {
    return MAX_ALLOWED_METAKEYS;
  }

  /**
   * Get user metadata.
   *
   * <ul>
   *     <li>Endpoint: <code>/v2/metadata/</code></li>
   *     <li>HTTP method: <code>POST</code></li>
   *     <li>Content type: <code>application/json</code></li>
   * </ul>
   *
   * @param requestBody [String] JSON document, 'metadataType', 'metadataKeys'. See below example.
   * @param reqCtx the container request context
   * @param req the request
   * @return the response holding the found records and the missing keys
   *
   * <p/><b>Example</b>
   * <pre>{@code
   * {
   *    "metadataType":"LogicBlock",
   *    "metadataKeys":["66a9dfe68264696d4342a4c1","66a9dfe68264696d4342a4a1"]
   * }
   * }</pre>
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(METADATA_BASE_PATH)
  @Operation(
      tags = "Metadata Endpoints",
      servers = {@Server(description = "API server", url = "https://api-dev.platform.example")}
  )
  public Response postMetadata(String requestBody,
                               @Context ContainerRequestContext reqCtx,
                               @Context net.sysaza.server.request.Request req) {

    return processRestRequest(null, reqCtx, req, METADATA_BASE_PATH, (NwContext ctx) -> {
      try {
        // A body that is not valid JSON throws here and ends up as a 404, as do a missing type, a
        // bad key list and an exceeded key limit.
        Document doc = Document.parse(requestBody);
        // The whole document from processRequest, holding both Data and ErrorMessages, is
        // serialized as the 200 body.
        return ProcessUtilities.returnData(200, processRequest(ctx, doc).toJson(), null, null);
      } catch (Exception ex) {
        // Failures are trace-logged before conversion; the table endpoint does no such logging.
        NwServerLogger.trace(() -> "Request error 404: ", ex);
        return ProcessUtilities.genericExcept(ctx.getLocale(), ex, 404);
      }
    });
  }

  /**
   * Get user table metadata.
   *
   * <ul>
   *   <li>Endpoint: /v2/metadata/TableSchemas/{table}</li>
   *   <li>Content Type: <code>application/json</code></li>
   *   <li>HTTP Method: <code>POST</code></li>
   * </ul>
   *
   * @param table [String] Table identifier required to fetch records
   * @param reqCtx the container request context
   * @param req the request
   * @return the response holding the table information
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path(METADATA_TABLE_PATH)
  @Operation(
      tags = "Metadata Fetch Endpoints",
      servers = {@Server(description = "API server", url = "https://api-dev.platform.example")}
  )
  public Response postFetchTableSchemaMetadata(@DefaultValue("") @PathParam("table") String table,
                                               @Context ContainerRequestContext reqCtx,
                                               @Context net.sysaza.server.request.Request req) {

    return processRestRequest(null, reqCtx, req, METADATA_TABLE_PATH, (NwContext nwCtx) -> {
      try {
        // A null result is not an error here; an unknown table reaches buildDataBlock with an
        // empty list instead of failing at this point.
        NateRecord nateRecord = DescribeTableEndpoint.getTableInfo(nwCtx, table);
        // The capacity is 1 because at most one record is ever added.
        List<NateRecord> processedElements = new ArrayList<>(1);
        if (nateRecord != null) {
          processedElements.add(nateRecord);
        }
        Document responseDataDoc = ResponseUtilities.buildDataBlock(nwCtx, table, processedElements);
        return ProcessUtilities.returnData(
            200, nwCtx.buildReturnData(responseDataDoc, null).toJson(), null, null);
      } catch (Exception ex) {
        // Every failure, including lookup errors, is reported with status 404.
        return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
      }
    });
  }

  @SuppressWarnings("unchecked")
  Document processRequest(NwContext nwCtx, Document doc) throws NwException {
    String metaType = doc.getString("metadataType");
    Object keysObject = doc.get("metadataKeys");

    // The type is checked before the keys, so a body lacking both fields reports the metatype
    // error.
    if (null == metaType) {
      throw new NwSysMetadataLoaderException(NwSysMetadataLoaderException.ErrorCode.INVALID_JSON_INPUT_METATYPE);
    }

    if (null == keysObject) {
      throw new NwSysMetadataLoaderException(NwSysMetadataLoaderException.ErrorCode.INVALID_JSON_INPUT_METAKEYS);
    }

    // A non-list value, such as a single string key, is rejected with INVALID_METADATA_KEY_LIST.
    if (keysObject instanceof List) {
      List<String> metaKeys = (List<String>) keysObject;
      // The size is checked before the loader is fetched, so an oversized request performs no
      // lookups.
      if (metaKeys.size() > MAX_ALLOWED_METAKEYS) {
        throw new NwSysMetadataLoaderException(NwSysMetadataLoaderException.ErrorCode.EXCEEDED_MAX_FETCH, String.valueOf(MAX_ALLOWED_METAKEYS), String.valueOf(metaKeys.size()));
      }

      List<Document> metaKeysDocs = new ArrayList<>(metaKeys.size());
      List<String> invalidKeys = new ArrayList<>();
      // The loader is chosen once from metaType, and every key in the request goes through it.
      MetadataLoader loader = MetadataLoaderFactory.getLoader(metaType);

      // Keys are handled in request order, and a duplicate key is looked up again each time, so it
      // can appear twice in records or in missingKeys.
      for (String keyName : metaKeys) {
        Document object = loader.getObject(nwCtx, keyName);
        if (null == object) {
          invalidKeys.add(keyName);
        } else {
          // Each found record is wrapped in a one-entry document keyed by its name; for example,
          // keys [a, b] where only a exists give records [{a: ...}] and missingKeys [b].
          metaKeysDocs.add(new Document(keyName, object));
        }
      }

      Document response = new Document();
      response.put("metadataType", metaType);
      response.put("records", metaKeysDocs);
      response.put("missingKeys", invalidKeys);
      // ErrorMessages is always an empty list here, because this method only returns on success
      // and every failure throws instead.
      Document data = new Document("Data", response);
      data.put("ErrorMessages", Collections.emptyList());
      return data;
    } else {
      throw new NwSysMetadataLoaderException(NwSysMetadataLoaderException.ErrorCode.INVALID_METADATA_KEY_LIST);
    }
  }
}
