/*
 * Carries the options for a copy endpoint: which child tables to include, whether to copy
 * asynchronously, and a debug flag. There are no setters or constructor arguments, so the two
 * booleans read false and nwChildren reads null unless populated from outside.
 */
package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.server.models.responses.business_data.NwSelectors;

public class CopyEndpointRequestBody  {

	/** Which NwChildTables (as Specs) to include in a copy action? */
	private NwSelectors nwChildren;

	/** Should the copy and commit to the database happen asynchronously? */
	private boolean performAsyncCopy;

	/** Debug mode flag specified by developers. */
	private boolean nwDebugMode;

	@Schema(
		name = "nwChildren",
		description = "Array of JSON. Request child records be included in results."
	)
	public NwSelectors getNwChildren() {
		return this.nwChildren;
	}

	@Schema(
		name = "performAsyncCopy",
		defaultValue = "false",
		description = "Whether this copy action should be performed asynchronously. "
			+ "If false, the 200 response will return a fetch of the records resultant of the copy."
			+ " If true, will just return a message that an async copy job was kicked off, "
			+ "for 'Data'."
	)
	public boolean getPerformAsyncCopy() {
		return this.performAsyncCopy;
	}

	/**
	 * Hidden keeps this flag out of the generated API documentation even though the Schema text
	 * describes it; the getter itself still works normally.
	 */
	@Hidden
	@Schema(
		name = "nwDebugMode",
		defaultValue = "false",
		description = "Used by app developers to debug any logic blocks that they may have hooked"
			+ " up to their copy. If true, a debug session will be started and the 200 response's"
			+ " data will only include the debug session ID."
	)
	public boolean isNwDebugMode() {
		return this.nwDebugMode;
	}

}
