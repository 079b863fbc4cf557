/*
 * Shared helpers for endpoints that change records. processMutationRequest runs a handler inside
 * the common REST wrapper, locking the request's container around it and turning failures into 404
 * responses. Inside a handler, performNateChecks or performContainerPerRecordNateChecks validate
 * the container flags, insertRecord or updateRecord turn the request document (appData, version,
 * children) into NateRecords and execute the operation, and refetchRecord plus the error helpers
 * prepare what is returned. InsertActionListener picks up the nwId assigned to a newly inserted
 * record of a given table.
 */
package net.sysaza.server.endpoints;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.DataChangeListener;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.NateContainer;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.ProcessUtilities;
import net.sysaza.server.request.Request;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class MutationEndpointBase extends NwRestEndpointBase {

	/**
	 * The container is locked only when the context's nateId is non-empty and is not LIVE_NATE_ID.
	 * The finally block unlocks it after the handler returns or throws, unless the handler has set
	 * the "_containerUnlocked" property to true, so a handler that releases the lock itself must
	 * set that flag. If getAndLockContainer throws, container is still null and nothing is
	 * unlocked. An NwException becomes a 404 carrying the context's return-data JSON, and any
	 * other exception becomes a generic 404 error response.
	 */
	Response processMutationRequest(final String targetTable, final ContainerRequestContext reqCtx,
			final Request req, final String prefix, final Function<NwContext, Response> handlerBody) {

		return processRestRequest(targetTable, reqCtx, req, prefix, (final NwContext nwCtx) -> {
			NateContainer container = null;
			try {
				final String nateId = nwCtx.getNateId();
				if (!StringUtils.isEmpty(nateId) && !nateId.equals(NateRecordType.LIVE_NATE_ID)) {
					container = NateService.getService().getAndLockContainer(nwCtx);
				}
				try {
					return handlerBody.apply(nwCtx);
				}
				finally {
					final boolean unlocked = nwCtx.getProperty(Boolean.class, "_containerUnlocked", false);
					if (container != null && !unlocked) container.dbUnlock(nwCtx);
				}
			}
			catch (final NwException ex) {
				NwServerLogger.trace(() -> "Mutation request - error 404");
				return ProcessUtilities.returnData(404, nwCtx.buildReturnData(null, ex).toJson(), null, null);
			}
			catch (final Exception ex) {
				NwServerLogger.trace(() -> "Mutation request - error 404");
				return ProcessUtilities.genericExcept(nwCtx.getLocale(), ex, 404);
			}
		});
	}

	/**
	 * The request must hold an "appData" sub-document, which becomes the record's data; optional
	 * "children" are attached before execution. The template operation is chosen only when
	 * isTemplate is true and the context has no container. For example, isTemplate=true inside a
	 * container still runs a plain insert.
	 */
	protected static NateRecord insertRecord(final NwContext nwCtx, final String table, final Document record,
			final boolean isTemplate) throws NwException {

		if (record == null) throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_RECORD_SUPPLIED_TO_INSERT);
		final Document dataDoc = record.get("appData", Document.class);
		if (dataDoc == null)
			throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "appData");
		final NateRecord inputNateRec = new NateRecord.Builder().table(table).dataDocument(dataDoc).build();
		addChildren(nwCtx, inputNateRec, record);
		final NateService service = NateService.getService();
		return (!nwCtx.hasNateContainer() && isTemplate) ? service.createInsertOperationTemplate(nwCtx, inputNateRec)
				.execute() : service.createInsertOperation(nwCtx, inputNateRec).execute();
	}

	/**
	 * Unlike insert, this needs "appData.nwId" and a top-level "version" key. A missing version
	 * throws, but an empty one is only logged and is still decoded and used as the base version.
	 * Translatable text in appData is decoded before the record is built, and template selection
	 * follows the same rule as insertRecord.
	 */
	static NateRecord updateRecord(final NwContext nwCtx, final String table, final Document record,
			final boolean isTemplate) throws NwException {

		if (record == null) throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_RECORD_SUPPLIED_TO_UPDATE);
		final Document dataDoc = record.get("appData", Document.class);
		if (dataDoc == null)
			throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "appData");
		ResponseUtilities.obscureVersionForTranslatableText(nwCtx, table, dataDoc,
				ResponseUtilities.ObscuringType.DECODE);
		final String nwId = dataDoc.getString("nwId");
		if (StringUtils.isEmpty(nwId)) throw new NwEndpointException(
				NwEndpointException.ErrorCode.NESTED_EMPTY_SUPPLIED_TO_DATA_REQUEST, "appData", "nwId");
		final String rawVersion = record.getString("version");
		if (rawVersion == null)
			throw new NwEndpointException(NwEndpointException.ErrorCode.EMPTY_SUPPLIED_TO_DATA_REQUEST, "version");
		// If the provided version information is an empty string, log an error but continue
		// (we already know it's not null)
		if (StringUtils.isEmpty(rawVersion))
			NwServerLogger.error(() -> String.format("version is an empty string, application=%s", nwCtx.getApplication()));

		final String version = NwUtilities.decodeVersion(rawVersion);

		final NateRecord inputNateRec =
				new NateRecord.Builder().table(table).nwId(nwId).dataDocument(dataDoc).baseVersion(version).build();
		addChildren(nwCtx, inputNateRec, record);
		final NateService service = NateService.getService();
		return (!nwCtx.hasNateContainer() && isTemplate) ? service.createUpdateOperationTemplate(nwCtx, inputNateRec)
				.execute() : service.createUpdateOperation(nwCtx, inputNateRec).execute();
	}

	/**
	 * "children" is a list of collections, each naming its table in "nwTable" and holding
	 * "records". A missing or empty list adds nothing, and a collection without records is
	 * skipped. A missing nwTable or child appData throws. A child's nwId is not checked and may be
	 * null. Version and disposition are optional per child, and an unrecognised disposition name
	 * makes NateDisposition.valueOf throw IllegalArgumentException.
	 */
	private static void addChildren(final NwContext nwCtx, final NateRecord parent, final Document parentRecord)
			throws NwException {
		final List<Document> childCollections = parentRecord.getList("children", Document.class);
		if (childCollections == null || childCollections.isEmpty()) return;
		for (final Document childCollection : childCollections) {
			final String childTable = childCollection.getString("nwTable");
			if (childTable == null) throw new NwEndpointException(
					NwEndpointException.ErrorCode.NESTED_EMPTY_SUPPLIED_TO_DATA_REQUEST, "children", "nwTable");
			final List<Document> childRecords = childCollection.getList("records", Document.class);
			if (childRecords == null || childRecords.isEmpty()) continue;
			for (final Document childRecord : childRecords) {
				final Document childDataDoc = childRecord.get("appData", Document.class);
				if (childDataDoc == null) throw new NwEndpointException(
						NwEndpointException.ErrorCode.NESTED_EMPTY_SUPPLIED_TO_DATA_REQUEST, "children", "appData");
				ResponseUtilities.obscureVersionForTranslatableText(nwCtx, childTable, childDataDoc,
						ResponseUtilities.ObscuringType.DECODE);
				final NateRecord.Builder childBuilder = new NateRecord.Builder().table(childTable).dataDocument(childDataDoc);
				childBuilder.nwId(childDataDoc.getString("nwId"));
				final String childDisposition = childRecord.getString("nateDisposition");
				if (!StringUtils.isEmpty(childDisposition))
					childBuilder.disposition(NateDisposition.valueOf(childDisposition));
				final String rawVersion = childRecord.getString("version");
				if (!StringUtils.isEmpty(rawVersion)) {
					final String version = NwUtilities.decodeVersion(rawVersion);
					childBuilder.baseVersion(version);
				}
				final NateRecord childNate = childBuilder.build();
				parent.addChild(childTable, childNate);
			}
		}
	}

	/**
	 * Asking to create a container while the context already has one is rejected. With no
	 * createContainer key the flag defaults to false and the check passes.
	 */
	static void performNateChecks(final NwContext nwCtx, final Document requestDoc) throws NwEndpointException {

		final boolean createContainer = requestDoc.getBoolean("createContainer", false);
		final boolean hasNateId = nwCtx.hasNateContainer();
		if (createContainer && hasNateId)
			throw new NwEndpointException(NwEndpointException.ErrorCode.PROVIDED_NATE_ID_FAILURE, "createContainer",
					Boolean.toString(true));
	}

	/**
	 * containerPerRecord=true requires no existing container, createContainer=true,
	 * commitContainer=true and no debug mode. The checks run in that order, so only the first
	 * failure is reported. For example, containerPerRecord=true, createContainer=true,
	 * commitContainer=false fails with CONTAINER_PER_RECORD_FAILURE naming commitContainer.
	 */
	static void performContainerPerRecordNateChecks(final NwContext nwCtx, final Document requestDoc)
			throws NwEndpointException {

		final boolean createContainer = requestDoc.getBoolean("createContainer", false);
		final boolean commitContainer = requestDoc.getBoolean("commitContainer", false);
		final boolean containerPerRec = requestDoc.getBoolean("containerPerRecord", false);
		final boolean hasNateId = nwCtx.hasNateContainer();
		boolean debugRequested = requestDoc.getBoolean("nwDebugMode", false);
		final List<Document> logicBlocks = requestDoc.getList("logicBlocks", Document.class);
		// When nwDebugMode is absent or false, only the last logic block's "debug" flag is
		// consulted. Earlier blocks are ignored.
		if (!debugRequested && (logicBlocks != null) && !logicBlocks.isEmpty()) {
			debugRequested = logicBlocks.get(logicBlocks.size() - 1).getBoolean("debug", false);
		}
		if (containerPerRec && hasNateId)
			throw new NwEndpointException(NwEndpointException.ErrorCode.PROVIDED_NATE_ID_FAILURE, "containerPerRecord",
					Boolean.toString(true));
		if (containerPerRec && !createContainer) {
			throw new NwEndpointException(NwEndpointException.ErrorCode.CONTAINER_PER_RECORD_FAILURE, "createContainer",
					Boolean.toString(false));

		}
		if (containerPerRec && !commitContainer) {
			throw new NwEndpointException(NwEndpointException.ErrorCode.CONTAINER_PER_RECORD_FAILURE, "commitContainer",
					Boolean.toString(false));
		}
		if (containerPerRec && debugRequested)
			throw new NwEndpointException(NwEndpointException.ErrorCode.CONTAINER_PER_RECORD_FAILURE, "nwDebugMode",
					Boolean.toString(true));
	}

	static @Nullable NateRecord fetchOne(final NwContext nwCtx, final String table, final String nwId)
			throws NwException {

		return fetchOne(nwCtx, table, nwId, null);
	}

	/**
	 * Runs an identity fetch and returns its first record, or null when nothing matches.
	 * try-with-resources closes the ResultSet on both paths. The three-argument overload passes a
	 * null app.
	 */
	static @Nullable NateRecord fetchOne(final NwContext nwCtx, final String table, final String nwId, String app)
			throws NwException {

		final FetchOperation fetchOp = NateService.getService().createIdentityFetchOperation(nwCtx, table, nwId, null, app);
		try (ResultSet results = fetchOp.execute(false)) {
			return results.hasNext() ? results.next() : null;
		}
	}

	/**
	 * If the parent can no longer be fetched, the original record is returned unchanged, keeping
	 * its children and errors. Otherwise each child is re-fetched from its table and attached to
	 * the fresh parent. Children marked DELETED are carried over as they are instead of being
	 * fetched. A non-deleted child that cannot be found throws ID_NOT_FOUND. Error messages on the
	 * original are copied onto the result.
	 */
	static @NonNull NateRecord refetchRecord(final NwContext nwCtx, final NateRecord orgRecord) throws NwException {

		if (orgRecord == null) throw new NwEndpointException(NwEndpointException.ErrorCode.ORIGINAL_RECORD_NOT_FOUND);
		final NateRecord newRecord = fetchOne(nwCtx, orgRecord.getTable(), orgRecord.getNwId());
		if (newRecord == null) return orgRecord;
		final Map<String, List<NateRecord>> children = orgRecord.getChildren();
		for (final Map.Entry<String, List<NateRecord>> entry : children.entrySet()) {
			final String childTable = entry.getKey();
			for (final NateRecord orgChild : entry.getValue()) {
				final NateDisposition childDisposition = orgChild.getDisposition();
				final NateRecord newChild =
						(childDisposition == NateDisposition.DELETED) ? orgChild : fetchOne(nwCtx, childTable,
								orgChild.getNwId());
				if (newChild == null) throw new NwEndpointException(NwEndpointException.ErrorCode.ID_NOT_FOUND, childTable);
				newRecord.addChild(childTable, newChild);
			}
		}
		if (orgRecord.getErrorMessages() != null) newRecord.addAllErrors(orgRecord.getErrorMessages());
		return newRecord;
	}

	/**
	 * True only if at least one deduplicated context message reports isError. Entries for which
	 * isError is false do not count.
	 */
	static boolean contextHasErrors(final NwContext nwCtx) {
		return nwCtx.getDedupErrorDoc().stream().anyMatch(FormattedErrorMessage::isError);
	}

	/**
	 * Records whose error list is null are skipped. Otherwise all messages across all records are
	 * searched for one that reports isError.
	 */
	static boolean recordsHaveErrors(final List<NateRecord> processedRecords) {
		return processedRecords.stream().map(NateRecord::getErrorMessages).filter(Objects::nonNull)
				.flatMap(Collection::stream).anyMatch(FormattedErrorMessage::isError);
	}

	/**
	 * The deduplicated errors are read before the context's error document is cleared. Reversing
	 * these steps would attach nothing, and skipping the clear would leave the same messages to be
	 * attached again to the next record passed in.
	 */
	static void addAndClearErrorMessages(@NonNull final NwContext nwCtx, @NonNull final NateRecord nateRec) {
		nateRec.addAllErrors(nwCtx.getDedupErrorDoc());
		nwCtx.getErrorDoc().clear();
	}

	/**
	 * Registered as a DataChangeListener. After the operation, wasNotified shows whether a
	 * matching insert occurred, and newNwId holds its nwId.
	 */
	protected static class InsertActionListener implements DataChangeListener {
		private final String targetTable;
		boolean wasNotified = false;
		private final String oldNwId;
		String newNwId;

		InsertActionListener(final NwContext ctx, final String table, final String oldNwId) throws NwException {
			this.oldNwId = oldNwId;
			final BdmProcessor tableBdm = BdmProcessor.createBdmProcessor(ctx, table);
			// For a header/detail BDM, inserts are matched against the header schema rather than
			// the table name passed in.
			targetTable = tableBdm.getHeaderDetail() ? tableBdm.getHeaderSchema() : table;
		}

		@Override
		public void notify(final NwContext ctx, final DataChangeType type, final NateRecord record) {
			// Ignores anything other than an INSERT on the target table, and any insert whose nwId
			// equals oldNwId. Each later matching insert overwrites newNwId, so the last one wins.
			if (type != DataChangeType.INSERT || !record.getTable().equals(targetTable)
					|| record.getNwId().equals(oldNwId)) return;
			wasNotified = true;
			newNwId = record.getNwId();
		}
	}
}
