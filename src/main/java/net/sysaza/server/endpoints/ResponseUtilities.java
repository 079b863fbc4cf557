package net.sysaza.server.endpoints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Utilities to help build the response payload for API requests.
 */
public final class ResponseUtilities
{
	/**
	 * Operation to perform on the version of translatable text fields.
	 */
	public enum ObscuringType
	{
		/**
		 * DECODE reverses what ENCODE applied to a translatable text field's version.
		 */
		DECODE, ENCODE;
	}

	private ResponseUtilities()
	{
		// Prevent instantiation
	}

	/**
	 * Utility method to build a {@link Document} version of a data block holding the given records.
	 */
	public static Document buildDataBlock(final NwContext nwCtx, final String table, final Collection<NateRecord> records)
	{
		// Wraps the records as {nwTable, records}. NwException is rewrapped as a runtime exception
		// because a forEach lambda cannot throw checked exceptions. buildRecord and buildDataBlock
		// recurse into each other through child collections.
		final List<Document> elementRecs = new ArrayList<>(records.size());
		records.forEach(nateRec ->
		{
			try
			{
				elementRecs.add(buildRecord(nwCtx, nateRec));
			}
			catch (final NwException ex)
			{
				throw new NwEndpointRuntimeException(ex, true, NwEndpointRuntimeException.ErrorCode.BUILD_RECORD_ERROR);
			}
		});

		final Document result = new Document("nwTable", table);
		result.put("records", elementRecs);
		return result;
	}

	/**
	 * Create a document-based record to add to a data block collection
	 *
	 * @throws NwException
	 */
	public static Document buildRecord(final NwContext nwCtx, final NateRecord nateRec) throws NwException
	{
		// Builds {version, nateDisposition, ErrorMessages, appData, children}, where
		// nateDisposition appears only when set. ErrorMessages is always present, possibly as an
		// empty unmodifiable list.
		final Document record = new Document();

		// Add the version
		record.put("version", NwUtilities.encodeVersion(nateRec.getBaseVersion()));

		if (nateRec.getDisposition() != null)
		{
			record.put("nateDisposition", nateRec.getDisposition().toString());
		}

		record.put("ErrorMessages", nateRec.getErrorMessages().stream().map(FormattedErrorMessage::toEndpointContractDocument).collect(Collectors.toUnmodifiableList()));

		// Bury the version in the appData
		obscureVersionForTranslatableText(nwCtx, nateRec.getTable(), nateRec.getDataDocument(), ObscuringType.ENCODE);
		record.put("appData", nateRec.getDataDocument());

		// Process children, if they exist
		final Map<String, List<NateRecord>> childCollections = nateRec.getChildren();
		// The children key is omitted entirely for records with no children, not written as an
		// empty list.
		if (!childCollections.isEmpty())
		{
			final List<Document> childCollectionsList = new ArrayList<>(childCollections.size());
			childCollections.forEach((table, childList) ->
			{
				childCollectionsList.add(buildDataBlock(nwCtx, table, childList));
			});
			record.put("children", childCollectionsList);
		}

		return record;
	}

	/**
	 * For each translatable text field in the appropriate table within the join, obscure (encode/decode) the version.
	 *
	 * @throws NwException
	 */
	public static void obscureVersionForTranslatableText(final NwContext nwCtx, final String table, final Document dataDoc, final ObscuringType obscuringType) throws NwException
	{
		// Exit if nothing to process
		if (dataDoc == null || dataDoc.isEmpty())
		{
			return;
		}

		// These checks follow the empty-document exit, so a null or empty dataDoc returns even
		// when the other arguments are null.
		Objects.requireNonNull(nwCtx, "nwCtx is null in obscureVersionForTranslatableText");
		Objects.requireNonNull(table, "table is null in obscureVersionForTranslatableText");
		Objects.requireNonNull(obscuringType, "obscuringType is null in obscureVersionForTranslatableText");

		final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table, true);
		if (bdm.isJoin())
		{
			// The first join table's fields keep their plain names, while later tables are
			// prefixed with their name and "$". Example: join tables [A, B] with field Name give
			// the keys "Name" and "B$Name".
			int count = 0;
			for (final String joinTable : bdm.getJoinTables())
			{
				obscureVersionForTranslatableTextForATable(nwCtx, joinTable, dataDoc, count != 0, obscuringType);
				count++;
			}
		}
		else
		{
			obscureVersionForTranslatableTextForATable(nwCtx, table, dataDoc, false, obscuringType);
		}
	}

	/**
	 * Helper method for {@link ResponseUtilities#obscureVersionForTranslatableText(NwContext, String, Document, ObscuringType)} so it can be reused for join records.
	 *
	 * @throws NwException
	 */
	private static void obscureVersionForTranslatableTextForATable(final NwContext nwCtx, final String table, final Document dataDoc, final boolean secondaryTable, final ObscuringType obscuringType)
			throws NwException
	{
		final BdmProcessor bdm = BdmProcessor.createBdmProcessor(nwCtx, table);
		for (final DataDictBuilder ddItem : bdm.getTranslatableFields())
		{
			final String translatableTextDataItemName;
			if (secondaryTable)
				translatableTextDataItemName = table + "$" + ddItem.getName();
			else
				translatableTextDataItemName = ddItem.getName();

			// instanceof is false for a missing or non-document value, so such fields are skipped.
			if (dataDoc.get(translatableTextDataItemName) instanceof Document)
			{
				final String version = dataDoc.get(translatableTextDataItemName, Document.class).getString("version");

				// A missing or empty version is left as it is.
				if (!StringUtils.isEmpty(version))
				{
					final String obscuredVersion;
					if (obscuringType == ObscuringType.DECODE)
						obscuredVersion = NwUtilities.decodeVersion(version);
					else
						obscuredVersion = NwUtilities.encodeVersion(version);

					dataDoc.get(translatableTextDataItemName, Document.class).put("version", obscuredVersion);
				}
			}
		}
	}
}
