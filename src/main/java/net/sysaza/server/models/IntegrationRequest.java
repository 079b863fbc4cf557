/*
 * Models an integration request as a header ID and a list of file tokens, which the schema example
 * pairs as file and table. It has only getters, so both fields stay null until something fills
 * them.
 */
package net.sysaza.server.models;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@Schema(name = "Integration Request Spec")
@NwDataEnabled
public class IntegrationRequest {

	@NwDataField(key = "nwHeaderId")
	private String nwHeaderId;

	/** key for passing of a file (or files) to an external integration endpoint */
	public static final String FILE_TOKENS = "FileTokens";

	/**
	 * FILE_TOKENS feeds both this key and the getter's schema name, so renaming it changes both
	 * together.
	 */
	@NwDataField(key = FILE_TOKENS)
	private List<String> fileTokens;

	@Schema(name = "nwHeaderId")
	public String getHeaderId() {
		return this.nwHeaderId;
	}

	@Schema(name = FILE_TOKENS, example = "<file_a.txt>:table_a>, <file_b.txt>:table_b>")
	public List<String> getFileTokens() {
		return this.fileTokens;
	}
}
