/*
 * Rebuilds the keys of a named lookup so that they list the JVM's time zones, through a hidden
 * internal GET endpoint. After a configuration flag confirms that service calls are allowed, it
 * reads the lookup row and its existing key rows with for-update queries on one connection and
 * deletes each existing key by nwId. It then sorts the available time zone IDs by offset and
 * inserts one key for each ID that java.time also accepts. The same key documents are written into
 * the lookup's LookupKeys subtable before a single commit. An NwException raised in the body is
 * logged and returned as a 500 response.
 */
package net.sysaza.server.endpoints;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.LongAdder;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.NwDbQueryStatement;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbInsertStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.bson.Document;

@Path("")
public class InternalServiceEndpoints extends NwRestEndpointBase implements NwApiRestEndpoint {

    /**
     * The lookupName path segment selects both the Lookups row and its LookupKeys rows.
     */
    public static final String INTERNAL_TIME_ZONE_LL_PATH = "/v1/internal/generateValidTimeZoneListLookupKeys/{lookupName}";

    @Hidden
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(INTERNAL_TIME_ZONE_LL_PATH)
    @Operation( 
        tags = { "Internal" },
        responses = {
            @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200"),
            @io.swagger.v3.oas.annotations.responses.ApiResponse(
                responseCode = "500",
                description = "A critical error occurred.",
                content = @Content(schema = @Schema(implementation = NwApiResponse.class))
            )
        }
    )
    public Response generateValidTimeZoneListLookupKeys(
        @PathParam("lookupName") String lookupName,
        @Context ContainerRequestContext reqCtx,
        @Context net.sysaza.server.request.Request request
    ) {
        // No table name applies to this operation, so null is passed as the first argument.
        return processRestRequest(null, reqCtx, request, INTERNAL_TIME_ZONE_LL_PATH, (nwCtx) -> {

            try {
                // The flag is checked first, so when service calls are disabled nothing is queried
                // or locked.
                verifyInternalCallsAllowed();
                // The processor is used only for its BDM type, which selects the connection opened
                // below.
                BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, "LookupKeys");

                // Limited to one row and read for update, so only the first matching lookup is
                // used and its row stays locked until commit.
                NwDbQueryStatement lookupQuery = new NwDbQueryStatementHighLevelBuilder(nwCtx, "Lookups")
                    .setFilterCriteria(new Document().append("LookupName", lookupName))
                    .setForUpdate(true)
                    .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                    .build();
                
                // Stream mode lets the keys be read row by row while the loop below deletes them
                // on the same connection.
                NwDbQueryStatement keysQuery = new NwDbQueryStatementHighLevelBuilder(nwCtx, "LookupKeys")
                    .setFilterCriteria(new Document().append("LookupName", lookupName))
                    .setForUpdate(true)
                    .setStreamMode(true)
                    .build();

                // Both queries and every later delete, insert and update run on this one
                // connection, so all of it lands in the transaction committed at the end.
                try (
                    NwDbConnection conn = NwDbConnection.getConnection(nwCtx, bdm.getBdmType());
                    NwDbQueryResultSet lookupResults = lookupQuery.execute(conn);
                    NwDbQueryResultSet keysResults = keysQuery.execute(conn);
                ) {
                    // An unknown lookup name stops the request before any key is deleted.
                    if (!lookupResults.hasNext()) {
                        throw new NwEndpointException(
                            NwEndpointException.ErrorCode.NO_LOOKUP_EXISTS,
                            lookupName
                        );
                    }

                    // The lookup's nwId becomes nwHeaderId on each new key and is the filter for
                    // the final update.
                    var lookupNwId = lookupResults.next().getString("nwId");
                    // A LongAdder acts as a mutable counter that the logging lambda can still
                    // capture, since local variables captured by lambdas must be effectively
                    // final.
                    var deletedCount = new LongAdder();

                    while (keysResults.hasNext()) {
                        var keyNwId = keysResults.next().getString("nwId");

                        // Each existing key is removed with its own delete statement filtered by
                        // nwId, so the number of deletes equals the number of streamed rows.
                        new NwDbDeleteStatementHighLevelBuilder(nwCtx, "LookupKeys")
                            .setFilterCriteria(new Document().append("nwId", keyNwId))
                            .build()
                            .execute(conn);
    
                        deletedCount.increment();
                    }
                    
                    NwServerLogger.info(() -> String.format(
                        "Deleted %d lookup keys for the \"%s\" lookup.",
                        deletedCount.longValue(), lookupName
                    ));


                    // Arrays.asList gives a fixed-size list backed by the array, which still
                    // supports the in-place sort below.
                    var sortedTimeZoneIDs = Arrays.asList(TimeZone.getAvailableIDs());
                    // List.sort is stable, so IDs that tie on both offsets keep the order returned
                    // by getAvailableIDs; for example, a +9 h zone sorts before a zone at UTC.
                    sortedTimeZoneIDs.sort((e1, e2) -> {
                        // Comparison is by raw offset to UTC, then by daylight savings offset, in descending order.

                        var e1TimeZone = TimeZone.getTimeZone(e1);
                        var e2TimeZone = TimeZone.getTimeZone(e2);

                        CompareToBuilder compare = new CompareToBuilder();
                        compare.append(e2TimeZone.getRawOffset(), e1TimeZone.getRawOffset());
                        compare.append(e2TimeZone.getDSTSavings(), e1TimeZone.getDSTSavings());
                        
                        return compare.toComparison();
                    });
                    
                    List<Document> newLookupKeysSubtable = new ArrayList<>();
                    var insertedCount = new LongAdder();

                    // Generate keys for every valid ZoneId identifier.
                    for (String timeZoneID : sortedTimeZoneIDs) {

                        // The doing / undoing here is twofold:
                        // 1. To check if there IS a valid ZoneId for the given identifier String.
                        // 2. To supply valid data to getDisplayName() to get the proper human-readable name.
                        var zone = TimeZone.getTimeZone(timeZoneID);
                        var zoneId = zone.getID();
                        try {
                            // IDs that ZoneId.of rejects are logged and skipped, so they never
                            // become lookup values.
                            ZoneId.of(zoneId);
                        } catch (Exception e) {
                            NwServerLogger.info(() -> String.format(
                                "Skipping %s because java.time.ZoneId does not recognize it. (Error: %s)",
                                zoneId, e.getMessage()
                            ));
                            continue;
                        }

                        // getDisplayName with no arguments gives the long name in the default
                        // locale.
                        String zoneLongName = zone.getDisplayName();

                        // Offsets arrive in milliseconds and become hours, so -18000000 ms gives
                        // -5.0 and 19800000 ms gives 5.5.
                        double zoneRawOffset = zone.getRawOffset() / 1000.0 / 60.0 / 60.0;
                        // The DST offset is the raw offset plus the savings amount, so -5.0 with
                        // one hour of savings gives -4.0.
                        double zoneDSTOffset = zoneRawOffset + (zone.getDSTSavings() / 1000.0 / 60.0 / 60.0);

                        var description = new StringBuilder();
                            description.append("(UTC");
                            // A plus sign is added only for non-negative values, because negative
                            // values print their own minus sign; zero renders as +0.
                            if (zoneRawOffset >= 0) {
                                description.append("+");
                            }
                            // Whole hours print without a decimal part, giving -5 instead of -5.0,
                            // while fractional offsets such as 5.5 print as doubles.
                            if (zoneRawOffset == (long) zoneRawOffset) {
                                description.append((long) zoneRawOffset);
                            } else {
                                description.append(zoneRawOffset);
                            }
                            description.append(", DST UTC");
                            if (zoneDSTOffset >= 0) {
                                description.append("+");
                            }
                            if (zoneDSTOffset == (long) zoneDSTOffset) {
                                description.append((long) zoneDSTOffset);
                            } else {
                                description.append(zoneDSTOffset);
                            }
                            // For a raw offset of -5 h and one hour of savings the text reads
                            // (UTC-5, DST UTC-4) followed by the display name and the zone ID in
                            // parentheses.
                            description.append(")");
                            description.append(" ");
                            description.append(zoneLongName);
                            description.append(" (");
                            description.append(zoneId);
                            description.append(")");
                        
                        NwServerLogger.info(() -> String.format(
                            "Generated new time zone lookup key ~> %s", description.toString()
                        ));

                        // The same document is inserted as a key row and then added to the
                        // subtable list, so both copies hold identical values.
                        Document newLookupKey = new Document()
                            .append("nwHeaderId", lookupNwId)
                            .append("LookupName", lookupName)
                            .append("LookupValue", zoneId)
                            .append("LookupDescription", description.toString());

                        new NwDbInsertStatementHighLevelBuilder(nwCtx, "LookupKeys", newLookupKey)
                            .build()
                            .execute(conn);

                        newLookupKeysSubtable.add(newLookupKey);
                        insertedCount.increment();
                    }

                    // The lookup's LookupKeys field is replaced by the full list of new keys,
                    // which drops the subtable entries for the deleted rows.
                    new NwDbUpdateStatementHighLevelBuilder(nwCtx, "Lookups",
                            new Document().append("LookupKeys", newLookupKeysSubtable))
                        .setFilterCriteria(new Document().append("nwId", lookupNwId))
                        .build()
                        .execute(conn);

                    NwServerLogger.info(() -> String.format(
                        "Inserted %d lookup keys for the \"%s\" lookup.",
                        insertedCount.intValue(), lookupName
                    ));

                    // The commit runs only after every delete, insert and update has succeeded,
                    // because an exception before this line skips it.
                    conn.commit();
                }

                // Success returns status 200 with no data body.
                return net.sysaza.server.ProcessUtilities.returnData(
                    Response.Status.OK.getStatusCode(),
                    null,
                    null,
                    null
                );

            } catch (NwException e) {
                // The error is logged before the generic 500 response is built with the caller's
                // locale.
                NwException.logError(e);
                return net.sysaza.server.ProcessUtilities.genericExcept(
                    nwCtx.getLocale(),
                    e,
                    Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()
                );
            }
        });
    }

    private static void verifyInternalCallsAllowed() throws NwException {
        // Boolean.parseBoolean yields true only for the text true in any letter case, so an absent
        // or other value disables these internal calls.
        boolean allowed = Boolean.parseBoolean(ConfigProperties.getArgValue(ConfigProperties.NwArgs.ALLOW_SERVICE_CALLS));
        if (!allowed) { throw new NwEndpointException(NwEndpointException.ErrorCode.CANNOT_HANDLE_REQUEST); }
    }
}
