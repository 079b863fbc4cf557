package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.server.models.NwFilter;
import net.sysaza.server.models.responses.business_data.NwPageData;
import net.sysaza.server.models.responses.business_data.NwSelectors;

/**
 * This class only carries fetch options. Every field stays null, or false for nwExpand, unless the
 * request supplies it.
 */
public class DataFetchRequestBody {

	/** Filter JsonObject */
	private NwFilter nwFilter;

	/** String - Sort order (e.g. -nwCreatedTime,nwModifiedTime)*/
	private String nwSort;

	/** String - Fields to include in returned JsonArray */
	private String nwFields;

	/** Paging data (refer to NwPageData object) */
	private NwPageData nwPaging;

	/** Array of NwSelectors */
	private NwSelectors nwChildren;

	/** String - Distinct field to use when returning data */
	private String nwDistinct;

	/** String - Comma-delimited string of key fields for sparse processing */
	private String nwSparse;

	/**
	 * Boolean - When fetching from the NwTableSchemas table, expand the returned record's layouts
	 * objects?
	 */
	private boolean nwExpand;

	/**
	 * String - Comma delineated list of fields to group by. Only pertinent for aggregate fields.
	 * TBD if needed for regular fetch specification.
	 */
	private String nwGroupBy;

	/**
	 * This explicit no-args constructor must stay, because the class has no setters and is filled
	 * without calling any other constructor.
	 */
	public DataFetchRequestBody() {}

	@Schema(name = "nwFilter")
	public NwFilter getNwFilter() {
		return this.nwFilter;
	}

	/**
	 * Example: "-nwCreatedTime,nwModifiedTime" sorts by created time, newest first. Ties are then
	 * ordered by modified time, oldest first.
	 */
	@Schema(
		name = "nwSort",
		description = "String. "
			+
			"A comma delimited list of table record fields in order from highest to lowest precedent. "
			+
			"A column name with no prefix indicates an ascending sort order while a prefix of '-' "
			+
			"(negative) indicates a descending sort order. If no sort criteria is specified records "
			+ "will be returned in an unspecified order."
	)
	public String getNwSort() {
		return this.nwSort;
	}

	@Schema(
		name = "nwFields",
		description = "String. "
			+
			"A comma delimited list of case-sensitive field names to be included in the response "
			+ "records. Defaults to all fields if nothing is specified."
	)
	public String getNwFields() {
		return this.nwFields;
	}

	/**
	 * Paging is optional. A null value here means the request sent no paging data.
	 */
	@Schema(
		name = "nwPaging",
		description = "Paging data for detail table."
	)
	public NwPageData getNwPaging() {
		return this.nwPaging;
	}

	@Schema(
		name = "nwChildren",
		description = "Array of JSON. Request child records be included in results."
	)
	public NwSelectors getNwChildren() {
		return this.nwChildren;
	}

	@Schema(
		name = "nwDistinct",
		description = "String. A comma delimited list of case-sensitive field names to use for"
			+ " selecting distinct records."
	)
	public String getNwDistinct() {
		return this.nwDistinct;
	}

	@Hidden
	@Schema(
		name = "nwSparse",
		description = "String. Key fields for sparse processing",
		example = ""
	)
	public String getNwSparse() {
		return this.nwSparse;
	}

	/**
	 * nwExpand is a primitive, so when it is absent it reads as false, the documented default.
	 */
	@Hidden
	@Schema(
		name = "nwExpand",
		description = "Boolean. Expand the results when fetching from the TableSchemas table?",
		defaultValue = "false"
	)
	public boolean getNwExpand() {
		return this.nwExpand;
	}

	@Hidden
	@Schema(
		name = "nwGroupBy",
		description = "Comma delineated list of fields to group by. Only pertinent for aggregate fields."
			+ " TBD if needed for regular fetch specification."
	)
	public String getNwGroupBy() {
		return nwGroupBy;
	}
}
