/*
 * Static helpers for JAX-RS resources: they build success responses, read the client address pair,
 * and turn exceptions into JSON error bodies. The error paths share one step:
 * NwException.checkException converts the throwable, its localized message list is de-duplicated,
 * and each message becomes an endpoint-contract Document. genericExcept and authExcept wrap these
 * documents under ErrorMessages. nwReportingStandardExcept maps them to NwError objects instead,
 * and when one cannot be mapped it throws a 500 carrying a random support code that it also logs.
 */
package net.sysaza.server;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.sysaza.server.models.responses.NwError;
import net.sysaza.server.models.responses.reporting.NwReportingResourceApiResponse;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class ProcessUtilities {

    /**
     * The private constructor leaves the class with static methods only.
     */
    private ProcessUtilities() {
    }

    /**
     * Builds one of three shapes. With no header the response has status and entity, and
     * headerValue is ignored. A header with a null msg gives status and header only. Otherwise the
     * response has all three.
     */
    public static @NonNull Response returnData(int code, Object msg, String header, String headerValue) {
        NwServerLogger.trace(() -> "Success.");
        if (header == null) {
            return Response.status(code).entity(msg).build();
        }

        if (msg == null) {
            return Response.status(code).header(header, headerValue).build();
        }

        return Response.status(code).entity(msg).header(header, headerValue).build();
    }

    /**
     * Returns a pair of addresses. Index 0 is the first comma-separated entry of X-Forwarded-For
     * ("a, b" gives "a"), or null when that header is absent; index 1 is the remote address. Any
     * exception sets both to empty strings.
     */
    public static String[] getSourceIP(Request req) {

        String[] ips = new String[2];

        try {
            String ip = req.getHeader("X-Forwarded-For");
            if (ip != null) {
                ips[0] = (req.getHeader("X-Forwarded-For")).split(",")[0];
            }
            ips[1] = req.getRemoteAddr();
        } catch (Exception ign) {
            ips[0] = "";
            ips[1] = "";
        }

        return ips;
    }

    /**
     * Passes the Status's numeric code on to the Throwable form.
     */
    public static Response genericExcept(Locale locale, NwException ex, Response.Status status) {
        return genericExcept(locale, ex, status.getStatusCode());
    }

    /**
     * Passes the Status's numeric code on to the Throwable form.
     */
    public static Response genericExcept(Locale locale, NwRuntimeException ex, Response.Status status) {
        return genericExcept(locale, ex, status.getStatusCode());
    }

    /**
     * distinct uses FormattedErrorMessage equality, so identical messages appear once. The body is
     * {"ErrorMessages":[...]} as JSON, sent with the given code.
     */
    public static Response genericExcept(Locale locale, Throwable ex, int code) {
        NwException nwEx = NwException.checkException(ex);
        List<FormattedErrorMessage> errorList = nwEx.getMessageList(locale);

        List<Document> newErrorDoc = errorList.stream()
            .distinct()
            .map(FormattedErrorMessage::toEndpointContractDocument)
            .collect(Collectors.toUnmodifiableList());

        NwServerLogger.trace(() -> "Request failed: " + newErrorDoc);
    
        Document payload = new Document("ErrorMessages", newErrorDoc);
        return Response.status(code).entity(payload.toJson()).build();
    }

    /**
     * A null exception is logged with the current stack and answered by throwing a 500 with a
     * fresh code, so statusCode goes unused in that case.
     */
    public static Response nwReportingStandardExcept(Locale locale, Throwable ex, Response.Status statusCode) {
        if (ex == null) {
            String errorCode = getRandomErrorCode();
            NwServerLogger.error("null NwException passed; status code: " + statusCode.toString() + "; error code given to user: [" + errorCode + "];\nstack trace:\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
            throw new WebApplicationException("Your request was unable to be fulfilled; please contact support with error code [" + errorCode + "].", Response.Status.INTERNAL_SERVER_ERROR);
        }
        NwException nwException = NwException.checkException(ex);

        // Collected into a mutable list because iter.remove below drops each document once it
        // maps.
        List<Document> errorDocs = nwException.getMessageList(locale).stream().distinct().map(FormattedErrorMessage::toEndpointContractDocument).collect(Collectors.toList());
        NwServerLogger.trace(() -> "Request failed: " + errorDocs);

        List<NwError> errorMessages = new ArrayList<>();

        Iterator<Document> iter = errorDocs.iterator();
        while (iter.hasNext()) {
            Document doc = iter.next();

            // A null entry is skipped but stays in errorDocs, so it too leads to the 500 below.
            if (doc == null) {
                continue;
            }

            // ErrorType is uppercased before the document is mapped to NwError
            if (doc.getString("ErrorType") != null) {
                doc.put("ErrorType", doc.getString("ErrorType").toUpperCase());
            }

            try {
                errorMessages.add(NwDataUtils.documentToObject(NwError.class, doc));

                // Removal marks success: whatever is left after the loop failed to map.
                iter.remove();
            } catch (NwException nwEx){
                NwServerLogger.error("Invalid NwError document: " + doc.toJson());
            }
        }

        // if we still have docs, we failed--this means we are not inputting properly formatted NwErrors.
        if (!errorDocs.isEmpty()) {

            // Any NwErrors already mapped are discarded. The user sees only the code, which is
            // logged next to the documents so the two can be matched.
            String errorCode = getRandomErrorCode();
            NwServerLogger.error("Response contained INVALID ERROR DOCUMENTS - this SHOULD NOT HAPPEN! Error code given to user: [" + errorCode + "]; Documents: " + NwDocumentUtils.docListToJson(errorDocs));
            throw new WebApplicationException("Your request was unable to be fulfilled; please contact support with error code [" + errorCode + "].", Response.Status.INTERNAL_SERVER_ERROR);
        }

        return new NwReportingResourceApiResponse(statusCode).setErrorMessages(errorMessages).toResponse();
    }

    /**
     * Draws eight characters from '0' to 'z', keeps only letters and digits, and upper-cases the
     * result, so a code holds only A-Z and 0-9: "a9Kq2zB1" becomes "A9KQ2ZB1".
     */
    private static String getRandomErrorCode() {
        RandomStringGenerator generator = new RandomStringGenerator.Builder()
            .withinRange('0', 'z')
            .filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
            .build();

        return generator.generate(8).toUpperCase();
    }

    /**
     * Always answers 401 with a WWW-Authenticate challenge: BasicCustom when the Authorization
     * header starts with "Bearer ", and Basic otherwise, including when the header is null. A null
     * ex is reported as a generic "Authentication failed." message.
     */
    public static Response authExcept(Locale locale, Throwable ex, String authorizationHeader) {
        NwException nwEx = NwException.checkException(ex);
        String msg;

        if (authorizationHeader != null && authorizationHeader.startsWith("Bearer ")) {
            msg = "BasicCustom realm = \"Nextworld\" ";
        } else {
            msg = "Basic realm = \"Nextworld\" ";
        }

        List<FormattedErrorMessage> errorList;
        if (ex != null) {
            errorList = nwEx.getMessageList(locale);
        } else {
            errorList = new NwException("Authentication failed.").getMessageList(locale);
        }

        List<Document> newErrorDoc = errorList.stream()
            .distinct()
            .map(FormattedErrorMessage::toEndpointContractDocument)
            .collect(Collectors.toUnmodifiableList());

        Document body = new Document("ErrorMessages", newErrorDoc);
        NwServerLogger.trace(() -> "Authentication failure.");
        return Response.status(401).header(HttpHeaders.WWW_AUTHENTICATE, msg).entity(body.toJson()).build();
    }
}
