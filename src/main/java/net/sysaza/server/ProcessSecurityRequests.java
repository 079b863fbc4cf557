/*
 * Serves the REST endpoints that authenticate users and manage their credentials. It issues tokens
 * from credentials, from a bearer refresh token, or from a posted SAML response, and it handles
 * forgotten or changed passwords, MFA phone setup and MFA reset, SSO request lookup, and the
 * user's allowed zones and languages. Each v2 path and its legacy "/Global/API" twin share an
 * internal method and differ only in the JwtVersion they pass. That version decides how much
 * createResponseDocfromJwt puts into the JSON reply. Endpoints that need an existing session call
 * tokencheck first and only then read getJwtToken.
 */
package net.sysaza.server;

import io.jsonwebtoken.lang.Collections;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.servers.Server;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sysaza.authentication.AccessHandler;
import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.authentication.JwtVersion;
import net.sysaza.authentication.SingleSignOnSetup;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.emaildomainmanagement.MailHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.server.endpoints.NwEndpointException;
import net.sysaza.server.endpoints.NwRestEndpointBase;
import net.sysaza.server.models.EmptyJsonBody;
import net.sysaza.server.models.requests.NwPasswordRequestV2Body;
import net.sysaza.server.models.requests.NwTokenRequestV2Body;
import net.sysaza.server.models.responses.NwError;
import net.sysaza.server.models.responses.NwTokenResponseV2Body;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.DataUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

import static net.sysaza.server.endpoints.NwEndpointException.ErrorCode.EMAIL_ADDRESS_MISSING;
import static net.sysaza.server.endpoints.NwEndpointException.ErrorCode.INVALID_DOC_PARSE;
import static net.sysaza.server.endpoints.NwEndpointException.ErrorCode.PASSWORD_EMPTY;
import static net.sysaza.server.endpoints.NwEndpointException.ErrorCode.PASSWORD_REQUEST_INVALID;

@Path("")
public class ProcessSecurityRequests extends NwRestEndpointBase {
   private static final String TOKENS_ENDPOINT_PATH = "/v2/Authenticate/Tokens";
   /**
    * Names the "Globalization" source in the CLOUDCOREADMIN store that buildSupportedLanguages
    * reads language records from.
    */
   private static final Map.Entry<String, BdmType> GLOBALIZATION_ENTRY = new AbstractMap.SimpleEntry<>("Globalization", BdmType.CLOUDCOREADMIN);
   /**
    * Declares LanguageTag as text so the query builder types the $in filter values as strings.
    */
   private static final Map<String, NwDataFieldType> LANG_TAG_TYPE_MAP = Map.of("LanguageTag", NwDataFieldType.TEXT);
   /**
    * Sort order for the language query; a single key, LanguageTag.
    */
   private static final List<String> LANG_TAG_SORT = Arrays.asList("LanguageTag");

   /**
    * Gives other code the v2 token path without repeating the literal.
    */
   public static String getTokensEndpointPath() {
      return TOKENS_ENDPOINT_PATH;
   }

   /**
    * Process v2 incoming POST requests for authentication.
    */
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @Path(TOKENS_ENDPOINT_PATH)
   @Operation(tags = {"Security Endpoints"},
           security = { @SecurityRequirement(name = "basicAuth"),
                   @SecurityRequirement(name = "bearerAuth") },
           summary =  "Authenticate user",
           description =  """
                   Authenticate with basic Auth to get access and refresh tokens. To get new tokens, use \
                   bearer Auth and send in the refresh token. For other server requests, use the most up to \
                   date access token.""",
           servers =  { @Server(description =  "Authentication server", url =  "https://auth1.example") },
           requestBody =  @RequestBody(description =  "Token Request", required =  true, content =  @Content(
                   schema =  @Schema(implementation =  NwTokenRequestV2Body.class))),
           responses = {
                   @ApiResponse(responseCode =  "200", description =  "OK", content =  @Content(mediaType = MediaType.APPLICATION_JSON,
                           schema =  @Schema(implementation =  NwTokenResponseV2Body.class))),
                   @ApiResponse(responseCode =  "401", content =  @Content(mediaType = MediaType.APPLICATION_JSON, schema =  @Schema(
                           implementation = NwError.class)),
                           description =  """
                           <select><option>MissingSamlResponse</option><option>MissingAuthorizationHeaderOrSamlResponse\
                           </option><option>SamlLibraryError</option><option>SamlMultipleAssertion</option><option>\
                           SamlInvalid</option><option>SsoUsernameExtractionFailure</option>\
                           <option>NameIdNotFound</option><option>ErrorGettingUserFromDB</option><option>\
                           RequestedUserWrongTenant</option><option>BadUserCredentials</option><option>\
                           CodeSendFailed</option><option>FailedToSendSMS</option><option>NoMailServerForZone\
                           </option><option>MultiFactorRequired</option><option>InvalidCodeRequestSecretEmpty\
                           </option><option>BadMFACode</option><option>FailedToLoadLink</option><option>\
                           UserDocNull</option><option>InvalidZoneNoAccess</option><option>TokenGenerationFailed\
                           </option><option>LoginNotPermittedDuringLockout</option><option>InvalidLifecycle\
                           </option><option>RefreshTokenValidationFailed</option><option>TokenValidationFailed\
                           </option><option>InvalidPassword</option></select>""")
           })
   public Response postAuthV2(
           String requestBody,
           @HeaderParam("Authorization") String authorizationHeader,
           @Context Request req
   ) {
      // Passes the Authorization header through, so processTokenPost picks the credential branch
      // or the bearer branch. SEC_V2 keeps the reply to the token, system messages and the
      // limited-token flags.
      return processTokenPost(req.getLocale(), authorizationHeader, requestBody, ProcessUtilities.getSourceIP(req),
                              JwtVersion.SEC_V2);
   }


   /**
    * Handles the SAML response posted to the v2 assertion consumer service.
    *
    * @param requestBody   The form-encoded SAML response.
    * @return A redirect to the client carrying the refresh token, or an error response.
    */
   @Hidden
   @POST
   @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
   @Produces(MediaType.APPLICATION_JSON)
   @Path("/v2/Authenticate/SSO/ACS")
   @Operation(tags = {"Security Endpoints"}, security = @SecurityRequirement(name = "bearerAuth"))
   @io.swagger.v3.oas.annotations.servers.Server(description =  "Authentication server", url =  "https://auth1.example")
   public Response postSsoV2(
           String requestBody,
           @Context Request req
   ) {
      // A null header sends processTokenPost into its SSO branch. That branch treats the form body
      // as the SAML response and answers with a redirect, not JSON.
      return processTokenPost(req.getLocale(), null, requestBody, ProcessUtilities.getSourceIP(req), JwtVersion.SEC_V2);
   }


   /**
    * This takes care of logging in users with the token and returning the JWT based on the headers sent in
    * - allows any of 3 header types - Basic, BEARER, or SAML.
    *
    * @param requestBody  The securityTokenRequest. This is JSON.
    * @return Response with a 200 status code and a JSON string.
    */
   @Hidden
   @POST
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @Path("/Global/API/Authenticate/Tokens")
   @Operation(tags = {"v0 Security Endpoints"}, deprecated = true)
   public Response postAuth(
           String requestBody,
           @HeaderParam("Authorization") String authorizationHeader,
           @Context Request req
   ) {
      // Same flow as postAuthV2, but SEC_V1 makes the reply carry the full set of tenant, zone and
      // client fields.
      return processTokenPost(req.getLocale(), authorizationHeader, requestBody, ProcessUtilities.getSourceIP(req), JwtVersion.SEC_V1);
   }

   /**
    * Handles the SAML response posted to the v0 assertion consumer service.
    *
    * @param requestBody   The form-encoded SAML response.
    * @return A redirect to the client carrying the refresh token, or an error response.
    */
   @Hidden
   @POST
   @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
   @Produces(MediaType.APPLICATION_JSON)
   @Path("/Global/API/Authenticate/SSO/ACS")
   @Operation(tags ={"v0 Security Endpoints"})
   public Response postSso(
           String requestBody,
           @Context Request req
   ) {
      // Legacy twin of postSsoV2; only the JwtVersion differs.
      return processTokenPost(req.getLocale(), null, requestBody, ProcessUtilities.getSourceIP(req), JwtVersion.SEC_V1);
   }


   /**
    * The user has forgotten their password or is trying to reset it - the limited access token should allow them
    * in to continue the exchange.
    *
    * @param requestBody   This is JSON with the username, the new password or the mobile number.
    *
    * @return Response with a 200 status code and a JSON string.
    */
   @Hidden
   @PUT
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @Path("/v2/Authenticate/Tokens/Password")
   @Operation(tags = {"Security Endpoints"}, security = @SecurityRequirement(name = "bearerAuth"), summary =  """
                   Get new password sent to email, manually reset password, or set up MFA phone number""",

           description =  """
                   <p>This endpoint handles two types of requests. Either a user forgets the password and is \
                   asking for a new one to be sent to their email. This request requires no authorization obviously, \
                   as the user cannot log in. Or the user is resetting their password. This uses Bearer JWT auth. \
                   The third type of request this endpoint handles is setting up a phone number as the Multi-factor \
                   authentication device - either the initial request to register that number or sending back the \
                   subsequent MFA code received.</p><p>The successful response in case of new \
                   password via email request is just an empty 200. In case of setting new password or MFA \
                   registration, a token response will be sent back, though the token might be a limited access \
                   token.</p>""",

           servers =  { @Server(description =  "Authentication server", url =  "https://auth1.example") },
           requestBody =  @RequestBody(description =  "Password Request", required =  true, content =  @Content(
                   schema =  @Schema(implementation =  NwPasswordRequestV2Body.class))),
           responses = {
                   @ApiResponse(responseCode =  "200", description =  "OK", content =  @Content(mediaType = MediaType.APPLICATION_JSON,
                           schema =  @io.swagger.v3.oas.annotations.media.Schema(implementation =  NwTokenResponseV2Body.class))),

                   @ApiResponse(responseCode =  "401", content =  @Content(mediaType = MediaType.APPLICATION_JSON, schema =  @Schema(implementation = NwError.class)),
                           description =  """
                                   <select><option>ErrorGettingUserFromDB</option><option>BadUserCredentials</option>\
                                   <option>PasswordEmpty</option><option>MultiFactorRequired</option><option>BadMFACode\
                                   </option><option>LoginNotPermittedDuringLockout</option><option>RefreshTokenValidationFailed\
                                   </option><option>TokenValidationFailed</option><option>InvalidPassword</option><option>\
                                   BadMFACode</option><option>UnableToSendCode</option><option>FailedToSendSMS</option>\
                                   </select>"""),

                   @ApiResponse(responseCode =  "404", content =  @Content(mediaType = MediaType.APPLICATION_JSON, schema =  @Schema(implementation = NwError.class)),
                           description =  """
                                   <select><option>InvalidDocParse</option><option>EmailAddressMissing</option>\
                                   <option>PasswordRequestInvalid</option></select>""")
           })
   public Response putAuthPasswordV2(
           String requestBody,
           @HeaderParam("Authorization") String authorizationHeader,
           @Context Request req
   ) {
      // All three request kinds (forgotten password, new password, MFA phone) are told apart
      // inside putAuthPasswordInternal by the keys in the body.
      return putAuthPasswordInternal(requestBody, authorizationHeader, req, JwtVersion.SEC_V2);
   }

   /** Reset multi-factor authentication for the current user without changing the password.
    *
    * @param requestBody
    *    Currently this is an empty custom element.
    *
    * @param authorizationHeader
    *    Authorization header - Bearer token, basic, or client certificate.
    *
    * @param req
    *    Container request.  Used to get the locale and the source IP.
    *
    * @return Response
    *    Response is a simple 200 with "{}" content or an error status.
    */
   @Hidden
   @PUT
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @Path("/v2/Authenticate/Tokens/ResetMfa")
   @Operation(tags = {"Security Endpoints"}, security = @SecurityRequirement(name = "bearerAuth"), summary =  """
                   Reset Multi-Factor Authentication""",

           description =  "Resets multi-factor authentication on all saved devices and erases saved phone number " +
                          "for multi-factor authentication.",

           servers =  { @Server(description =  "Authentication server", url =  "https://auth1.example") },
           requestBody =  @RequestBody(description =  "Reset Multi-factor Authenication", required =  false, content =
                   @Content(schema =  @Schema(implementation =  EmptyJsonBody.class), mediaType =  MediaType.APPLICATION_JSON)),
           responses = {
                   @ApiResponse(responseCode =  "200", description =  "OK", content =  @Content(mediaType = MediaType.APPLICATION_JSON)),

                   @ApiResponse(responseCode =  "401", content =  @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = NwError.class)),
                           description =  "<select><option>AuthFailureTokenCheck</option></select>"),

                   @ApiResponse(responseCode =  "404", content =  @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = NwError.class)),
                           description =  """
                                   <select><option>ErrorGettingUserFromDb</option><option>BadUserCredentials</option>\
                                   <option>UpdatingUserRecordFailed</option></select>""")
           })
   public Response putResetMfa(
           String requestBody,
           @HeaderParam("Authorization") String authorizationHeader,
           @Context Request req
   ) {
      // Read once so that both error paths localise their message the same way.
      Locale reqLocale = req.getLocale();

      //  Verify the token is valid before resetting MFA.
      try {
         // tokencheck must succeed before getJwtToken is used below, since the user to reset is
         // taken from that token. Any NwException here returns the authentication error path
         // instead of touching the record.
         tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
      } catch (NwException ex) {
         NwServerLogger.info(() -> "GET with id - authentication failure 401");
         return ProcessUtilities.authExcept(reqLocale, ex, authorizationHeader);
      }

      try {
         // The record is looked up by the token's user, so a caller can only reset their own MFA;
         // the request body is not read at all.
         Document userDoc = AuthenticationHandler.getUserRecord(getJwtToken().getUser());
         AuthenticationHandler.resetMfaSecret(userDoc, true);
      } catch (Throwable ex) {
         NwServerLogger.trace(() -> "GET with id - error 404");
         return ProcessUtilities.genericExcept(reqLocale, ex, HttpServletResponse.SC_NOT_FOUND);
      }
      // An empty BSON Document serialises to "{}", which is the whole success body.
      return ProcessUtilities.returnData(HttpServletResponse.SC_OK, new Document().toJson(), null, null);
   }

   /**
    * The user has forgotten their password or has logged in and is required to change it the next login.
    *
    * @param requestBody   This is JSON with the username, the new password or the mobile number.
    *
    * @return Response with a 200 status code and a JSON string.
    */
   @Hidden
   @PUT
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @Path("/Global/API/Authenticate/Tokens/Password")
   @Operation(tags = {"v0 Security Endpoints"}, deprecated = true)
   public Response putAuthPassword(
           String requestBody,
           @HeaderParam("Authorization") String authorizationHeader,
           @Context Request req
   ) {
      // Legacy path; the JwtVersion passed here also controls the response shape of the
      // token-returning branches.
      return putAuthPasswordInternal(requestBody, authorizationHeader, req, JwtVersion.SEC_V1);
   }

   /**
    * Chooses a branch by the first key found, in this order: "username", then "Password", then
    * "Mobile". A body holding several of these takes only the first matching branch, and a body
    * with none falls through to PASSWORD_REQUEST_INVALID. Package-private so the v0 and v2
    * endpoints share it.
    */
   Response putAuthPasswordInternal(
           String requestBody,
           @HeaderParam("Authorization") String authorizationHeader,
           @Context Request req,
           JwtVersion version
   ) {
      //  Change the NwServerLogger context to the operation being performed.
      NwServerLogger.setContext("AuthPassword", "unknown");

      // The username is not known yet, so the logger context above records "unknown".
      Document doc;
      try {
         // Any parse failure, whether malformed JSON or an unusable body, is reported as
         // INVALID_DOC_PARSE with status 404, before any user lookup happens.
         doc = Document.parse(requestBody);
      } catch (Exception ex) {
         return ProcessUtilities.genericExcept(req.getLocale(), new NwEndpointException(INVALID_DOC_PARSE),
                                               HttpServletResponse.SC_NOT_FOUND);
      }

      try {
         //  Forgotten password - the request carries only the username.
         if (doc.containsKey("username")) {
            // The key is present but its value may be missing; the default is then an empty
            // string, which is passed on to the handler calls.
            String username = DataUtils.getDocString(doc, "username", "");

            // setFailures runs before the record is read again, so the Active check below sees
            // whatever setFailures stored for this user.
            AuthenticationHandler.setFailures(username, AuthenticationHandler.getUserRecord(username, null, false),
                                              true, true, false);

            Document userDoc = AuthenticationHandler.getUserRecord(username, null, false);

            // A record without an "Active" field counts as active.
            if (userDoc.getBoolean("Active", true)) {
               // Thrown rather than returned, so this error goes through the outer catch and
               // authExcept, not genericExcept.
               if (StringUtils.isEmpty(DataUtils.getDocString(userDoc, "EmailAddress", ""))) {
                  NwServerLogger.info(() -> "No email address configured for username: " + username);
                  throw new NwEndpointException(EMAIL_ADDRESS_MISSING);
               }

               //  Make a new password, which replaces the old one at its first log-in.
               String pwd = AuthenticationHandler.resetPassword(username, null);

               //  Send the new password by email.
               String body = username + ", a request has been made to reset your password.  " +
                             "\nYour new password is: " + pwd;

               // The password has already been replaced when this send runs. A send failure
               // reaches the outer catch, so the caller gets an error even though the new password
               // is stored.
               MailHandler.sendAuthEmail(DataUtils.getDocString(userDoc, "EmailAddress", ""), "Acme Account Password Reset", body);

               //  User is disabled.
            } else {
               // For an inactive account no password is generated; the user is only told that the
               // account is disabled.
               String body = "Your account has been disabled due to excessive password resets - please contact your administrator.";

               // Only NwException from the mail send is caught here. It is logged and swallowed,
               // so the disabled path still answers 200; other throwables still reach the outer
               // catch.
               try {
                  MailHandler.sendAuthEmail(DataUtils.getDocString(userDoc, "EmailAddress", ""),
                                            "Acme Account Disabled", body);
               } catch (NwException ex) {
                  NwServerLogger.error("Failed to send email: " + ex.getMessage(), ex);
               }
            }
            // Both the active and the disabled path end in the same empty 200, so the reply alone
            // does not show which one ran.
            return ProcessUtilities.returnData(HttpServletResponse.SC_OK, null, null, null);
         } else if (doc.containsKey("Password")) {
            // The source IPs are passed to hasAccess so the token is checked against the caller's
            // address.
            String[] ips = ProcessUtilities.getSourceIP(req);

            //  Setting a new password requires a valid, possibly limited, token.
            JwtTokenHandler jwt = AccessHandler.instance.hasAccess(authorizationHeader, false,
                                                                   true, ips, true, null, version);

            // The user comes from the validated token, not from the body, so only the token's
            // owner can change the password.
            Document userDoc = AuthenticationHandler.getUserRecord(jwt.getUser());
            // Unlike the other checks in this branch, a missing email returns a 404 here directly
            // instead of throwing into authExcept.
            if (StringUtils.isEmpty(DataUtils.getDocString(userDoc, "EmailAddress", ""))) {
               return ProcessUtilities.genericExcept(req.getLocale(), new NwEndpointException(EMAIL_ADDRESS_MISSING),
                                                     HttpServletResponse.SC_NOT_FOUND);

            }
            // This check runs after token validation, so an empty password sent with a bad token
            // gets the token error rather than PASSWORD_EMPTY.
            if (StringUtils.isEmpty(DataUtils.getDocString(doc, "Password", ""))) {
               throw new NwEndpointException(PASSWORD_EMPTY);
            }
            // An explicit password is stored as given. The forgotten-password branch passes null
            // instead and uses the returned value as the generated password.
            AuthenticationHandler.resetPassword(jwt.getUser(), DataUtils.getDocString(doc, "Password", ""));
            jwt.setType(false);  //  If set to true the next request will be forced to change password.
            // With both flags cleared, createResponseDocfromJwt takes its refresh_token branch,
            // unless a later call sets them again.
            jwt.setPwdChange(false);

            // The greeting uses the stored "UserName" field, which may differ in case from the
            // token user.
            String body = userDoc.getString("UserName") + ", as requested your password has been changed.";

            MailHandler.sendAuthEmail(DataUtils.getDocString(userDoc, "EmailAddress", ""), "Acme Account Password Change", body);

            // getString returns null when "Device" is absent, and that null is stored on the token
            // as it is.
            String device = doc.getString("Device");
            jwt.setDevice(device);

            // Re-read after the reset so that checkMFA works from the record as updated by
            // resetPassword.
            userDoc = AuthenticationHandler.getUserRecord(jwt.getUser());

            // MFA is checked again after the password change, with the caller's IPs and the tenant
            // set built from the token's tenant.
            jwt.checkMFA(userDoc, CloudTenants.createTenants(jwt.getTenant()), ProcessUtilities.getSourceIP(req), null);
            // Issues the refreshed token state that createResponseDocfromJwt reads when building
            // the reply below.
            AccessHandler.instance.refreshTokenPassReset(jwt, null);

            return ProcessUtilities.returnData(HttpServletResponse.SC_OK, createResponseDocfromJwt(jwt, version).toJson(), null, null);
         }
         //  Register a phone number for MFA or confirm it with the received code.
         else if (doc.containsKey("Mobile")) {
            // Unlike the Password branch, no source IPs are passed to the access check here.
            JwtTokenHandler jwt = AccessHandler.instance.hasAccess(authorizationHeader, false, true, null, false, null, version);
            // ForceEmail and MfaAppOnly default to false when absent. Missing Mobile, Code or
            // Device values arrive as empty strings.
            boolean forceEmail = doc.getBoolean("ForceEmail", false);
            AuthenticationHandler.setupNewPhone(jwt, DataUtils.getDocString(doc, "Mobile", ""), DataUtils.getDocString(doc, "Code", ""),
                                                DataUtils.getDocString(doc, "Device", ""), doc.getBoolean("MfaAppOnly", false), forceEmail);
            // The reply is built from the same jwt that setupNewPhone received, so any flags it
            // set on the token show up in the response.
            return ProcessUtilities.returnData(HttpServletResponse.SC_OK, createResponseDocfromJwt(jwt, version).toJson(), null, null);
         }
      }  catch (Throwable ex) {
         // Every failure in the three branches, including the EMAIL_ADDRESS_MISSING and
         // PASSWORD_EMPTY throws, is answered through authExcept with the original header.
         return ProcessUtilities.authExcept(req.getLocale(), ex, authorizationHeader);
      }
      // Reached only when the body parsed but contains none of the three keys.
      return ProcessUtilities.genericExcept(req.getLocale(), new NwEndpointException(PASSWORD_REQUEST_INVALID),
                                            HttpServletResponse.SC_NOT_FOUND);
   }

   /**
    * This is the parse to determine if the user needs their SAML info - the AuthenticationService interrogates
    * their domain name from a query param to see if they use SAML or some other IDP.
    *
    * @param uriInfo  Any query params included in the request URI.
    * @return Response with a 200 status code and a JSON string, or 204 if SSO is not configured.
    */
   @Hidden
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   @Path("/v2/Authenticate/SSO")
   @Operation(tags = {"Security Endpoints"}, security = @SecurityRequirement(name = "bearerAuth"),
              servers = @Server(description =  "Authentication server", url =  "https://auth1.example"),
              parameters = @Parameter(in = ParameterIn.QUERY, name = "Domain", required = true, example = "xxx.example",
                                      description = "Domain name for Single-Sign-On", schema = @Schema(allowableValues = "", type = "string")),
              responses = {
                 @ApiResponse(responseCode = "200", description = "OK", content = @Content(mediaType = MediaType.APPLICATION_JSON)),
                 @ApiResponse(responseCode = "404", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = NwError.class)),
                         description = "<select><option>SAMLLibraryError</option></select>")
              })
   public Response getSingleSignOnV2(
           @Context UriInfo uriInfo,
           @Context Request req
   ) {
      // The SSO lookup needs no token; it is driven only by the Domain query parameter.
      NwServerLogger.setContext("AuthSSO", null);

      MultivaluedMap<String, String> uriParams = uriInfo.getQueryParameters();
      try {
         SingleSignOnSetup sso = new SingleSignOnSetup();
         // getFirst returns null when Domain is missing, and that null is handed to
         // querySamlMetadata unchecked.
         Document metadata = sso.querySamlMetadata(uriParams.getFirst("Domain"));
         Document authnRequest = sso.generateAuthnRequest(metadata);
         // The jjwt Collections.isEmpty helper is true for a null or an empty map, so both cases
         // fall through to the 204 response.
         if (!Collections.isEmpty(authnRequest)) {
            return ProcessUtilities.returnData(HttpServletResponse.SC_OK, authnRequest.toJson(), null, null);
         }
         // Status 204 is sent with a short text body that explains SSO is not set up for the
         // domain.
         return ProcessUtilities.returnData(HttpServletResponse.SC_NO_CONTENT, "SSO not enabled or configured", null,
                                            null);
      } catch (Throwable ex) {
         // Errors from the metadata lookup or from building the request become 404 responses.
         return ProcessUtilities.genericExcept(req.getLocale(), ex, HttpServletResponse.SC_NOT_FOUND);
      }
   }

   /**
    * This is the parse to determine if the user needs their SAML info - the AuthenticationService interrogates
    * their domain name from a query param to see if they use SAML or some other IDP.
    *
    * @param uriInfo  Any query params included in the request URI.
    * @return Response with a 200 status code and a JSON string, or 204 if SSO is not configured.
    */
   @Hidden
   @GET
   @Produces(MediaType.APPLICATION_JSON)
   @Path("/Global/API/Authenticate/SSO")
   @Operation(tags = {"v0 Security Endpoints"})
   public Response getSingleSignOn(
           @Context UriInfo uriInfo,
           @Context Request req
   ) {
      // Steps match getSingleSignOnV2 line for line; a change to one should be made to both.
      NwServerLogger.setContext("AuthSSO", null);

      MultivaluedMap<String, String> uriParams = uriInfo.getQueryParameters();
      try {
         SingleSignOnSetup sso = new SingleSignOnSetup();
         // As in the v2 method, a missing Domain parameter reaches querySamlMetadata as null.
         Document metadata = sso.querySamlMetadata(uriParams.getFirst("Domain"));
         Document authnRequest = sso.generateAuthnRequest(metadata);
         // A null or empty authn request document leads to the 204 response below.
         if (!Collections.isEmpty(authnRequest)) {
            return ProcessUtilities.returnData(HttpServletResponse.SC_OK, authnRequest.toJson(), null, null);
         }
         return ProcessUtilities.returnData(HttpServletResponse.SC_NO_CONTENT, "SSO not enabled or configured", null,
                                            null);
      } catch (Throwable ex) {
         return ProcessUtilities.genericExcept(req.getLocale(), ex, HttpServletResponse.SC_NOT_FOUND);
      }
   }

   /**
    * Create the response for the issuance of a newly minted token.
    */
   private static Document createResponseDocfromJwt(JwtTokenHandler jwt, JwtVersion version) {
      // Every reply starts with the access token, whether the token is full or limited.
      Document responseDoc = new Document("access_token", jwt.getToken());
      // System messages are added only when at least one exists, so the key is absent rather than
      // an empty list.
      List<Document> messages = RetrieveSystemMessage.getSystemMessages(jwt.getTenant(), jwt.getZone(), jwt.getUser());
      if (messages != null && !messages.isEmpty()) {
         responseDoc.put("system_messages", messages);
      }

      // Only legacy v0 callers receive the extended session fields below; v2 replies skip this
      // block entirely.
      if (version == JwtVersion.SEC_V1) {
         responseDoc.put("nwId", jwt.getIdUser());
         try {
            // The role string is split on commas with any surrounding spaces; for example "Admin ,
            // User" becomes ["Admin", "User"]. If splitting fails, for instance when the role is
            // null, "Roles" becomes the plain string "unknown" instead of a list.
            responseDoc.put("Roles", new ArrayList<>(Arrays.asList(jwt.getUserRole().split("\\s*,\\s*"))));
         } catch (Exception ex) {
            NwServerLogger.error("Failed to process roles: " + ex.getMessage(), ex);
            responseDoc.put("Roles", "unknown");
         }
         responseDoc.put("AllowRoleSelection", jwt.getAllowRoleSelection());
         responseDoc.put("TenantNameSpace", jwt.getNameSpace());
         responseDoc.put("TenantDomain", jwt.getTenantDomain());
         responseDoc.put("nwServer", jwt.getNwServer());
         responseDoc.put("ClientPath", jwt.getClientPath());
         responseDoc.put("ClientURL", jwt.getClientURL());
         responseDoc.put("NotificationServer", jwt.getNotifyServer());
         responseDoc.put("ReportingServer", jwt.getReportingServer());
         responseDoc.put("Expiration", jwt.getExpiration());
         responseDoc.put("RefreshWithNoActivity", jwt.getRefreshCounter());
         responseDoc.put("Tenant", jwt.getTenantDesc());
         responseDoc.put("DefaultTheme", jwt.getDefaultTheme());
         responseDoc.put("Lifecycle", jwt.getLifecycle());
         responseDoc.put("Zone", jwt.getZone());
         responseDoc.put("APIZone", jwt.getApiZone());
         responseDoc.put("ValidZones", jwt.getValidZones());
         responseDoc.put("TokenCreated", jwt.getTokenCreated());
         // The tenant identifier from the token is exposed under the key "TenantStripe".
         responseDoc.put("TenantStripe", jwt.getTenant());
         responseDoc.put("DebugUser", jwt.isDebugUser());
         responseDoc.put("Build", ConfigProperties.getBuildInfo());
         responseDoc.put("TenantTimeZone", jwt.getTimeZone());
         responseDoc.put("TenantLanguageTag", jwt.getLanguageTag());
         responseDoc.put("OrgUnitNwId", jwt.getPrimaryOrgUnit());
         responseDoc.put("DirectoryNwId", jwt.getDirNwId());
         // Filled from the same getter as TenantLanguageTag, so both keys carry the same value.
         responseDoc.put("LanguageTag", jwt.getLanguageTag());
         responseDoc.put("ForceZonePicker", jwt.isForceZonePicker());

         // Picker and feature switches for the client, grouped under "ClientSwitches".
         Document clientOptions = new Document();
         clientOptions.put("ZonePicker", jwt.isZoneChange());
         clientOptions.put("RolePicker", jwt.isRoleChange());
         clientOptions.put("LifecyclePicker", jwt.isLifeChange());
         clientOptions.put("EnterpriseSearch", jwt.isEnableSearch());
         clientOptions.put("ExternalAccounts", jwt.isEnableAccounts());
         clientOptions.put("Profiles", true);  //  Always set this to true.
         // Like "Profiles", always sent as true.
         clientOptions.put("MegaMenu", true);
         responseDoc.put("ClientSwitches", clientOptions);

         // LinkObject is included only for link-specific tokens.
         if (jwt.getLinkSpecific()) {
            responseDoc.put("LinkObject", jwt.getLinkObject());
         }
         responseDoc.put("UserSettings", jwt.getUserSettings());
      }
      // A typed, limited token gets no refresh_token. It gets ForcePasswordChange when a password
      // change is pending, otherwise MultiFactorForce plus the MFA setup value.
      if (jwt.getType()) {
         if (jwt.getPwdChange()) {
            responseDoc.put("ForcePasswordChange", true);
         } else {
            responseDoc.put("MultiFactorForce", true);
            try {
               Document userDoc = AuthenticationHandler.getUserRecord(jwt.getUser());
               // A failed lookup only logs the error; the reply still goes out with
               // MultiFactorForce but without "MfaSetup".
               responseDoc.put("MfaSetup", AuthenticationHandler.getMFASecretValue(userDoc.get("TwoFactorSecret")));
            } catch (NwException ex) {
               NwServerLogger.error("Unable to get MFA Secret " + ex.getMessage(), ex);
            }
         }
      } else {
         // Only full tokens get a refresh token, and client_switches is added only when a record
         // exists.
         responseDoc.put("refresh_token", jwt.getRefreshToken());
         if (jwt.getClientSwitchesRecord() != null) {
            responseDoc.put("client_switches", jwt.getClientSwitchesRecord());
         }
      }
      return responseDoc;
   }

   /**
    * The Authorization header picks one of three paths. An empty header means SAML and a redirect.
    * A header that does not start with "Bearer " means credential login. A "Bearer " header means
    * a refresh-token exchange. Every failure goes through authExcept.
    */
   Response processTokenPost(
           Locale locale,
           String authorizationHeader,
           String requestBody,
           String[] ips,
           JwtVersion version
   ) {
      // Sets the logger context before any handler call so that all log lines of this request
      // carry it.
      NwServerLogger.setContext("AuthTokenPost", null);

      JwtTokenHandler jwt;
      NwServerLogger.trace(() -> "Tokens POST started T");

      try {
         //  Authorization header is null when called from the SSO endpoints.
         if (StringUtils.isEmpty(authorizationHeader)) {
            // With no header, the body is treated as the SAML response and checked together with
            // the source IPs.
            jwt = AccessHandler.instance.hasAccess(requestBody, ips, version);

            //  Redirect to the client with the refresh token.
            String clientURL = jwt.getClientURL();
            URI location = new URI(clientURL + "/#/saml/111111?SAML=" + jwt.getRefreshToken());
            // Sends status 303, so the browser follows with a GET to the client instead of
            // receiving the tokens as JSON.
            return Response.seeOther(location).build();

         }
         //  Not a bearer token - authenticate with the given credentials.
         else if (!authorizationHeader.startsWith("Bearer ")) {
            // Covers every non-bearer scheme, such as Basic, together with the request body.
            jwt = AccessHandler.instance.hasAccess(authorizationHeader, requestBody, ips, version);

            //  Bearer - validate the refresh token and issue new tokens.
         } else {
            // The header is validated as a refresh token first, and only then does refreshToken
            // mint new tokens from it and the body.
            jwt = AccessHandler.instance.hasAccess(authorizationHeader, true, false, ips, false, null, version);
            AccessHandler.instance.refreshToken(jwt, requestBody);
         }
         // Logged lazily through a supplier, so the message is built only when verbose logging is
         // on.
         NwServerLogger.verbose(() -> String.format("JWT Token values prior to returning: language tag - %s",
                                        jwt.getLanguageTag()));
         return ProcessUtilities.returnData(HttpServletResponse.SC_OK, createResponseDocfromJwt(jwt, version).toJson(), null, null);
      } catch (Throwable ex) {
         // Catches Throwable, so runtime errors also become authentication error responses, not
         // server errors.
         return ProcessUtilities.authExcept(locale, ex, authorizationHeader);
      }
   }

   /**
    * Returns the zones the user may access and the languages supported by the tenant.
    *
    * @param authorizationHeader  The JWT, Basic, or SAML Authorization header.
    * @param application  Application header - used to build the user context.
    * @param uriInfo     Query parameters, if any.
    * @return Response with a 200 status code and a JSON string.
    */
   @Hidden
   @GET
   @Consumes(MediaType.APPLICATION_JSON)
   @Produces(MediaType.APPLICATION_JSON)
   @Path("/v2/Authenticate/UserZones")
   @Operation(tags = {"Security Endpoints"})
   public Response processUserZones(
      @HeaderParam("Authorization") String authorizationHeader,
      @HeaderParam("Application") String application,
      @Context UriInfo uriInfo,
      @Context Request req
   ) {
      try {
         // Must succeed before getJwtToken is used to build the user context below.
         tokencheck(authorizationHeader, ProcessUtilities.getSourceIP(req));
      } catch (NwException ex) {
         NwServerLogger.info(() -> "Zones - authentication failure 401");
         return ProcessUtilities.authExcept(req.getLocale(), ex, authorizationHeader);
      }
      NwServerLogger.trace(() -> "User zones starting");
      // Try-with-resources closes the context after the zone and language queries, on both success
      // and failure.
      try (NwContext nwCtx = new NwUserContextBuilder(getJwtToken()).setApplication(application).setObject("UserZones").build()) {
         List<Document> validZones = JwtTokenHandler.getAllowedZones(nwCtx);
         List<Document> supportedLanguages = buildSupportedLanguages(nwCtx);
         // The Content-Range header counts zones only. With 3 zones it reads "items 0-2/3"; with
         // none it reads "items 0--1/0".
         return ProcessUtilities.returnData(HttpServletResponse.SC_OK,
                                            new Document("AllowedZones", validZones).append("SupportedLanguages", supportedLanguages).toJson(),
                                            "Content-Range", "items 0-" + (validZones.size() - 1) + "/" + validZones.size());
      } catch (Throwable ex) {
         // Any failure, including one in the language query, is logged and answered with 404.
         NwServerLogger.error("Failed to process UserZones: " + ex.getMessage());
         return ProcessUtilities.genericExcept(req.getLocale(), ex, HttpServletResponse.SC_NOT_FOUND);
      }
   }

   /**
    * Returns a language document for each of the tenant's supported tags that exists in the
    * Globalization records, ordered by LanguageTag. Tags without a matching record are silently
    * left out.
    */
   public static List<Document> buildSupportedLanguages(NwContext nwCtx) throws NwException {
      List<Document> results = new ArrayList<>();
      // The tenant's tags become a $in filter, so the database does the matching instead of this
      // loop.
      List<String> supportedLanguages = nwCtx.getTenantData().getSupportedLanguageTags();
      Document filterCriteria = new Document("LanguageTag", new Document("$in", supportedLanguages));

      // The connection and the streamed result set are both closed when the block ends, and
      // closing happens even when reading a record throws.
      try (NwDbConnection connection = NwDbConnection.getConnection(nwCtx, BdmType.CLOUDCOREADMIN);
           NwDbQueryResultSet resultSet = new NwDbQueryStatementLowLevelBuilder(nwCtx, GLOBALIZATION_ENTRY)
              .setFilterCriteria(filterCriteria)
              .setFieldTypeMap(LANG_TAG_TYPE_MAP)
              .setSortOrder(LANG_TAG_SORT)
              .setStreamMode(true)
              .build().execute(connection)) {

         while (resultSet.hasNext()) {
            // Only three fields are copied from each record. getString yields null for any that
            // are missing, and those nulls are stored as they are.
            Document record = resultSet.next();
            Document supportedLanguage = new Document();
            supportedLanguage.put("LanguageTag", record.getString("LanguageTag"));
            supportedLanguage.put("LanguageCode", record.getString("LanguageCode"));
            supportedLanguage.put("CountryCode", record.getString("CountryCode"));
            results.add(supportedLanguage);
         }
      }
      // The list is empty when none of the tenant's tags match a record.
      return results;
   }
}
