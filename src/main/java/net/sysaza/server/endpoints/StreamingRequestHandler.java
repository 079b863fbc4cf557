/*
 * Base class for handlers that write a JSON response piece by piece to an OutputStream instead of
 * building it in memory. Subclasses implement execute and assemble the response from these
 * helpers: startResponse and endResponse wrap the object, streamDataElement runs a Nate fetch and
 * streams each record with optional child fetches, and other helpers add nwNateId,
 * UserInterfaceHints, pageData and ErrorMessages. The helpers follow a comma rule: most write a
 * leading comma, but streamDataElement and streamErrorsElement without its flag do not, so one of
 * those must come first. Several helpers add caught exceptions to the context's error list instead
 * of throwing, so those errors reach the client only if that list is later passed to
 * streamErrorsElement.
 */
package net.sysaza.server.endpoints;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class StreamingRequestHandler {
	/**
	 * Single-character JSON punctuation, encoded to bytes once and reused by every writer.
	 */
	protected static final byte[] doubleQuote = "\"".getBytes();
	protected static final byte[] openBrace = "{".getBytes();
	protected static final byte[] closeBrace = "}".getBytes();
	protected static final byte[] comma = ",".getBytes();
	protected static final byte[] colon = ":".getBytes();
	protected static final byte[] openBracket = "[".getBytes();
	protected static final byte[] closeBracket = "]".getBytes();

	/**
	 * Declares no checked exceptions, so an implementation must handle I/O failures itself, as the
	 * stream helpers below do through the context's error list.
	 */
	abstract void execute(@NonNull final NwContext ctx, @NonNull final OutputStream outStream);

	protected void startResponse(@NonNull final OutputStream outStream) throws IOException {
		outStream.write(openBrace);
	}

	protected void endResponse(@NonNull final OutputStream outStream) throws IOException {
		outStream.write(closeBrace);
	}

	/**
	 * Writes ,"AggregateData":[ which must follow an earlier member because of its leading comma.
	 * endAggregateResponse closes the array.
	 */
	protected void startAggregateResponse(@NonNull final OutputStream outStream) throws IOException {
		outStream.write(comma);
		outStream.write(doubleQuote);
		outStream.write("AggregateData".getBytes());
		outStream.write(doubleQuote);
		outStream.write(colon);
		outStream.write(openBracket);
	}

	protected void endAggregateResponse(@NonNull final OutputStream outStream) throws IOException {
		outStream.write(closeBracket);
	}

	/**
	 * Writes ,"nwNateId":"<id>" only when the context has a Nate container. An IOException is
	 * added to the error list and not rethrown.
	 */
	protected void streamNateIdElement(@NonNull final NwContext ctx, @NonNull final OutputStream outStream) {
		if (ctx.hasNateContainer()) {
			try {
				outStream.write(comma);
				outStream.write(doubleQuote);
				outStream.write("nwNateId".getBytes());
				outStream.write(doubleQuote);
				outStream.write(colon);
				outStream.write(doubleQuote);
				outStream.write(ctx.getNateId().getBytes());
				outStream.write(doubleQuote);
			} catch (final IOException ex) {
				ctx.getErrorDoc()
					.addAll(NwException.checkException(ex).getMessageList(ctx.getLocale()));
			}
		}
	}

	/**
	 * Writes nothing when the context holds no UI hints.
	 */
	protected void streamUIHintsElement(@NonNull final NwContext ctx, @NonNull final OutputStream outStream) {
		try {
			streamUIHintList(outStream, ctx.getUiHintsDoc());
		} catch (final IOException ex) {
			ctx.getErrorDoc().addAll(NwException.checkException(ex).getMessageList(ctx.getLocale()));
		}
	}

	/**
	 * includeLeadingComma lets the caller place this element either first or after other members
	 * in the object.
	 */
	protected void streamErrorsElement(@NonNull final NwContext ctx,
			@NonNull final List<FormattedErrorMessage> errorDocs,
			@NonNull final OutputStream outStream,
			final boolean includeLeadingComma) {
		try {
			if (includeLeadingComma) {
				outStream.write(comma);
			}
			outStream.write(doubleQuote);
			outStream.write("ErrorMessages".getBytes());
			outStream.write(doubleQuote);
			outStream.write(colon);
			outStream.write(openBracket);
			try {
				// distinct relies on FormattedErrorMessage equality, so two equal messages appear
				// only once in the array.
				final List<Document> errorList = errorDocs.stream()
					.distinct()
					.map(FormattedErrorMessage::toEndpointContractDocument)
					.collect(Collectors.toUnmodifiableList());
				var first = true;
				for (final var error : errorList) {
					if (!first) {
						outStream.write(comma);
					} else {
						first = false;
					}
					outStream.write(error.toJson().getBytes());
				}
			} finally {
				// Closing the array in finally keeps the brackets balanced even if serializing an
				// entry fails.
				outStream.write(closeBracket);
			}
		} catch (final IOException ex) {
			ctx.getErrorDoc()
				.addAll(NwException.checkException(ex).getMessageList(ctx.getLocale()));
		}
	}

	/**
	 * Writes "Data": with no leading comma. Because streamDataBlock always emits both braces, the
	 * value stays an object even when the fetch fails. IOException and NoSuchElementException are
	 * wrapped as REQUEST_FAILED, while NwException messages are added to the error list as they
	 * are.
	 */
	protected void streamDataElement(@NonNull final NwContext ctx,
			@NonNull final OutputStream outStream,
			@NonNull final FetchSpecification fetchSpec,
			@Nullable final Map<String, Document> childSelectors,
			final boolean includeDeleted) {
		try {
			outStream.write(doubleQuote);
			outStream.write("Data".getBytes());
			outStream.write(doubleQuote);
			outStream.write(colon);
			streamDataBlock(ctx, outStream, fetchSpec, childSelectors, includeDeleted);
		} catch (IOException | NoSuchElementException ex) {
			final var nwEx = new NwEndpointException(ex,
					true,
					NwEndpointException.ErrorCode.REQUEST_FAILED);
			ctx.getErrorDoc().addAll(nwEx.getMessageList(ctx.getLocale()));
		} catch (final NwException ex) {
			ctx.getErrorDoc().addAll(ex.getMessageList(ctx.getLocale()));
		}
	}

	/**
	 * Writes "nwTable":"<table>","records": and leaves the array itself to the caller.
	 */
	protected void writeTableAndBeginRecordsStream(
			@NonNull final OutputStream outStream,
			@NonNull final FetchSpecification fetchSpec) throws IOException {
		outStream.write(doubleQuote);
		outStream.write("nwTable".getBytes());
		outStream.write(doubleQuote);
		outStream.write(colon);
		outStream.write(doubleQuote);
		outStream.write(fetchSpec.getTable().getBytes());
		outStream.write(doubleQuote);
		outStream.write(comma);
		outStream.write(doubleQuote);
		outStream.write("records".getBytes());
		outStream.write(doubleQuote);
		outStream.write(colon);
	}

	/**
	 * The offset defaults to 0. For offset 20, 10 streamed records, 57 possible and more records
	 * true, this writes
	 * ,"pageData":{"offset":20,"limit":10,"total":57,"pageDataExtras":{"moreRecords":true}}.
	 */
	protected void writePagingInfo(@NonNull final OutputStream outStream,
			@NonNull final Document paging,
			final long recordCount,
			final long recordCountPossible,
			final boolean moreRecords) throws IOException {
		var offset = 0;
		if (paging.containsKey("offset")) {
			offset = paging.getInteger("offset", offset);
		}
		outStream.write(comma);
		outStream.write(doubleQuote);
		outStream.write("pageData".getBytes());
		outStream.write(doubleQuote);
		outStream.write(colon);
		streamPageInfo(outStream, offset, recordCount, recordCountPossible, moreRecords);
	}

	/**
	 * Produces {"nwTable":"T","records":[...]} followed by an optional pageData member. The two
	 * flags let the outer finally supply any brace the inner code did not write; for example, if
	 * creating or executing the fetch throws, the output is {}.
	 */
	protected void streamDataBlock(@NonNull final NwContext ctx,
			@NonNull final OutputStream outStream,
			@NonNull final FetchSpecification fetchSpec,
			@Nullable final Map<String, Document> childSelectors,
			final boolean includeDeleted) throws IOException, NwException {
		var openBraceWritten = false;
		var closeBraceWritten = false;
		try {
			final var fetch = NateService.getService().createFetchOperation(ctx, fetchSpec);
			// try-with-resources closes the result set before the outer finally runs.
			try (final var resultSet = fetch.execute(includeDeleted)) {
				outStream.write(openBrace);
				openBraceWritten = true;
				try {
					writeTableAndBeginRecordsStream(outStream, fetchSpec);

					outStream.write(openBracket);
					// Counts only records actually written, and this count becomes the "limit"
					// value in pageData.
					var recordCount = 0L;
					try {
						var first = true;
						while (resultSet.hasNext()) {
							final var record = resultSet.next();
							if (!first) {
								outStream.write(comma);
							} else {
								first = false;
							}
							// The record's data document is encoded before it is serialized, so
							// appData carries the obscured form.
							ResponseUtilities.obscureVersionForTranslatableText(ctx,
									record.getTable(),
									record.getDataDocument(),
									ResponseUtilities.ObscuringType.ENCODE);
							streamRecord(ctx, outStream, record, childSelectors);
							recordCount++;
						}
					} finally {
						outStream.write(closeBracket);
					}

					final Document paging = fetchSpec.getPaging();
					// pageData is added only when the fetch specification has a paging document.
					if (paging != null) {
						final var recordCountPossible = resultSet.getTotalRecordCount();
						final var moreRecords = resultSet.getExceededMaxRecordCount();
						writePagingInfo(outStream,
								paging,
								recordCount,
								recordCountPossible,
								moreRecords);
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
	 * Writes {"appData":{...},"version":"...","nateDisposition":"..."} and optionally adds hints
	 * and children. The comma after appData and the trailing comma in streamVersion join the first
	 * three members. The hints and children helpers add their own leading commas, so reordering
	 * members means moving commas too.
	 */
	protected void streamRecord(@NonNull final NwContext ctx,
			@NonNull final OutputStream outStream,
			@NonNull final NateRecord record,
			@Nullable final Map<String, Document> childSelectors) throws IOException {
		outStream.write(openBrace);
		try {
			outStream.write(doubleQuote);
			outStream.write("appData".getBytes());
			outStream.write(doubleQuote);
			outStream.write(colon);
			outStream.write(record.getDataDocument().toJson().getBytes());

			outStream.write(comma);
			streamVersion(outStream, record);

			streamNateDisposition(outStream, record);

			streamUIHintList(outStream, record.getUIHints());

			streamChildElement(ctx, outStream, record.getNwId(), childSelectors);
		} finally {
			outStream.write(closeBrace);
		}
	}

	private static void streamNateDisposition(@NonNull final OutputStream outStream, @NonNull final NateRecord record) throws IOException {
		outStream.write(doubleQuote);
		outStream.write("nateDisposition".getBytes());
		outStream.write(doubleQuote);
		outStream.write(colon);
		outStream.write(doubleQuote);
		outStream.write(record.getDisposition().toString().getBytes());
		outStream.write(doubleQuote);
	}

	/**
	 * Ends with a comma because streamNateDisposition always follows and writes none of its own.
	 */
	private static void streamVersion(@NonNull final OutputStream outStream, @NonNull final NateRecord record) throws IOException {
		outStream.write(doubleQuote);
		outStream.write("version".getBytes());
		outStream.write(doubleQuote);
		outStream.write(colon);
		outStream.write(doubleQuote);
		outStream.write(NwUtilities.encodeVersion(record.getBaseVersion()).getBytes());
		outStream.write(doubleQuote);

		outStream.write(comma);
	}

	/**
	 * For each selector, streams one data block filtered to children of this record's nwId, in the
	 * map's iteration order. It passes null selectors, so nesting stops after one level.
	 * nwIncludeDeleted defaults to false.
	 */
	private void streamChildElement(@NonNull final NwContext ctx,
			@NonNull final OutputStream outStream,
			@NonNull final String recordNwid,
			@Nullable final Map<String, Document> childSelectors) throws IOException {
		if (null == childSelectors || childSelectors.isEmpty()) {
			return;
		}
		outStream.write(comma);
		outStream.write(doubleQuote);
		outStream.write("children".getBytes());
		outStream.write(doubleQuote);
		outStream.write(colon);
		outStream.write(openBracket);
		try {
			var first = true;
			for (final Document childSelector : childSelectors.values()) {
				// Every child block except the first is preceded by a comma.
				if (!first) {
					outStream.write(comma);
				}
				first = false;
				final FetchSpecification childFetchSpec =
						EndpointUtils.buildFetchSpecFromSelector(ctx, childSelector, false);
				final FetchSpecification parentChildSpec =
						new DataFetchEndpointsBase.ParentFetchSpecification(recordNwid, childFetchSpec);
				final boolean includeDeletedChildren =
						childSelector.getBoolean("nwIncludeDeleted",
								false);
				streamDataBlock(ctx,
						outStream,
						parentChildSpec,
						null,
						includeDeletedChildren);
			}
		} catch (final NwException ex) {
			// An NwException stops the remaining children. Its messages go to the error list, and
			// the finally still closes the array.
			ctx.getErrorDoc().addAll(ex.getMessageList(ctx.getLocale()));
		} finally {
			outStream.write(closeBracket);
		}
	}

	/**
	 * Each member after the first carries its own comma in the literal. Both closing braces are
	 * written even if a write fails partway.
	 */
	protected void streamPageInfo(@NonNull final OutputStream outStream,
			final long offset,
			final long limit,
			final long total,
			final boolean moreRecords) throws IOException {
		outStream.write(openBrace);
		try {
			outStream.write("\"offset\":".getBytes());
			outStream.write(Long.toString(offset).getBytes());
			outStream.write(",\"limit\":".getBytes());
			outStream.write(Long.toString(limit).getBytes());
			outStream.write(",\"total\":".getBytes());
			outStream.write(Long.toString(total).getBytes());
			outStream.write(",\"pageDataExtras\":".getBytes());
			outStream.write(openBrace);
			outStream.write("\"moreRecords\":".getBytes());
			outStream.write(Boolean.toString(moreRecords).getBytes());
			outStream.write(closeBrace);
		} finally {
			outStream.write(closeBrace);
		}
	}

	/**
	 * Writes nothing for an empty list; otherwise writes ,"UserInterfaceHints":[...] using the
	 * document form of each hint.
	 */
	protected void streamUIHintList(@NonNull final OutputStream outStream,
			@NonNull final List<InterfaceHints> hints) throws IOException {
		if (!hints.isEmpty()) {
			outStream.write(comma);
			outStream.write(doubleQuote);
			outStream.write("UserInterfaceHints".getBytes());
			outStream.write(doubleQuote);
			outStream.write(colon);
			outStream.write(openBracket);
			var firstHint = true;
			for (final var hint : InterfaceHints.getDocumentList(hints)) {
				if (!firstHint) {
					outStream.write(comma);
				} else {
					firstHint = false;
				}
				outStream.write(hint.toJson().getBytes());
			}
			outStream.write(closeBracket);
		}
	}
}
