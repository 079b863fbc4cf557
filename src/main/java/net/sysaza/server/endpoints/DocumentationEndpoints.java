/*
 * Serves OpenAPI documentation as YAML text from three GET endpoints: the base document, a
 * document narrowed to one table, and a document for the table behind a logic block. A bundled
 * YAML resource is read once, checked and kept as a shared BSON Document. Each request serializes
 * that Document to JSON, substitutes the API and auth URLs, and parses a private copy to edit. For
 * a table, the copy has its templated paths renamed to the table, unrelated and mutation
 * operations removed, and schema components built from the table's data items and wired into the
 * generic record schemas. The edited copy is converted back to YAML, and any failure is answered
 * with status 404.
 */
package net.sysaza.server.endpoints;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sysaza.dataaccess.ApplicationProcessor;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.logicblocks.utilities.LogicBlockGetUtilities;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.documentation.DataItemDocumentationGeneratorOpenAPI;
import net.sysaza.documentation.NwSysDocGenException;
import net.sysaza.documentation.NwSysDocGenException.ErrorCode;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Mounted at the root, so each endpoint's full path comes from the constant on its own method
 * annotation.
 */
@Path("")
public class DocumentationEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {

  /**
   * Classpath resource read through the context class loader; also used as the error detail when
   * no parsed base document is available.
   */
  private static final String SWAGGER_YAML_FILE =
      "swagger/openapi.yaml";
  /**
   * Each of these URI constants serves both as a method's path annotation and as the URI handed to
   * processRestRequest.
   */
  public static final String VANILLA_DOC_URI_V1 = "/v1/Documentation";
  public static final String LB_DOC_URI_PATH_V1 =
      "/v1/Documentation/LogicBlocks/{logicBlock}";
  public static final String TABLE_DOC_URI_PATH_V1 =
      "/v1/Documentation/Tables/{table}";

  // Nextbot attachment paths, removed from the generated table documentation
  private static final String ATTACHMENT_PATH = "/{zone}/API/Nextbot/Attachments";
  private static final String ATTACHMENT_ID_PATH = "/{zone}/API/Nextbot/Attachments/{id}";

  /**
   * Path keys exactly as they appear under "paths" in the base document; {table} is the
   * placeholder that reWriteTablePaths replaces with the requested table name.
   */
  private static final String TABLE_PATH = "/v2/data/{table}";
  private static final String TABLE_ID_PATH = "/v2/data/{table}/{id}";
  private static final String TABLE_DELETE_PATH = "/v2/data/{table}:delete";
  private static final String TABLE_FETCH_PATH = "/v2/data/{table}:fetch";
  private static final String TABLE_EXECUTE_PATH = "/v2/LogicBlocks/{table}:execute";
  /**
   * Every path key that is renamed per table; the execute path is in the set but is skipped unless
   * a logic block is being documented.
   */
  private static final Set<String> tablePaths = Set.of(TABLE_PATH, TABLE_ID_PATH,
      TABLE_DELETE_PATH, TABLE_FETCH_PATH, TABLE_EXECUTE_PATH);

  /**
   * Parsed base document shared by all requests; it is assigned only in firstTimeSetup, and
   * requests edit copies parsed from its JSON rather than the document itself.
   */
  private static Document vanillaDocument = null;

  /**
   * Read and written only inside the synchronized firstTimeSetup; it stays false when the YAML
   * conversion fails, so a later request retries the setup.
   */
  private static boolean staticDocsSetUp = false;

  /**
   * Perform one-time setup of the static Documentation stuff.
   */

  private static synchronized void firstTimeSetup() {
    // Every endpoint calls this first, so after one successful run each call only checks the flag
    // under the lock.
    if (!staticDocsSetUp) {
      String vanillaYamlDoc = "";

      try {
        // A read failure is only logged; the conversion below still runs on whatever text is held.
        vanillaYamlDoc = returnVanillaYamlDoc();
      } catch (final NwException e) {
        NwServerLogger.error("Failed to get Swagger resource file as YAML: ", e);
      }

      try {
        vanillaDocument = convertYamlToDoc(vanillaYamlDoc);
      } catch (final NwException e) {
        NwServerLogger.error("Failed to convert Swagger YAML file into Bson document: ", e);
        // Returning before the flag is set means the whole setup is attempted again on the next
        // call.
        return;
      }

      /*
       * Put validation for certain values of the vanilla doc to ensure that
       * they exist and are the correct type.
       */

      try {
        // These checks cover the keys that later code reads through chained get calls without null
        // checks, so a malformed resource shows up in the log on first use; any NwException raised
        // by a check is logged below.
        final Document paths = vanillaDocument.get("paths", Document.class);
        VanillaYamlValidator.addValidation("Paths should exist and be a Document",
            paths, object -> object instanceof Document);

        final Document tableIdPathDoc = validatePathExists(paths, TABLE_ID_PATH, "Table Id");
        final Document tableDeletePathDoc =
            validatePathExists(paths, TABLE_DELETE_PATH, "Table Delete");
        final Document tablePathDoc = validatePathExists(paths, TABLE_PATH, "Table");
        final Document tableExecutePathDoc =
            validatePathExists(paths, TABLE_EXECUTE_PATH, "Table Execute");
        final Document tableFetchPathDoc = validatePathExists(paths, TABLE_FETCH_PATH, "Table Fetch");

        // Each of these nine method entries later has its first parameter removed, so each is
        // checked to start with a parameter named "table".
        validateTablePathParam("post", tableFetchPathDoc, "Table fetch post");
        validateTablePathParam("get", tableIdPathDoc, "Table Id get");
        validateTablePathParam("get", tablePathDoc, "Table get");
        validateTablePathParam("post", tableIdPathDoc, "Table Id post");
        validateTablePathParam("delete", tableIdPathDoc, "Table Id delete");
        validateTablePathParam("post", tableDeletePathDoc, "Table Delete post");
        validateTablePathParam("put", tablePathDoc, "Table put");
        validateTablePathParam("post", tablePathDoc, "Table post");
        validateTablePathParam("put", tableExecutePathDoc, "Table execute put");

        final Document component = vanillaDocument.get("components", Document.class);
        VanillaYamlValidator.addValidation("Component should exist and be a Document",
            component, object -> object instanceof Document);
        // The schemas checked below are the ones createDocumentForViewableTable edits: both record
        // schemas' appData and the logic block's logicBlockName.
        final Document schemas = validatePathExists(component, "schemas", "schemas");

        final Document nwRecordBase = validatePathExists(schemas, "NwRecordBase", "NwRecordBase");
        final Document nwRecordBaseProperties =
            validatePathExists(nwRecordBase, "properties", "NwRecordBase properties");
        validatePathExists(nwRecordBaseProperties, "appData", "NwRecordBase properties appData");

        final Document nwRecordWithChildren =
            validatePathExists(schemas, "NwRecordWithChildren", "NwRecordWithChildren");
        final Document nwRecordWithChildrenProperties = validatePathExists(nwRecordWithChildren,
            "properties", "NwRecordWithChildren properties");
        validatePathExists(nwRecordWithChildrenProperties, "appData",
            "NwRecordWithChildren properties appData");

        final Document nwLogicBlock = validatePathExists(schemas, "NwLogicBlock", "NwLogicBlock");
        final Document nwLogicBlockProperties =
            validatePathExists(nwLogicBlock, "properties", "NwLogicBlock properties");
        validatePathExists(nwLogicBlockProperties, "logicBlockName",
            "NwLogicBlock properties logicBlockName");

      } catch (final NwException ex) {
        // A failed check is logged, but the flag is still set, so the document is served as
        // loaded.
        NwServerLogger.error("Static vanilla doc validation failed: ", ex);
      }

      staticDocsSetUp = true;
    }
  }

  /**
   * Looks up a key as a sub-document (null when absent), registers a check that it is a Document,
   * and returns it so callers can walk further down the tree; despite the parameter name it is
   * also used for non-path keys such as "schemas".
   */
  private static Document validatePathExists(final Document paths, final String path,
      final String pathName) throws NwException {
    final Document pathDoc = paths.get(path, Document.class);
    VanillaYamlValidator.addValidation(
        pathName + " path should exist and be a Document",
        pathDoc, object -> object instanceof Document);
    return pathDoc;
  }

  /**
   * Registers checks that a method entry exists, has a "parameters" list and that its first entry
   * is named "table"; for example ("get", tablePathDoc) checks
   * paths["/v2/data/{table}"].get.parameters[0].name.
   */
  private static void validateTablePathParam(final String restMethod, final Document pathDoc,
      final String pathDocName) throws NwException {
    final Document pathMethodDoc = pathDoc.get(restMethod, Document.class);
    VanillaYamlValidator.addValidation(
        pathDocName + " method should exist and be a Document",
        pathMethodDoc, object -> object instanceof Document);
    final List<Document> tableIdGetParamDocList = pathMethodDoc.getList("parameters", Document.class);
    VanillaYamlValidator.addValidation(
        pathDocName + " parameters should exist and be a List",
        tableIdGetParamDocList, object -> object instanceof List);
    final Document tableIdGetParamTableDoc = tableIdGetParamDocList.get(0);
    VanillaYamlValidator.addValidation(
        pathDocName + " first parameter should exist and be a Document and be the table parameter",
        tableIdGetParamTableDoc,
        object -> object instanceof Document && StringUtils.equals(((Document) object).getString("name"), "table"));
  }

  /**
   * Process Documentation REST requests.
   *
   * @param reqCtx the request context.
   * @param req    the parsed request payload.
   * @return the response
   */
  @Hidden
  @GET
  @Produces(MediaType.TEXT_PLAIN)
  @Path(VANILLA_DOC_URI_V1)
  @Operation(tags = "Documentation")
  public Response processVanillaDocRequest(@Context final ContainerRequestContext reqCtx,
      @Context final Request req) {
    // Loads and checks the shared base document on the first call; later calls return at once.
    firstTimeSetup();

    return processRestRequest(null, reqCtx, req, VANILLA_DOC_URI_V1, ctx -> {
      try {
        // authURL is optional; when it is absent the default auth URL text is left in the
        // document.
        final String authURL = reqCtx.getUriInfo().getQueryParameters().getFirst("authURL");
        // The base document gets the same URL substitution as table documents but no other edits.
        return ProcessUtilities.returnData(200,
            convertDocToYaml(replaceURLs(ctx, authURL, vanillaJson())), null, null);

      } catch (final Exception ex) {
        // Any failure, including a base document that never loaded, is answered with status 404.
        NwServerLogger.trace(() -> "GET - error 404", ex);
        return ProcessUtilities.genericExcept(ctx.getLocale(), ex, 404);

      }
    });
  }

  /**
   * Process Table Documentation REST requests.
   *
   * @param reqCtx the request context.
   * @param req    the parsed request payload.
   * @return the response
   */

  @Hidden
  @GET
  @Produces(MediaType.TEXT_PLAIN)
  @Path(TABLE_DOC_URI_PATH_V1)
  @Operation(tags = "Documentation")
  public Response processTableDocRequest(@Context final ContainerRequestContext reqCtx,
      @Context final Request req) {
    firstTimeSetup();

    // Path and query values are read before processRestRequest so the lambda captures them as
    // final locals.
    final String table = reqCtx.getUriInfo().getPathParameters().getFirst("table");

    final String authURL = reqCtx.getUriInfo().getQueryParameters().getFirst("authURL");

    // Only the presence of the key matters: both "?expandLookups" and "?expandLookups=false" turn
    // expansion on.
    final boolean expandLookups = reqCtx.getUriInfo().getQueryParameters().containsKey("expandLookups");

    final String application = reqCtx.getUriInfo().getQueryParameters().getFirst("applicationName");

    return processRestRequest(null, reqCtx, req, TABLE_DOC_URI_PATH_V1, ctx -> {
      try {
        // A given application name must resolve to a stored application; otherwise an
        // APP_DOESNT_EXIST error with the application and table names is logged and thrown, and
        // the catch turns it into a 404.
        if (StringUtils.isNotEmpty(application)) {
          final Document appDoc = ApplicationProcessor.readApp(ctx, application);
          if (appDoc == null) {
            throw new NwSysDocGenException(ErrorCode.APP_DOESNT_EXIST, new String[] {application, table})
            .writeToLog();
          }
        }

        // A plain table passes false and an empty logic block name, which drops the execute path
        // and skips the logicBlockName example.
        final Document tableSpecificDoc =
            createDocumentForTable(ctx, table, application, false, "", authURL, expandLookups);

        final String dynamicYamlDoc = convertDocToYaml(tableSpecificDoc);

        return ProcessUtilities.returnData(200, dynamicYamlDoc, null, null);

      } catch (final Exception ex) {
        NwServerLogger.trace(() -> "GET - error 404", ex);
        return ProcessUtilities.genericExcept(ctx.getLocale(), ex, 404);

      }
    });
  }

  /**
   * Starts from a freshly parsed copy of the base document, so edits never reach vanillaDocument;
   * a table that fails to load or belongs to an excluded family gets a stub document instead of an
   * error.
   */
  private static Document createDocumentForTable(final NwContext nwCtx, final String tableName,
      final String application, final boolean isLogicBlock, final String lbName, final String authUrl,
      final boolean expandLookups)
      throws NwException {

    final Document clonedDoc = replaceURLs(nwCtx, authUrl, vanillaJson());
    if (checkTableExposure(nwCtx, tableName)) {

      createDocumentForViewableTable(nwCtx, clonedDoc, tableName, application, isLogicBlock,
          lbName,
          expandLookups);
    } else {
      // The copy is emptied in place and refilled with only an info block and an OpenAPI version,
      // so the reply still explains that the table cannot be shown.
      clonedDoc.clear();
      final Document infoDoc = new Document("title", "Cannot display").append("description",
          "Requested table does not exist or cannot be displayed due to permissions.");

      clonedDoc.append("info", infoDoc).append("openapi", "3.0.1");

    }
    return clonedDoc;
  }

  /**
   * Serializes the shared document anew on each call; a null document means setup never converted
   * the YAML, reported as an internal server error naming the resource file.
   */
  private static String vanillaJson() throws NwException {
    if (vanillaDocument == null) {
      throw new NwSysDocGenException(ErrorCode.INTERNAL_SERVER_ERROR, SWAGGER_YAML_FILE);
    }
    return vanillaDocument.toJson();
  }

  /**
   * Substitution is done on the JSON text before parsing, so every occurrence of the default URLs
   * anywhere in the document is replaced.
   */
  private static Document replaceURLs(final NwContext nwCtx, final String authUrl,
      String vanillaJson) {
    // The API URL is swapped for the zone proxy host only when the request carries a token and the
    // zone defines a proxy host.
    if (nwCtx.getToken() != null && nwCtx.getZoneData().getZoneProxyHost() != null) {
      vanillaJson = vanillaJson.replace(DEFAULT_API_URL,
          nwCtx.getZoneData().getZoneProxyHost());
    }

    if (authUrl != null) {
      // The auth URL is JSON-escaped because it is pasted inside a JSON string; a quote or
      // backslash in it would otherwise break Document.parse.
      vanillaJson = vanillaJson.replace(DEFAULT_AUTH_URL,
          new String(JsonStringEncoder.getInstance().quoteAsString(authUrl)));
    }
    // Each call yields a new Document, which becomes the per-request copy that the callers edit.
    return Document.parse(vanillaJson);
  }

  /**
   * Sets the title and description, rewrites the paths for the table, adds schema components for
   * the table's data items, and then points the generic record schemas' appData at those
   * components.
   */
  private static void createDocumentForViewableTable(final NwContext nwCtx, final Document inDoc,
      final String tableName, final String application, final boolean isLogicBlock, final String lbName,

      final boolean expandLookups)
      throws NwException {
    final Document infoDoc = inDoc.get("info", Document.class);
    if (infoDoc == null) {
      throw new NwSysDocGenException(ErrorCode.INTERNAL_SERVER_ERROR_INFO_MISSING).writeToLog();
    }

    // For example, table "Orders" with application "Sales" gives "Endpoint documentation for
    // Orders table, Sales application".
    String description = "Endpoint documentation for " + tableName + " table";

    if (StringUtils.isNotEmpty(application)) {
      description = description + ", " + application + " application";
    }

    infoDoc.append("title", "Nextworld REST API: " + tableName).append("description",

        description);

    final Document paths = inDoc.get("paths", Document.class);

    updateTableReferences(paths, isLogicBlock, nwCtx, tableName);

    // The chained gets assume "components" and "schemas" exist, as checked during setup.
    final Document schemas = inDoc.get("components", Document.class).get("schemas", Document.class);

    final BdmProcessor bdmProcessor = BdmProcessor.createBdmProcessor(nwCtx, tableName);

    // if header / detail, we need to make schema components for both header and detail...

    String documentedTableName = "";
    String documentedHeaderTableName = "";
    final List<String> documentedDetailTableNames = new ArrayList<>();
    // A header/detail table gets one component for its header schema and one per detail schema,
    // while any other table gets a single component; which name variables are filled decides how
    // appData is wired below.
    if (bdmProcessor.getHeaderDetail()) {
      final BdmProcessor headerBdm = BdmProcessor.createBdmProcessor(nwCtx, bdmProcessor.getHeaderSchema());
      documentedHeaderTableName =
          makeTableSchemaComponentInSwaggerDoc(nwCtx, headerBdm, inDoc, application, expandLookups);

      final List<String> detailTables = bdmProcessor.getDetailSchemaList();
      for (final String detailTable : detailTables) {
        final BdmProcessor detailBdm = BdmProcessor.createBdmProcessor(nwCtx, detailTable);
        documentedDetailTableNames.add(makeTableSchemaComponentInSwaggerDoc(nwCtx, detailBdm, inDoc,
            application, expandLookups));
      }
    } else {
      documentedTableName =
          makeTableSchemaComponentInSwaggerDoc(nwCtx, bdmProcessor, inDoc, application, expandLookups);
    }

    // Both appData entries are emptied so the base document's content is replaced by the new
    // references rather than merged with them.
    final Document nwRecordBasePropertiesAppData =
        schemas.get("NwRecordBase", Document.class).get("properties", Document.class).get("appData", Document.class);

    final Document nwRecordWithChildrenPropertiesAppData =
        schemas.get("NwRecordWithChildren", Document.class).get("properties", Document.class)
            .get("appData", Document.class);

    nwRecordBasePropertiesAppData.clear();
    nwRecordWithChildrenPropertiesAppData.clear();

    // Simple table: both record schemas point at the same component, e.g.
    // "#/components/schemas/Orders".
    if (StringUtils.isNotEmpty(documentedTableName)) {
      // This means it isn't a complex structure, because there will be no
      // header detail.
      nwRecordWithChildrenPropertiesAppData.put("$ref",
          "#/components/schemas/" + documentedTableName);
      nwRecordBasePropertiesAppData.put("$ref", "#/components/schemas/" + documentedTableName);
    } else if (StringUtils.isNotEmpty(documentedHeaderTableName)) {
      // This means we have a header / detail structure, with possibly multiple
      // documented detail tables. In this case, we reference a header
      // record with children structure directly, and then we reference the
      // possible detail tables using one of, depending on how many detail
      // tables we have.

      nwRecordWithChildrenPropertiesAppData.put("$ref",
          "#/components/schemas/" + documentedHeaderTableName);
      // With one detail table appData becomes a single $ref; with two or more it becomes {"oneOf":
      // [{"$ref": ...}, {"$ref": ...}]}; with none it stays empty.
      if (documentedDetailTableNames.size() == 1) {
        nwRecordBasePropertiesAppData.put("$ref",
            "#/components/schemas/" + documentedDetailTableNames.get(0));

      } else if (documentedDetailTableNames.size() > 1) {
        final List<Document> detailRefList = new ArrayList<>();

        for (final String detailTableName : documentedDetailTableNames) {
          detailRefList.add(new Document("$ref", "#/components/schemas/" + detailTableName));
        }

        nwRecordBasePropertiesAppData.put("oneOf", detailRefList);

      }
    }

    // Logic block documents show the logic block's name as the example value of logicBlockName.
    if (isLogicBlock) {
      schemas
          .get("NwLogicBlock", Document.class)
          .get("properties", Document.class)
          .get("logicBlockName", Document.class)
          .append("example", lbName);

    }

  }

  /**
   * Removes the attachment and reporting paths and, for plain tables, the execute path; strips
   * mutation methods when they are not exposed; renames the templated paths; then drops the
   * leading table parameter that the concrete path makes redundant.
   */
  private static void updateTableReferences(final Document paths, final boolean isLogicBlock,
      final NwContext nwCtx, final String tableName) {
    paths.remove(ATTACHMENT_PATH);
    paths.remove(ATTACHMENT_ID_PATH);
    paths.remove("/v3/reporting/executions");
    if (!isLogicBlock) {
      paths.remove(TABLE_EXECUTE_PATH);
    }

    // These references are taken before renaming; reWriteTablePaths puts the same sub-document
    // objects under the new keys, so later edits through them still reach the output.
    final Document tableIdPathDoc = paths.get(TABLE_ID_PATH, Document.class);
    final Document tableDeletePathDoc = paths.get(TABLE_DELETE_PATH, Document.class);
    final Document tablePathDoc = paths.get(TABLE_PATH, Document.class);
    final Document tableFetchPathDoc = paths.get(TABLE_FETCH_PATH, Document.class);

    // For a plain table this empty placeholder is never read, because the execute edit below is
    // guarded by isLogicBlock.
    Document tableExecutePathDoc = new Document();
    if (isLogicBlock) {
      tableExecutePathDoc = paths.get(TABLE_EXECUTE_PATH, Document.class);
    }

    // Header, Detail and Join tables, and tables that fail to load, get read-only documentation:
    // post and delete on the id path, post on the delete path, and put and post on the table path
    // are removed.
    final boolean exposeMutations = checkMutationsExposure(nwCtx, tableName);
    if (!exposeMutations) {
      tableIdPathDoc.remove("post");
      tableIdPathDoc.remove("delete");
      tableDeletePathDoc.remove("post");

      tablePathDoc.remove("put");
      tablePathDoc.remove("post");

    }

    // For table "Orders", "/v2/data/{table}:fetch" becomes "/v2/data/Orders:fetch"; each entry is
    // independent, so iteration order does not matter.
    for (final String tableDataPath : tablePaths) {

      if (!isLogicBlock && StringUtils.equals(tableDataPath, TABLE_EXECUTE_PATH)) {
        continue;
      }

      reWriteTablePaths(tableDataPath, tableName, paths, paths.get(tableDataPath, Document.class));
    }

    // We don't need the first table parameter for table path items
    tableFetchPathDoc.get("post", Document.class).getList("parameters", Document.class).remove(0);
    tableIdPathDoc.get("get", Document.class).getList("parameters", Document.class).remove(0);
    tablePathDoc.get("get", Document.class).getList("parameters", Document.class).remove(0);

    // The mutation method entries remain only when exposeMutations is true, so only then are their
    // parameters trimmed.
    if (exposeMutations) {
      tableIdPathDoc.get("post", Document.class).getList("parameters", Document.class).remove(0);
      tableIdPathDoc.get("delete", Document.class).getList("parameters", Document.class).remove(0);
      tableDeletePathDoc.get("post", Document.class).getList("parameters", Document.class).remove(0);
      tablePathDoc.get("put", Document.class).getList("parameters", Document.class).remove(0);
      tablePathDoc.get("post", Document.class).getList("parameters", Document.class).remove(0);

    }

    // Only a logic block document still contains the execute path.
    if (isLogicBlock) {
      tableExecutePathDoc.get("put", Document.class).getList("parameters", Document.class).remove(0);
    }

  }

  /**
   * Moves the sub-document to the key with each "{table}" replaced by the table name; Document
   * keeps insertion order, so renamed paths end up after the untouched ones.
   */
  private static void reWriteTablePaths(final String staticPath, final String tableName,
      final Document paths,
      final Document pathSubDoc) {
    final String dynamicPath = staticPath.replace("{table}", tableName);
    paths.remove(staticPath);
    paths.put(dynamicPath, pathSubDoc);

  }

  /**
   * Builds a {"properties": {...}} schema with one property per data item, plus expanded lookup
   * items, stores it under components.schemas keyed by the table's BDM name, and returns that name
   * for the $ref wiring.
   */
  private static String makeTableSchemaComponentInSwaggerDoc(final NwContext nwCtx,
      final BdmProcessor bdmProcessor, final Document inDoc, final String application,
      final boolean expandLookups)
      throws NwException {

    final List<DataDictBuilder> dataItemList = fullDataItemList(nwCtx, bdmProcessor);
    final Iterator<DataDictBuilder> dataItemIterator = dataItemList.iterator();

    final Document tableAttributesDoc = new Document();
    final Document tablePropertiesDoc = new Document();
    final String family = bdmProcessor.getFamily();
    final String module = bdmProcessor.getModule();

    while (dataItemIterator.hasNext()) {

      final DataDictBuilder dataItemInfo = dataItemIterator.next();

      genDataItemDoc(nwCtx, null, dataItemInfo, tablePropertiesDoc, family, module, application);

      // With expansion on, each item that references another table also contributes that table's
      // lookup items, named "<item>_<lookupItem>" and given the item's join prefix.
      if (expandLookups
          && StringUtils.isNotEmpty(dataItemInfo.getBdmReference())) {
        final String relatedTable = dataItemInfo.getBdmReference();
        final BdmProcessor relatedTableBdm =
            BdmProcessor.createBdmProcessor(nwCtx, relatedTable);
        for (final DataDictBuilder lookupDataItemInfo : relatedTableBdm.getTableLookupList()) {
          // The prefix is set on the related table's lookup item objects before genDataItemDoc
          // reads it to build the property key.
          lookupDataItemInfo.setJoinSchemaPrefix(dataItemInfo.getJoinSchemaPrefix());
          genDataItemDoc(nwCtx, dataItemInfo.getName(), lookupDataItemInfo, tablePropertiesDoc,
              family,
              module, application);
        }

      }
    }

    tableAttributesDoc.put("properties", tablePropertiesDoc);
    final String documentedTableName = bdmProcessor.getbdmName();
    inDoc.get("components", Document.class).get("schemas", Document.class)
        .append(documentedTableName,
            tableAttributesDoc);
    return documentedTableName;
  }

  /**
   * Main system fields are skipped; the key is the item name, prefixed by the parent name and "_"
   * for lookup items and then by the join prefix and "$", e.g. prefix "Cust", parent "Customer",
   * item "City" gives "Cust$Customer_City"; a repeated key overwrites the earlier entry.
   */
  private static void genDataItemDoc(final NwContext nwCtx, final String parentDataItemName,
      final DataDictBuilder dataItemInfo, final Document tablePropertiesDoc, final String family, final String module,
      final String application)
      throws NwException {
    String dataItemName = dataItemInfo.getName();
    if (DataItemDocumentationGeneratorOpenAPI.getMainSystemFields().contains(dataItemName)) {
      return;
    }

    // A generator is built for each item with the table's family and module and the optional
    // application; its output becomes the property's value.
    final DataItemDocumentationGeneratorOpenAPI dataItemDocGen =
        new DataItemDocumentationGeneratorOpenAPI(family, module, application);
    final Document dataItemAttributesDoc =
        dataItemDocGen.generateDataItemDocumentation(nwCtx, dataItemInfo, false, false, false);

    if (StringUtils.isNotEmpty(parentDataItemName)) {
      dataItemName = parentDataItemName + "_" + dataItemName;
    }

    final String joinSchemaPrefix = dataItemInfo.getJoinSchemaPrefix();

    if (StringUtils.isNotEmpty(joinSchemaPrefix)) {
      dataItemName = joinSchemaPrefix + "$" + dataItemName;
    }

    tablePropertiesDoc.put(dataItemName, dataItemAttributesDoc);
  }

  /**
   * For a join table, concatenates the data items of each join table in order; the first table's
   * items keep no prefix and later ones are tagged with their table name, e.g. joins [A, B, C]
   * give A's items unprefixed, then B's with "B" and C's with "C". Otherwise the table's own list
   * is returned.
   */
  private static List<DataDictBuilder> fullDataItemList(final NwContext nwCtx,
      final BdmProcessor bdmProcessor)
      throws NwException {
    List<DataDictBuilder> dataItemList = new ArrayList<>();
    final List<String> joinTables = bdmProcessor.getJoinTables();
    if (bdmProcessor.isJoin()) {
      int joinTableIndex = 0;
      for (final String joinTable : joinTables) {

        final BdmProcessor joinBdm = BdmProcessor.createBdmProcessor(nwCtx, joinTable);
        final List<DataDictBuilder> joinTableDataItemList = joinBdm.getDataList();
        if (joinTableIndex >= 1) {
          for (final DataDictBuilder joinDataItem : joinTableDataItemList) {
            joinDataItem.setJoinSchemaPrefix(joinTable);

          }
        }
        dataItemList.addAll(joinTableDataItemList);
        joinTableIndex++;
      }

    } else {
      dataItemList = bdmProcessor.getDataList();
    }

    return dataItemList;
  }

  /**
   * Returns false when the table cannot be loaded or its family matches either excluded family
   * name, ignoring case; the caller then serves the stub document.
   */
  private static boolean checkTableExposure(final NwContext nwCtx, final String tableName) {
    try {
      final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
      return !StringUtils.equalsAnyIgnoreCase(bdm.getFamily(), "Nextbot", "NextbotBase");
    } catch (final NwException ex) {
      return false;
    }
  }

  /**
   * Returns false for Header, Detail and Join table types and for tables that fail to load, which
   * makes updateTableReferences remove the mutation operations.
   */
  private static boolean checkMutationsExposure(final NwContext nwCtx, final String tableName) {
    try {
      final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, tableName);
      return !bdm.getTableType().equals(NwTableType.Header)
          && !bdm.getTableType().equals(NwTableType.Detail)
          && !bdm.getTableType().equals(NwTableType.Join);
    } catch (final NwException ex) {
      return false;
    }
  }

  /**
   * Process Logic Block Documentation REST requests.
   *
   * @param reqCtx the request context.
   * @param req    the parsed request payload.
   * @return the response
   */

  @Hidden
  @GET
  @Produces(MediaType.TEXT_PLAIN)
  @Path(LB_DOC_URI_PATH_V1)
  @Operation(tags = "Documentation")
  public Response processLogicBlockDocRequest(@Context final ContainerRequestContext reqCtx,
      @Context final Request req) {
    firstTimeSetup();

    // Path and query values are read outside the lambda in the same way as for the table endpoint.
    final String logicBlock = reqCtx.getUriInfo().getPathParameters().getFirst("logicBlock");
    final String authURL = reqCtx.getUriInfo().getQueryParameters().getFirst("authURL");
    final boolean expandLookups = reqCtx.getUriInfo().getQueryParameters().containsKey("expandLookups");
    final String application = reqCtx.getUriInfo().getQueryParameters().getFirst("applicationName");

    return processRestRequest(null, reqCtx, req, LB_DOC_URI_PATH_V1, ctx -> {
      try {
        // Documentation is built for the table the logic block is tied to; an empty result is
        // reported as NO_TABLE_FOR_LOGIC_BLOCK and answered with a 404.
        final String table =
            LogicBlockGetUtilities.getTableSchema(ctx, logicBlock);
        if (StringUtils.isEmpty(table)) {
          throw new NwSysDocGenException(ErrorCode.NO_TABLE_FOR_LOGIC_BLOCK,
              new String[] {logicBlock})
              .writeToLog();
        }

        if (StringUtils.isNotEmpty(application)) {
          final Document appDoc = ApplicationProcessor.readApp(ctx, application);
          if (appDoc == null) {
            throw new NwSysDocGenException(ErrorCode.APP_DOESNT_EXIST, new String[] {application, table})
                .writeToLog();
          }
        }

        // Passing true keeps the execute path and adds the logic block name as the logicBlockName
        // example.
        final Document tableSpecificDoc =
            createDocumentForTable(ctx, table, application, true, logicBlock, authURL, expandLookups);

        final String dynamicYamlDoc = convertDocToYaml(tableSpecificDoc);
        return ProcessUtilities.returnData(200, dynamicYamlDoc, null, null);

      } catch (final Exception ex) {
        NwServerLogger.trace(() -> "GET - error 404", ex);
        return ProcessUtilities.genericExcept(ctx.getLocale(), ex, 404);

      }
    });
  }

  /**
   * Read the vanilla OpenAPI YAML document as a resource.
   *
   * @throws NwException
   */

  private static String returnVanillaYamlDoc() throws NwException {

    // A null stream means the resource is not found through the thread's context class loader.
    final InputStream in =
        Thread.currentThread()
            .getContextClassLoader()
            .getResourceAsStream(SWAGGER_YAML_FILE);
    if (in == null) {
      throw new NwSysDocGenException(ErrorCode.INTERNAL_SERVER_ERROR);
    }

    // Try-with-resources on the existing variable closes the stream whether reading succeeds or
    // fails.
    try (in) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);

    } catch (final Exception ex) {
      // Any read failure is wrapped as an internal server error and logged.
      throw new NwSysDocGenException(ex, true,

          ErrorCode.INTERNAL_SERVER_ERROR, new String[0])
              .writeToLog();
    }

  }

  /**
   * Converts YAML to BSON document that can be read natively through our
   * BSON framework.
   *
   * @throws NwException
   */

  public static Document convertYamlToDoc(final String yamlFileText)
      throws NwException {

    // Goes YAML to plain Java maps and lists, then to a JSON string, then to a Document, because
    // Document.parse accepts only JSON text.
    final ObjectMapper yamlReader =
        new ObjectMapper(new YAMLFactory());
    final Object obj;
    try {
      obj = yamlReader.readValue(yamlFileText, Object.class);

    } catch (final IOException ex) {
      throw new NwSysDocGenException(ex, true,
          ErrorCode.INTERNAL_SERVER_ERROR, new String[0])
              .writeToLog();
    }

    final ObjectMapper jsonWriter = new ObjectMapper();

    final String jsonString;
    try {
      jsonString = jsonWriter.writeValueAsString(obj);

    } catch (final JsonProcessingException ex) {
      throw new NwSysDocGenException(ex, true,

          ErrorCode.INTERNAL_SERVER_ERROR, new String[0])
              .writeToLog();
    }

    return Document.parse(jsonString);

  }

  /**
   * Converts BSON document to YAML that can be read by the OpenAPI / Swagger
   * visualiser.
   *
   * @throws NwException
   */

  private static String convertDocToYaml(final Document doc) throws NwException {
    // Reverses convertYamlToDoc: the Document's JSON is read into a Jackson tree, which YAMLMapper
    // writes out as YAML text.
    final String jsonText = doc.toJson();

    final JsonNode jsonNodeTree;
    try {
      jsonNodeTree = new ObjectMapper().readTree(jsonText);

    } catch (final IOException ex) {
      throw new NwSysDocGenException(ex, true,

          ErrorCode.INTERNAL_SERVER_ERROR, new String[0])
              .writeToLog();
    }
    try {

      return new YAMLMapper().writeValueAsString(jsonNodeTree);

    } catch (final JsonProcessingException ex) {
      throw new NwSysDocGenException(ex, true,

          ErrorCode.INTERNAL_SERVER_ERROR, new String[0])
              .writeToLog();
    }

  }

}
