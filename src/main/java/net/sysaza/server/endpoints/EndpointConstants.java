/*
 * Holds the request and response keys and fixed values that the endpoint classes share, so each
 * field name is spelled in one place. EndpointUtils reads the nw* keys from query parameters and
 * from selector documents. It turns a selector's table, filter, paging, sort, grouping, fields,
 * distinct, sparse, expand, application and template entries into a fetch specification, plus one
 * aggregate spec per nwAggregate entry. The class holds no state and cannot be instantiated.
 */
package net.sysaza.server.endpoints;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.utilities.data.NwDataFieldType;

/**
 * Keys and constant values shared by the REST endpoints.
 *
 */
final class EndpointConstants 
{
    static final String API_SERVER_DESCRIPTION =
            "API server";

	static final String BEARER_AUTH = "bearerAuth";
    
    /**
     * Only the first value is parsed, as a JSON document; a parse failure becomes an NwException
     * that names this key.
     */
    static final String NW_FILTER_QUERY_KEY = "nwFilter";
    
    static final String NW_SORT_QUERY_KEY = "nwSort";
    
    static final String NW_GROUP_BY_QUERY_KEY = "nwGroupBy";
    
    static final String NW_CHILDREN_QUERY_KEY = "nwChildren";
    
    static final String NW_FIELDS_QUERY_KEY = "nwFields";
    
    static final String NW_DISTINCT_QUERY_KEY = "nwDistinct";
    
    /**
     * A missing paging document becomes limit = MaxFetchRecordCount (default 10000) and offset 0.
     * With the default, a limit of 50000 is cut to 10000, and a limit that is not an integer fails
     * with PARSE_QUERY_PARAM_FAILURE.
     */
    static final String NW_PAGING_QUERY_KEY = "nwPaging";
    
    /**
     * Only the first value is read; absence, or any text Boolean.valueOf does not take as true,
     * gives false.
     */
    static final String NW_INCLUDE_DELETED_QUERY_KEY = "nwIncludeDeleted";
    
    static final String NW_SPARSE_KEY = "nwSparse";
    
    static final String NW_EXPAND_KEY = "nwExpand";
    
    static final String NW_AGGREGATE_KEY = "nwAggregate";
        
    static final String RECORDS_KEY = "records";

    static final String APP_DATA_KEY = "appData";
    
    static final String TABLE_KEY = "nwTable";
    
    static final String CHILDREN_KEY = "children";
    
    static final String PAGE_DATA_KEY = "pageData";
    
    static final String VERSION_KEY = "version";

    static final String DISPOSITION_KEY = "nateDisposition";

    static final String LAST_MODIFIED_KEY = "nwLastModifiedDate";

    static final String CREATED_DATE_KEY = "nwCreatedDate";
    
    static final String NW_ID_KEY = "nwId";

    static final String NW_HEADER_ID_KEY = "nwHeaderId";

    /**
     * Read from the first nwChildren value; the selectors are mapped by their nwTable, so two
     * selectors for one table keep only the later one.
     */
    static final String CHILD_SELECTORS_KEY = "nwSelectors";

    /**
     * An absent or empty value falls back to the application of the request context.
     */
    static final String NW_APPLICATION_KEY = "nwApplication";

    static final String IS_TEMPLATE_KEY = "isTemplate";

	static final BdmType NATE_TABLE_TYPE = BdmType.TENANT;
	
	static final String SHARABLE_LINKS_TABLE = "ShareableLinksTable";

	static final String IS_NESTED_CONTAINER = "NateContainerIsNested";

	static final String NESTED_PARENT_ID_KEY = "NateParentId";

	static final String NATE_CONTAINER_STATE_KEY = "NateContainerState";

	static final String NATE_DATA_KEY = "NateContainerData";

	static final String CLIENT_STATE_KEY = "clientState";

	static final String CONTAINER_TYPE_KEY = "containerType";

	static final String CLIENT_STATE_KEYS_KEY = "nwClientStateKeys";

	static final String CLIENT_STATE_FILTER_KEY = "nwClientStateFilter";

	static final String CONTAINER_STATES_KEY = "nwContainerStates";
	
	static final String CREATE_CONTAINER_KEY = "createContainer";
	
	static final String COMMIT_CONTAINER_KEY = "commitContainer";
	
	static final String CONTAINER_PER_RECORD_KEY = "containerPerRecord";
	
	static final String USER_INTERFACE_HINTS = "UserInterfaceHints";

	static final String NATE_ID_QUERY_KEY = "nwNateId"; 

	static final String NATE_TABLE_NAME = "NateContainers";

	static final String COMMIT_ASYNC_KEY = "asyncSave";

	static final String DEBUG_TRACE_KEY = "DebugTrace";

	static final String ERROR_MESSAGES_KEY = "ErrorMessages";

	static final String DATA_KEY = "Data";

	static final String AGGREGATE_DATA_KEY = "AggregateData";
	
	static final String SERVER_BUILD_VERSION = "ServerBuildVersion";
	
	static final String LOGIC_BLOCKS_KEY = "logicBlocks";
	
    static final String LOGIC_BLOCK_NAME = "logicBlockName";
    
    static final String RECORD_NW_IDS_KEY = "recordNwIds";
    
    static final String CHILDREN_NW_IDS_KEY = "childrenNwIds";

	static final String DEBUG_KEY = "debug";
	
	static final String SKIP_AB_ON_NESTED_COMMIT = "ignoreActionBlocksOnCommit";
	
	/**
	 * A request with 16 or more nwAggregate entries is rejected with AGGREGATE_RESPONSE_LIMIT
	 * before any spec is built; 15 entries pass.
	 */
	static final int MAX_NUMBER_OF_AGGREGATES = 15;
	
	static final String COUNT_NWID = "nwId";
	
	static Map.Entry<String, BdmType> NATE_TABLE_ENTRY = 
			Map.entry(NATE_TABLE_NAME, NATE_TABLE_TYPE);
	
	static final String CONTAINER_UNLOCKED_KEY = "_containerUnlocked";
	
	/**
	 * Map.of makes this map immutable and fails at class initialization on a repeated key, so
	 * these five key constants must stay distinct.
	 */
	static final Map<String, NwDataFieldType> NATE_CONTAINER_FIELD_TYPE_MAP = Map.of(
			NW_ID_KEY, NwDataFieldType.ID,
			NATE_CONTAINER_STATE_KEY, NwDataFieldType.TEXT,
			IS_NESTED_CONTAINER, NwDataFieldType.TRUEFALSE,
			NESTED_PARENT_ID_KEY, NwDataFieldType.ID,
			CREATED_DATE_KEY, NwDataFieldType.DATETIME
			);

	private EndpointConstants()
	{
	}
}
