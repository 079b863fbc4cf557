/*
 * Streams one table's audit records as JSON into an output stream. The output is a "Data" key
 * followed by a block holding the table, a "records" array and optional paging info.
 * streamDataElement writes the key and hands off to streamDataBlockAudit, which checks audit
 * access, renames any DiffHighlightsAll filter key to nwDiff, runs an audit query and writes each
 * row through streamRecordAudit. IOException, NoSuchElementException and NwException failures
 * become messages on the context's error document rather than being thrown. Nested finally blocks
 * write any missing closing bracket and braces, so the JSON stays balanced when a step fails part
 * way.
 */
package net.sysaza.server.endpoints;

import java.io.IOException;
import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.sysaza.audit.AuditDiffUtils;
import net.sysaza.audit.NwSysAuditException;
import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.TranslatedFormattedErrorMessage;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AuditFetchStreamingHandler extends StreamingDataFetchEndpoints.FetchStreamingHandler {

    protected AuditFetchStreamingHandler(@NonNull final FetchSpecification fetchSpec,
                                         @Nullable final Map<String, Document> childSelectors,
                                         final boolean includeDeleted)
    {
        // The third superclass argument is always an empty list here, so only the spec, child
        // selectors and includeDeleted flag differ between instances.
        super(fetchSpec, childSelectors, Collections.emptyList(), includeDeleted);
    }

    /**
     * Writes "Data": followed by the audit block, with no whitespace. Checked failures and
     * NoSuchElementException are reported only through ctx.getErrorDoc(), localized with the
     * request locale.
     */
    @Override
    protected void streamDataElement(@NonNull final NwContext ctx,
                                     @NonNull final OutputStream outStream,
                                     @NonNull final FetchSpecification fetchSpec,
                                     @Nullable final Map<String, Document> childSelectors,
                                     final boolean includeDeleted)
    {
        final Locale locale = ctx.getLocale();

        try {
            // The key is assembled from the inherited quote and colon byte tokens, giving the raw
            // text "Data": ahead of the block.
            outStream.write(doubleQuote);
            outStream.write("Data".getBytes());
            outStream.write(doubleQuote);
            outStream.write(colon);
            streamDataBlockAudit(ctx, outStream, fetchSpec);
        } catch (final IOException | NoSuchElementException e) {
            // A NoSuchElementException, such as one from resultSet.next(), is wrapped as
            // REQUEST_FAILED so it yields localized messages in the same way as the NwException
            // branch.
            NwSysAuditException nwEx = new NwSysAuditException(e, true, NwSysAuditException.ErrorCode.REQUEST_FAILED);
            ctx.getErrorDoc().addAll(nwEx.getMessageList(locale));
        } catch (final NwException e) {
            ctx.getErrorDoc().addAll(e.getMessageList(locale));
        }
    }

    /**
     * Returns the spec's filter unchanged unless its JSON text contains the key DiffHighlightsAll.
     * In that case it may add a warning, then returns a reparsed copy with every such key renamed
     * to nwDiff; for example {"DiffHighlightsAll": "x"} becomes {"nwDiff": "x"}. It returns null
     * when the spec has no filter.
     */
    private static Document getCorrectedFilterCriteria(final NwContext ctx, final FetchSpecification fetchSpec) throws NwException {
        Document filterCriteria = fetchSpec.getFilterCriteria();

        // The test is a substring match on the serialized JSON, so the key is found at any nesting
        // depth, including inside $and or $or arrays.
        if (filterCriteria != null && !filterCriteria.isEmpty() && filterCriteria.toJson().contains("\"DiffHighlightsAll\":")) {
            // A null or empty date adds no warning. Otherwise the date is parsed in the server's
            // default zone and formatted in the long localized style for the request locale.
            String genDate = AuditDiffUtils.getEarliestNotGeneratedDate(ctx, fetchSpec.getTable());
            if (!StringUtils.isEmpty(genDate)) {
                final String formattedDate = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG).withLocale(ctx.getLocale())
                        .format(NwDateUtils.stringToZonedDateTime(genDate, ZonedDateTime.now().getZone()));
                TranslatedFormattedErrorMessage message = new TranslatedFormattedErrorMessage(ErrorType.WARNING.toString(),
                        NwSysAuditException.ErrorCode.AUDIT_DIFF_SOME_NOT_GENERATED_WARNING,
                        NwSysAuditException.ErrorCode.AUDIT_DIFF_SOME_NOT_GENERATED_WARNING.getErrorMessage(ctx.getLocale(), formattedDate), null);
                // The warning does not stop the fetch: the renamed filter is still returned and
                // applied.
                ctx.getErrorDoc().add(message);
            }

            // filtering by diff: change the filter criteria to point to nwDiff
            filterCriteria = Document.parse(filterCriteria.toJson().replace("\"DiffHighlightsAll\":", "\"nwDiff\":"));
        }
        // Can be null here when the spec carried no filter criteria; the caller replaces null with
        // an empty Document.
        return filterCriteria;
    }

    /**
     * Stream a data block proper, the one that contains the table and "records" fields etc. in addition to a Data block
     *
     * @param outStream       The output stream to which to stream the data block.
     * @param fetchSpec       The data fetch specification from which to build a query.
     * @throws IOException    Exception if streaming JSON fails.
     */
    protected void streamDataBlockAudit(@NonNull final NwContext ctx,
                                        @NonNull final OutputStream outStream,
                                        @NonNull final FetchSpecification fetchSpec) throws IOException, NwException
    {
        // These flags track which braces are already written, so the outer finally writes only the
        // missing ones. A failure before the query gives {}, and a failure after the object opens
        // still gets its closing brace.
        boolean openBraceWritten = false;
        boolean closeBraceWritten = false;

        // Used only for callers without full audit access; it holds the first row's nwId, and
        // every later row must carry the same value.
        String firstNwid = null;

        try {
            // If this check throws, no query runs and the finally block leaves just {} in the
            // stream.
            AuditDiffUtils.checkHasAnyAuditSecurityAccess(ctx, fetchSpec.getTable());

            Document correctedFilter = getCorrectedFilterCriteria(ctx, fetchSpec);

            // A missing filter becomes an empty Document, so the builder always receives a
            // non-null criteria object.
            if (correctedFilter == null) {
                correctedFilter = new Document();
            }

            final BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, fetchSpec.getTable());

            final NwDbQueryStatementHighLevelBuilder builder = new NwDbQueryStatementHighLevelBuilder(ctx, fetchSpec.getTable());

            String limit = "limit";
            String offset = "offset";

            // Paging is applied only when both limit and offset exist and are Integer values. A
            // missing paging document, a missing key or another type switches the builder to
            // stream mode; {"limit":10,"offset":20} gives Paging(10, 20), while {"limit":10}
            // streams.
            if (fetchSpec.getPaging() == null || fetchSpec.getPaging().get(limit) == null || fetchSpec.getPaging().get(offset) == null ||
                    !(fetchSpec.getPaging().get(limit) instanceof Integer) || !(fetchSpec.getPaging().get(offset) instanceof Integer))
            {
                builder.setStreamMode(true);
            } else {
                builder.setPaging(new Paging(fetchSpec.getPaging().getInteger(limit), fetchSpec.getPaging().getInteger(offset)));
            }

            // The result set and then the connection are closed when this block exits, whether
            // normally or by exception, after the records and paging info are written.
            try (final NwDbConnection connect = NwDbConnection.getConnection(ctx, bdm.getBdmType());
                 final NwDbQueryResultSet resultSet = builder
                         .setIsAudit(true)
                         .setFilterCriteria(correctedFilter)
                         .setSortOrder(fetchSpec.getSortOrder())
                         .setFields(fetchSpec.getFields())
                         .setDistinct(fetchSpec.getDistinct())
                         .build().execute(connect)) {

                // The opening brace is written only after the query has executed, so a connection
                // or query failure is covered by the outer finally instead.
                outStream.write(openBrace);
                openBraceWritten = true;

                try {
                    writeTableAndBeginRecordsStream(outStream, fetchSpec);

                    outStream.write(openBracket);

                    // Counts records actually written to this response, which is reported as
                    // paging info alongside the query's total record count.
                    long recordCount = 0;

                    try {
                        boolean first = true;
                        while (resultSet.hasNext()) {
                            Document record = resultSet.next();

                            // Without full audit access, the result must cover a single live
                            // record. The first row's nwId is checked for row access, and any
                            // later row with a different nwId throws, leaving the finally blocks
                            // to close the array and object.
                            if (!AuditDiffUtils.isFullAuditSecurityAccess(ctx, fetchSpec.getTable())) {
                                if (first) {
                                    // this will handle normal table access
                                    firstNwid = record.getString("nwId");
                                    AuditDiffUtils.checkHasAuditSecurityRowAccessToLiveRecord(ctx, fetchSpec.getTable(), firstNwid);
                                } else {
                                    // this will handle potential exists() accesses - normally there should be no more records after first
                                    String currentNwid = record.getString("nwId");
                                    // firstNwid is null only when the first row had no nwId
                                    // string, so later rows cannot be matched against it.
                                    if (firstNwid == null) {
                                        throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_SECURITY_PROVIDED_WITH_NO_NWID, "streamDataBlockAudit()");
                                    } else if (!firstNwid.equals(currentNwid)) {
                                        throw new NwSysAuditException(NwSysAuditException.ErrorCode.AUDIT_RECORD_SECURITY_CANNOT_FETCH_MULTIPLE_NWIDS, fetchSpec.getTable());
                                    }
                                }
                            }

                            // The comma goes before every record except the first, giving [a,b,c].
                            // The same flag drives the security branch above, so it is cleared
                            // only after that check.
                            if (!first) {
                                outStream.write(comma);
                            } else {
                                first = false;
                            }

                            streamRecordAudit(ctx, outStream, record, fetchSpec);

                            recordCount += 1;
                        }
                    } finally {
                        // Closes the array even when a record write or security check throws, so
                        // the bracket always precedes the closing brace.
                        outStream.write(closeBracket);
                    }

                    final Document paging = fetchSpec.getPaging();

                    // Paging info is written whenever the spec has a paging document, even when
                    // the builder fell back to stream mode because limit or offset was missing or
                    // not an Integer.
                    if (paging != null) {
                        long recordCountPossible = resultSet.getTotalRecordCount();
                        boolean moreRecords = resultSet.getExceededMaxRecordCount();
                        writePagingInfo(outStream, paging, recordCount, recordCountPossible, moreRecords);
                    }
                } finally {
                    outStream.write(closeBrace);
                    closeBraceWritten = true;
                }
            }
        } finally {
            if (!openBraceWritten) {
                outStream.write(openBrace);
            }

            if (!closeBraceWritten) {
                outStream.write(closeBrace);
            }
        }
    }

    /**
     * Writes {"appData": <record with diff>}. If computing the diff fails, the error is added to
     * the error document and logged with the record's nwId and AuditNwId. A fallback document
     * carrying the error text is then written in its place, so one bad record does not end the
     * stream.
     */
    protected void streamRecordAudit(@NonNull final NwContext ctx, @NonNull final OutputStream outStream,
                                     @NonNull final Document record, FetchSpecification fetchSpec) throws IOException {
        outStream.write(openBrace);

        try {
            outStream.write(doubleQuote);
            outStream.write("appData".getBytes());
            outStream.write(doubleQuote);
            outStream.write(colon);
            try {
                Document auditDoc = AuditDiffUtils.getAuditRecordWithDiff(ctx, fetchSpec.getTable(), record);
                outStream.write(auditDoc.toJson().getBytes());
            } catch (Exception ex) {
                ctx.getErrorDoc().addAll(NwException.checkException(ex).getMessageList(ctx.getLocale()));
                AuditDiffUtils.logDiffError(ctx, ex, record.getString("nwId"),
                        record.getString("AuditNwId"), fetchSpec.getTable());
                // The fallback message joins a fixed prefix with the exception's message text,
                // which may be null.
                Document auditDocWithError = AuditDiffUtils.getAuditRecordWhenDiffFails(record, "Error calculating diff: " + ex.getMessage());
                outStream.write(auditDocWithError.toJson().getBytes());
            }
        } finally {
            // Closes the record object even when writing its body throws.
            outStream.write(closeBrace);
        }
    }
}
