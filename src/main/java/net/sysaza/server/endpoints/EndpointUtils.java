package net.sysaza.server.endpoints;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NwSysNateException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonInvalidOperationException;
import org.bson.Document;
import org.bson.json.JsonParseException;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Endpoint utility functions.
 *
 */
public final class EndpointUtils {
	public static final String LIMIT = "limit";

	public static final String OFFSET = "offset";

	private EndpointUtils() {
	}

	/**
	 * Extract the child selectors from the JSON request data.
	 * 
	 * @param childrenList The JSON request data containing the child selectors.
	 * @return A map of the child selectors or null if none could be extracted.
	 */
	static @Nullable Map<String, Document> extractChildSelectors(@Nullable List<String> childrenList) {
		// Record doc will contain the root object, child selectors for the request
		Map<String, Document> childSelectors = null;
		// Only the first nwChildren value is parsed and later values are ignored; malformed JSON
		// makes Document.parse throw, and that is not caught here.
		if (childrenList != null && !childrenList.isEmpty()) {
			Document childrenDoc = Document.parse(childrenList.get(0));
			List<Document> selectors = childrenDoc.getList(EndpointConstants.CHILD_SELECTORS_KEY, Document.class);
			if (selectors != null && !selectors.isEmpty()) {
				childSelectors = new HashMap<>();
				// Selectors are keyed by nwTable, so a later selector for the same table replaces
				// an earlier one, and a selector without nwTable is stored under a null key.
				for (Document selectorDoc : selectors) {
					String table = selectorDoc.getString(EndpointConstants.TABLE_KEY);
					childSelectors.put(table, selectorDoc);
				}
			}
		}
		// Returns null, not an empty map, when there are no children or no selectors.
		return childSelectors;
	}

	/**
	 * Extract the nwIncludeDeleted flag value from the query parameters.
	 * 
	 * @param queryParams The query parameters to extract the nwIncludeDeleted param
	 *                    from.
	 * @return True if the value is set to true, otherwise false.
	 */
	static boolean extractIncludeDeleted(final @NonNull MultivaluedMap<String, String> queryParams) {
		List<String> includeDeletedList = queryParams.get(EndpointConstants.NW_INCLUDE_DELETED_QUERY_KEY);
		boolean includeDeleted = false;
		if (includeDeletedList != null && !includeDeletedList.isEmpty()) {
			// Only the first value is read; Boolean.valueOf gives true only for "true" in any
			// letter case, so "1" or "yes" counts as false.
			includeDeleted = Boolean.valueOf(includeDeletedList.get(0));
		}
		return includeDeleted;
	}

	/**
	 * Build the aggregate fetch specs described by the given selector.
	 * 
	 * @throws NwEndpointException if too many aggregates are requested
	 */
	static @NonNull List<FetchSpecification> buildFetchSpecListFromSelector(@NonNull final NwContext nwCtx,
																			@NonNull final Document selector,
																			final boolean isAudit) throws NwEndpointException {

		// Builds aggregate specs only, with no main spec and no paging cap.
		return buildAggregateFetchSpecs(nwCtx,
										selector.getList(EndpointConstants.NW_AGGREGATE_KEY, Document.class),
										selector.getString(EndpointConstants.TABLE_KEY),
										selector.get(EndpointConstants.NW_FILTER_QUERY_KEY, Document.class),
										isAudit);
	}

	/**
	 * Build the main fetch spec and the aggregate fetch specs described by the given selector.
	 * 
	 * @throws NwEndpointException if too many aggregates are requested
	 * @throws NwSysNateException if the paging document is malformed
	 */
	static RestRequestFetchSpecs buildFetchSpecListFromSelectorForFetch(
																	@NonNull final NwContext nwCtx,
																	@NonNull final Document selector,
																	final boolean isAudit) throws NwEndpointException, NwSysNateException {
		// The main spec is built first, so a malformed paging document throws before the aggregate
		// count is checked.
		FetchSpecification mainFetchSpec = buildFetchSpecFromSelector(nwCtx, selector, isAudit);
		List<FetchSpecification> aggregateFetchSpecs = buildAggregateFetchSpecs(	nwCtx, 
																					selector.getList(EndpointConstants.NW_AGGREGATE_KEY, Document.class),
																					selector.getString(EndpointConstants.TABLE_KEY),
																					selector.get(EndpointConstants.NW_FILTER_QUERY_KEY, Document.class),
																					isAudit);
		return new RestRequestFetchSpecs(mainFetchSpec, aggregateFetchSpecs);
	}

	private static List<FetchSpecification> buildAggregateFetchSpecs(	@NonNull final NwContext nwCtx, 
														 				List<Document> aggregateQueries,
														 				String table,
														 				Document filterCriteria,
																		final boolean isAudit) throws NwEndpointException {
	    // Always returns a new mutable list, empty when the selector has no aggregates.
	    List<FetchSpecification> result = new ArrayList<FetchSpecification>();
	    
	    //If no aggregates are specified, return empty list
	    if (aggregateQueries == null || aggregateQueries.isEmpty()) {
	    	return result;
	    } else {
			//Limit the number of aggregate fetch requests we will accept and execute per request
	    	if (aggregateQueries.size() > EndpointConstants.MAX_NUMBER_OF_AGGREGATES) {
	    		// Checked before any spec is built, so an over-limit request builds nothing.
	    		throw new NwEndpointException(NwEndpointException.ErrorCode.AGGREGATE_RESPONSE_LIMIT, 
	    				String.valueOf(EndpointConstants.MAX_NUMBER_OF_AGGREGATES));
	    	}

		    for (Document aggregateQuery : aggregateQueries) {
		    	result.add(buildAggregateFetchSpec(nwCtx, aggregateQuery, table, filterCriteria, isAudit));
		    }
	    }
	    
	    return result;
	}
	
	/**
	 * Every aggregate spec shares the table and filter of the parent selector; paging,
	 * application, sort, groupBy, fields and distinct come from the aggregate query itself.
	 */
	public static FetchSpecification buildAggregateFetchSpec(	NwContext nwCtx,
																Document aggregateQuery,
																String table,
																Document filterCriteria,
																final boolean isAudit) {
	    FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
	    specBuilder.setTable(table);
	    
	    specBuilder.setFilterCriteria(filterCriteria);
	    specBuilder.setPaging(aggregateQuery.get(EndpointConstants.NW_PAGING_QUERY_KEY, Document.class));
	    specBuilder.setIsAudit(isAudit);
	    
	    // An absent or empty nwApplication falls back to the application of the request context.
	    String appName = aggregateQuery.get(EndpointConstants.NW_APPLICATION_KEY, "");
	    //When the appName is not supplied, use the appName from the request context
	    appName = StringUtils.isEmpty(appName) ? nwCtx.getApplication() : appName;
	    specBuilder.setApplicationName(appName);
	    
	    String sortString = aggregateQuery.getString(EndpointConstants.NW_SORT_QUERY_KEY);
	    if (!StringUtils.isEmpty(sortString)) {
	    	// String.split does not trim and drops trailing empty tokens, so "a, b," gives ["a", "
	    	// b"].
	    	specBuilder.setSortOrder(Arrays.asList(sortString.split(",")));
	    }
	    String groupByString = aggregateQuery.getString(EndpointConstants.NW_GROUP_BY_QUERY_KEY);
        if (!StringUtils.isEmpty(groupByString)) {
        	specBuilder.setGroupBy(Arrays.asList(groupByString.split(",")));
        }
        String fieldsString = aggregateQuery.getString(EndpointConstants.NW_FIELDS_QUERY_KEY);
        if (!StringUtils.isEmpty(fieldsString)) {
        	specBuilder.setFields(Arrays.asList(fieldsString.split(",")));
        }
        String distinctString = aggregateQuery.getString(EndpointConstants.NW_DISTINCT_QUERY_KEY);
        if (!StringUtils.isEmpty(distinctString)) {
        	specBuilder.setDistinct(Arrays.asList(distinctString.split(",")));
        }
        
        return (specBuilder.build());
	}

	/*
	 * Class to return main fetch spec with aggregate specs
	 */
	static class RestRequestFetchSpecs {
		/**
		 * Holds the main fetch spec together with the aggregate specs built from the same
		 * selector.
		 */
		FetchSpecification mainFetchSpec;
		List<FetchSpecification> aggregateFetchSpec;

		public RestRequestFetchSpecs(FetchSpecification mainFetchSpec, List<FetchSpecification> aggregateFetchSpec) {
			this.mainFetchSpec = mainFetchSpec;
			this.aggregateFetchSpec = aggregateFetchSpec;
		}

		public FetchSpecification getMainFetchSpec() {
			return mainFetchSpec;
		}

		public List<FetchSpecification> getAggregateFetchSpec() {
			return aggregateFetchSpec;
		}
	}

	/**
	 * Build the request fetch spec for nested calls and include nwSelectors
	 * 
	 * @throws NwSysNateException if the paging document is malformed
	 */
	static @NonNull FetchSpecification buildFetchSpecFromSelector(@NonNull final NwContext nwCtx,
																  @NonNull final Document selector,
																  final boolean isAudit) throws NwSysNateException {
		FetchSpecification.Builder specBuilder = new FetchSpecification.Builder();
		specBuilder.setTable(selector.getString(EndpointConstants.TABLE_KEY));
		specBuilder.setFilterCriteria(selector.get(EndpointConstants.NW_FILTER_QUERY_KEY, Document.class));
		
		Document pagingDoc = selector.get(EndpointConstants.NW_PAGING_QUERY_KEY, Document.class);
		// The paging document is capped at MaxFetchRecordCount, or replaced with a default when
		// absent.
		pagingDoc = setPagingLimitOnPagingDoc(pagingDoc);
		specBuilder.setPaging(pagingDoc);
		specBuilder.setIsAudit(isAudit);
		
	    String appName = selector.get(EndpointConstants.NW_APPLICATION_KEY, "");
	    //When the appName is not supplied, use the appName from the request context
	    appName = StringUtils.isEmpty(appName) ? nwCtx.getApplication() : appName;
	    specBuilder.setApplicationName(appName);
		
		//Sort is a comma delimited string or may be null. 
		//If sort is not null, parse it into string list
		String sortString = selector.getString(EndpointConstants.NW_SORT_QUERY_KEY);
		if (!StringUtils.isEmpty(sortString)) {
			specBuilder.setSortOrder(Arrays.asList(sortString.split(",")));
		}
		
		//GroupBy is a comma delimited string or may be null. 
		//If groupBy is not null, parse it into string list
		String groupByString = selector.getString(EndpointConstants.NW_GROUP_BY_QUERY_KEY);
		if (!StringUtils.isEmpty(groupByString)) {
			specBuilder.setGroupBy(Arrays.asList(groupByString.split(",")));
		}
		
		//Fields is a comma delimited string or may be null. 
		//If fields is not null, parse it into string list
		String fieldsString = selector.getString(EndpointConstants.NW_FIELDS_QUERY_KEY);
		if (!StringUtils.isEmpty(fieldsString)) {
			specBuilder.setFields(Arrays.asList(fieldsString.split(",")));
		}
		
		//Distinct is a comma delimited string or may be null. 
		//If distinct is not null, parse it into string list
		String distinctString = selector.getString(EndpointConstants.NW_DISTINCT_QUERY_KEY);
		if (!StringUtils.isEmpty(distinctString)) {
			specBuilder.setDistinct(Arrays.asList(distinctString.split(",")));
		}
		//Apply the sparse key to the fetch when one is supplied
		String sparseString = selector.getString(EndpointConstants.NW_SPARSE_KEY);
		if (!StringUtils.isEmpty(sparseString)) {
			specBuilder.setSparseKey(sparseString);
		}
		//Build boolean for whether expand should be applied to the fetch
		boolean expand = selector.getBoolean(EndpointConstants.NW_EXPAND_KEY, false);
		// A missing nwExpand means false.
		specBuilder.setExpand(expand);
		
		//Mark the fetch as a template fetch when requested
		boolean isTemplate = selector.getBoolean( EndpointConstants.IS_TEMPLATE_KEY, false);

		// The template flag is set only when true; otherwise the builder keeps its default.
		if(isTemplate){
			specBuilder.setIsTemplateFetch(true);
		}

		return (specBuilder.build());
	}

	/**
	 * Adds Deprecation and Sunset headers to the given response object.
	 *
	 * @param response;          cannot be null
	 * @param replacementLink;   nullable
	 * @param sunsetDate;        nullable
	 *
	 * @return same response object with the Deprecation and Sunset headers added
	 */
	public static Response addDeprecationHeader(	@NonNull Response response,
													@Nullable String replacementLink,
													@Nullable ZonedDateTime sunsetDate) {
		// Headers are added, not replaced, so calling this twice on one response gives duplicate
		// Deprecation, Link and Sunset headers.
		response.getHeaders()
				.add("Deprecation", "true");

		// A null or empty link adds no Link header; a null date adds no Sunset header.
		if (!StringUtils.isEmpty(replacementLink))
			response.getHeaders()
					.add("Link", String.format("<%s>; rel=\"successor-version\"", replacementLink));

		if (sunsetDate != null)
			response.getHeaders().add("Sunset", NwDateUtils.toISODateTime(sunsetDate));

		return response;
	}

	/**
	 * @param type        the disposition type, "attachment" or "inline"
	 * @param fileName    the file name
	 *
	 * @return the Content-Disposition header value (RFC 6266): the name quoted (characters beyond printable ASCII,
	 * quotes and backslashes as '_'), and in UTF-8, percent-encoded
	 */
	static String contentDisposition(String type, String fileName) {
		// For the name résumé "v2".pdf this gives filename="r_sum_ _v2_.pdf";
		// filename*=UTF-8''r%C3%A9sum%C3%A9%20%22v2%22.pdf. URLEncoder turns spaces into '+' and
		// leaves '*' as is, hence the two replaces. A literal '+' is already %2B at that point, so
		// only spaces change. A null fileName throws NullPointerException.
		return type + "; filename=\"" + fileName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_")
				+ "\"; filename*=UTF-8''" + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20")
				.replace("*", "%2A");
	}
	
	/**
	 * Only the first nwFilter value is parsed, and the result is null when the parameter is
	 * absent. Parse errors are rethrown as NwException naming the parameter.
	 */
	static Document buildFilterCriteria(MultivaluedMap<String, String>queryParams) throws NwException {
		List<String> filterList = queryParams.get(EndpointConstants.NW_FILTER_QUERY_KEY);
		Document filterCriteria = null;
		if (filterList != null && !filterList.isEmpty()) {
			try {
				filterCriteria = Document.parse(filterList.get(0));
			} catch (JsonParseException | BsonInvalidOperationException ex) {
				throw new NwException(
						String.format("Failed to parse the %s query parameter", EndpointConstants.NW_FILTER_QUERY_KEY),
						ex);
			}
		}
		return filterCriteria;
	}

	/**
	 * Generates a standardized path. This output is a string that can be used
	 * to match to a template path. It essentially removes all custom IDs at
	 * specific places by replacing them with "{id}".
	 * 
	 * @param path the template path
	 * @param uriPath the request URI path
	 * @return Generates a standardized string for the path by replacing
	 *         IDs with {id}
	 */
	static String removeIdsFromPath(@NonNull String path, @NonNull String uriPath) {
		// For path "/v1/data/{id}" and uriPath "/v1/data/abc", the tokens are "", "v1", "data" and
		// "{id}" or "abc", and the result is "/v1/data/{id}". The leading empty token adds no
		// slash.
		String[] pathTokens = path.split("/");
		String[] uriPathTokens = uriPath.split("/");

		// The paths don't line up, return immediately
		if (pathTokens.length != uriPathTokens.length) {
			NwServerLogger.trace(
					() -> String.format("REST Request path and URI path do not match. Request Path=%s URI Path=%s.", path,
							uriPath));
			// A differing token count returns this fixed text instead of throwing.
			return "REST Request with mismatched URI Path";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pathTokens.length; i++) {
			if (!StringUtils.isAllEmpty(pathTokens[i], uriPathTokens[i])) {
				sb.append("/");
				// If the embedded path doesn't include an {id}, use uri path directly
				if (!StringUtils.contains(pathTokens[i], "{id}"))
					sb.append(uriPathTokens[i]);
				else
					sb.append("{id}");
			}
		}
		return sb.toString();
	}

	/**
	 * Sets the limit on the paging document, as long as the limit given doesn't
	 * exceed the max fetch limit.  If the paging document is structured incorrectly
	 * NwSysNateException is thrown.
	 *
	 * @param pagingDoc the requested paging document, may be null
	 * @return the paging document with the limit capped
	 * @throws NwSysNateException if the limit is not an integer value
	 */
	public static Document setPagingLimitOnPagingDoc(@Nullable Document pagingDoc) throws NwSysNateException {

		// Without the MaxFetchRecordCount property, the cap is 10000.
		int maxLimit = ConfigProperties.getProperty(Integer.class, "MaxFetchRecordCount", 10000);

		if (pagingDoc == null) {
			// If paging doc isn't specified, use default
			pagingDoc = new Document(LIMIT, maxLimit).append(OFFSET, 0);
		} else {
			Object limit = pagingDoc.get(LIMIT);

			// The limit must be an Integer or a Long; a missing limit or a value such as 50.0
			// throws. The caller's document is changed in place.
			if (limit instanceof Integer || limit instanceof Long) {
				if (limit instanceof Long) {
					if ((Long) limit > maxLimit) {
						// A Long over the cap is replaced by the Integer cap, e.g. 25000L becomes
						// 10000.
						pagingDoc.put(LIMIT, maxLimit);
					}
				} else {
					if ((Integer) limit > maxLimit) {
						pagingDoc.put(LIMIT, maxLimit);
					}
				}
			} else {
				throw new NwSysNateException(NwSysNateException.ErrorCode.PARSE_QUERY_PARAM_FAILURE,
						EndpointConstants.NW_PAGING_QUERY_KEY);
			}
		}

		return pagingDoc;
	}
}
