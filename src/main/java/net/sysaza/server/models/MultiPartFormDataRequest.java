/*
 * Binds the parts of a multipart form upload: one uploaded file, as its metadata and its byte
 * stream, a group of further files, and a JSON string in the Data part. Callers read the file
 * through the getters. The hidden helpers turn Data into a BSON Document or a typed object, and
 * Swagger leaves them out of the documentation.
 */
package net.sysaza.server.models;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.io.InputStream;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsRuntimeException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.glassfish.jersey.media.multipart.MultiPart;

@NwDataEnabled
public class MultiPartFormDataRequest {

	/** Multi-part file data representation */
	@FormDataParam("File")
	private FormDataContentDisposition file;

	/** Multi-part file data */
	@FormDataParam("File")
	private InputStream inputStream;

	/** Multiple Files form data. */
	@FormDataParam("Files")
	private FormDataBodyPart files;

	/** String json data. */
	@FormDataParam("Data")
	private String data;

	@Schema(name = "File")
	public FormDataContentDisposition getFile() {
		return this.file;
	}

	@Schema(name = "File")
	public @Nullable InputStream getInputStream() {
		return this.inputStream;
	}

	@Schema(name = "Files")
	public MultiPart getFiles() {
		// Returns the multipart message that holds the Files part, or null when no Files part was
		// bound.
		return this.files == null ? null : this.files.getParent();
	}

	@Schema(name = "Data", implementation = IntegrationRequest.class)
	public String getData() {
		return this.data;
	}

	@Hidden
	public Document getDataAsDoc() {
		return Document.parse(this.data);
	}

	@Hidden
	public <T>T getDataAsObject(Class<T> clazz) {
		try {
			// Parses Data first, then maps the document onto clazz; the checked mapping failure is
			// rethrown unchecked, so callers need no try block.
			return NwDataUtils.documentToObject(clazz, getDataAsDoc());
		} catch (NwSysDataUtilsException duEx) {
			throw new NwSysDataUtilsRuntimeException(duEx);
		}
	}
}
