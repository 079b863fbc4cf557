/*
 * Represents one record in a response: its application data as a BSON Document, a version token,
 * UI hints, a Nate disposition and per-record error messages. It can be built from explicit values
 * or copied from a NateRecord, and NwRecordWithChildren extends it to add child tables. getNwId
 * reads the nwId key from the data document. toString renders the record as JSON-like text.
 */
package net.sysaza.server.models.responses.business_data;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.server.models.responses.NwError;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled()
public class NwRecordBase {

    @NwDataField(key = "appData")
    private Document appData;

    @NwDataField(key = "version")
    private String version;

    @Hidden()
    @NwDataField(key = "UserInterfaceHints")
    private List<NwUIHint> userInterfaceHints;

    @NwDataField(key = "nateDisposition")
    private NateDisposition nateDisposition;

    /**
     * No constructor or setter in this class assigns it, so records built here carry null.
     */
    @NwDataField(key = "ErrorMessages")
    private List<NwError> errorMessages;

    /** Constructor */
    public NwRecordBase () {
        super();
    }

    /** Constructor */
    public NwRecordBase(
            final Document appData,
            final String version,
            final List<NwUIHint> userInterfaceHints,
            final NateDisposition nateDisposition) {
        this.appData = appData;
        this.version = version;
        this.userInterfaceHints = userInterfaceHints;
        this.nateDisposition = nateDisposition;
    }

    /** Constructor */
    public NwRecordBase(final NateRecord nateRec) {
        // Copies the data document, base version and disposition from the Nate record; UI hints
        // and error messages stay null.
        this.appData = nateRec.getDataDocument();
        this.version = nateRec.getBaseVersion();
        this.nateDisposition = nateRec.getDisposition();
    }

    /** Setter */
    public NwRecordBase setAppData(final Document appData) {
        // Returns this for chaining; NwRecordWithChildren overrides it to keep its own return
        // type.
        this.appData = appData;
        return this;
    }

    /** Setter */
    public NwRecordBase setNateDisposition(final NateDisposition disposition) {
        this.nateDisposition = disposition;
        return this;
    }

    @Schema(name = "appData", description = "Application defined data fields.")
    public Object getAppData() {
        // Typed as Object for the schema, but the value is the stored Document or null.
        return this.appData;
    }

    /** Decodes the version token in place. */
    public void decodeVersion() {
        // Replaces the token with the result of NwUtilities.decodeVersion; a second call would
        // decode the already decoded value.
        this.version = NwUtilities.decodeVersion(this.version);
    }

    @Schema(name = "version", format = "uuid", description = "An opaque token that represents this version of the record;"
            + " used to protect against concurrent edits. Required for updates.")
    public String getVersion() {
        return this.version;
    }

    /** Getter */
    @Hidden()
    public List<NwUIHint> getUserInterfaceHints() {
        return this.userInterfaceHints;
    }

    /** Getter */
    public NateDisposition getNateDisposition() {
        return this.nateDisposition;
    }

    /** Getter */
    @ArraySchema(schema = @Schema(name = "ErrorMessages", implementation = NwError.class, description = "Error messages. Optional."))
    public List<NwError> getErrorMessages() {
        return this.errorMessages;
    }

    @Hidden()
    public String getNwId() {
        // Without a data document there is no id, so null is returned rather than throwing.
        if (this.appData == null) {
            return null;
        }
        // Document.getString returns null when nwId is absent and throws ClassCastException if it
        // holds a non-string value.
        return this.appData.getString("nwId");
    }

    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder();
        string.append("{\n");
        string.append("\"appData\": ").append(this.appData != null ? this.appData.toString() : "{}").append(",\n");
        string.append("\"version\": \"").append(this.version).append("\",\n");
        string.append("\"userInterfaceHints\": [\n");
        if (this.userInterfaceHints != null) {
            final StringBuilder uiHints = new StringBuilder();
            for (final NwUIHint uiHint : this.userInterfaceHints){
                // NwUIHint defines no toString, so each hint prints as Object's
                // class-name-and-hash text.
                uiHints.append(uiHint.toString()).append(",\n");
            }
            // The last comma is the trailing separator, because one is appended after every hint;
            // deleting it leaves the newline in place.
            if (uiHints.indexOf(",") != -1) {
                uiHints.deleteCharAt(uiHints.lastIndexOf(","));
            }
            string.append(uiHints);
        }
        string.append("],\n");
        // StringBuilder appends the disposition via String.valueOf, so a null disposition prints
        // as the text null inside the quotes.
        string.append("\"nateDisposition\": \"").append(this.nateDisposition).append("\",\n");
        string.append("}\n");
        return string.toString();
    }
}
