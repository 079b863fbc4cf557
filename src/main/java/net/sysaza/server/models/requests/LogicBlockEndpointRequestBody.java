/*
 * Extends the mutation request body with the logic blocks to run, two flags for pushing to or
 * fetching from NATE before they run, a filter, a sort string and a table lookup type. All fields
 * are final and are set only by the private constructors. The no-argument one gives fixed
 * defaults. The Builder path copies values collected by chained setters and hands the base fields
 * to the parent constructor.
 */
package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import net.sysaza.dataaccess.ClientTableLookupTypes;
import net.sysaza.server.models.NwFilter;
import net.sysaza.server.models.responses.business_data.NwLogicBlock;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encapsulates logic blocks (as JSON) and other information needed to run logic blocks via REST
 * endpoint.
 */
@NwDataEnabled
public class LogicBlockEndpointRequestBody extends MutationEndpointRequestBody{

	@NwDataField(key = "logicBlocks", required = true)
	private final List<NwLogicBlock> logicBlocks;

	@NwDataField(key = "preRunNatePush")
	private final boolean preRunNatePush;

	@NwDataField(key = "preRunNateFetch")
	private final boolean preRunNateFetch;

	@NwDataField(key = "nwFilter")
	private final NwFilter nwFilter;
	
    @NwDataField(key = "nwSort")
    private final String nwSort;

	@NwDataField(key = "tableLookupType")
	private final ClientTableLookupTypes tlType;

	/** No-args constructor set to private to protect all fields from incomplete initialization */
	private LogicBlockEndpointRequestBody() {
		super();
		this.logicBlocks = null;
		this.preRunNatePush = false;
		this.preRunNateFetch = false;
		this.nwFilter = null;
		this.nwSort = null;
		tlType = ClientTableLookupTypes.Detail;
	}

	@ArraySchema(schema = @Schema(implementation = NwLogicBlock.class))
	public List<NwLogicBlock> getLogicBlocks() {
		return logicBlocks;
	}

	@Schema(
		name = "preRunNatePush",
		description = "boolean indicating if the records should be pushed to NATE before any logic blocks are run."
	)
	public boolean isPreRunNatePush() {
		return preRunNatePush;
	}

	@Schema(
		name = "preRunNateFetch",
		description = "boolean indicating if the records should be fetched from NATE before any logic blocks are run."
	)
	public boolean isPreRunNateFetch() {
		return preRunNateFetch;
	}

	@Schema(
		implementation = NwFilter.class
	)
	public NwFilter getNwFilter() {
		return nwFilter;
	}

	@Schema(
		name = "nwSort",
		description = "Received sort order. Available for use in logic block fetches. Refer to fetch endpoint description for formatting requirements."
	)
	public String getNwSort() {
		return nwSort;
	}

	@Hidden
	@Schema(
		implementation = ClientTableLookupTypes.class
	)
	public @Nullable ClientTableLookupTypes getTlType() {
		return tlType;
	}

	/**
	 * super(b) runs first so the inherited record and container fields come from the same builder;
	 * the list and filter references are shared with the builder, not duplicated.
	 */
	private LogicBlockEndpointRequestBody(LogicBlockEndpointRequestBody.Builder b) {
		super(b);
		logicBlocks = b.logicBlocks;
		preRunNatePush = b.preRunNatePush;
		preRunNateFetch = b.preRunNateFetch;
		nwFilter = b.nwFilter;
		nwSort = b.nwSort;
		tlType = b.tlType;
	}

	/**
	 * Passing its own type as the generic argument makes inherited setters such as setRecords
	 * return this Builder, so base and logic-block setters can be chained in any order before
	 * build.
	 */
	public static class Builder extends MutationEndpointRequestBody.Builder<LogicBlockEndpointRequestBody.Builder> {

		private List<NwLogicBlock> logicBlocks;
		/**
		 * The booleans start false, matching the no-argument constructor; the reference fields
		 * start null.
		 */
		private boolean preRunNatePush = false;
		private boolean preRunNateFetch = false;
		private NwFilter nwFilter;
		private String nwSort;
		private ClientTableLookupTypes tlType;

		@Override
		protected LogicBlockEndpointRequestBody.Builder me() {
			return this;
		}

		public LogicBlockEndpointRequestBody.Builder setLogicBlocks(List<NwLogicBlock> logicBlocks) {
			this.logicBlocks = logicBlocks;
			return me();
		}

		public LogicBlockEndpointRequestBody.Builder setPreRunNatePush(boolean preRunNatePush) {
			this.preRunNatePush = preRunNatePush;
			return me();
		}

		public LogicBlockEndpointRequestBody.Builder setPreRunNateFetch(boolean preRunNateFetch) {
			this.preRunNateFetch = preRunNateFetch;
			return me();
		}

		public LogicBlockEndpointRequestBody.Builder setNwFilter(NwFilter nwFilter) {
			this.nwFilter = nwFilter;
			return me();
		}

		public LogicBlockEndpointRequestBody.Builder setNwSort(String nwSort) {
			this.nwSort = nwSort;
			return me();
		}

		public LogicBlockEndpointRequestBody.Builder setTlType(ClientTableLookupTypes tlType) {
			this.tlType = tlType;
			return me();
		}

		@Override
		public LogicBlockEndpointRequestBody build() {
			// Overrides the base build so the result is a LogicBlockEndpointRequestBody; the
			// inherited build would produce a plain mutation body without the logic-block fields.
			return new LogicBlockEndpointRequestBody(me());
		}
	}
}
