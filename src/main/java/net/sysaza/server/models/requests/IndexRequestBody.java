/*
 * Holds index query parameters. Filter and paging stay raw BSON Documents, while sort, fields and
 * group-by stay comma-separated strings that the list getters split on demand.
 */
package net.sysaza.server.models.requests;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled
public class IndexRequestBody {

	/** Filter object */
	@NwDataField(key = "nwFilter")
	private Document nwFilter;

	/** String -- Sort order (e.g. -nwCreatedTime,nwModifiedTime)*/
	@NwDataField(key = "nwSort")
	private String nwSort;

	/** Paging information */
	@NwDataField(key = "nwPaging")
	private Document nwPaging;

	/** String -- Fields to include in returned JsonArray */
	@NwDataField(key = "nwFields")
	private String nwFields;

	/** String -- Field names to group by */
	@NwDataField(key = "nwGroupBy")
	private String nwGroupBy;

	public Document getNwFilter() {
		return this.nwFilter;
	}

	public String getNwSort() {
		return this.nwSort;
	}

	/**
	 * Splits on commas without trimming, so "-nwCreatedTime, nwModifiedTime" gives
	 * "-nwCreatedTime" and " nwModifiedTime". Trailing commas are dropped, null gives an empty
	 * immutable list and "" gives one empty element; a non-empty result is fixed-size and cannot
	 * grow.
	 */
	public List<String> getSortOrder() {
		List<String> sortOrder = Collections.emptyList();
		if (this.nwSort != null) {
			sortOrder = Arrays.asList(this.nwSort.split(","));
		}
		return sortOrder;
	}

	/**
	 * The fields and group-by lists follow the same splitting rules as getSortOrder, keeping the
	 * order in which names were given.
	 */
	public List<String> getFields() {
		List<String> fields = Collections.emptyList();
		if (this.nwFields != null) {
			fields = Arrays.asList(this.nwFields.split(","));
		}
		return fields;
	}

	public List<String> getGroupBy() {
		List<String> group = Collections.emptyList();
		if (this.nwGroupBy != null) {
			group = Arrays.asList(this.nwGroupBy.split(","));
		}
		return group;
	}

	public Document getNwPaging() {
		return this.nwPaging;
	}

}
