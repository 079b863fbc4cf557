package net.sysaza.dataaccess.attachment;

import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An attachment as the attachment listings show it (the v1 form: the name under FileName).
 */
@NwDataEnabled
@Schema(description = "An attachment of a record")
public class LegacyAttachmentDescriptor {

    /**
     * Null when the descriptor has not yet been stored.
     */
    @NwDataField(key = "nwId", nullable = true)
    @Schema(description = "Id of the attachment's cross-reference record")
    private String nwId;

    /**
     * The attachment's name, kept under the v1 key FileName.
     */
    @NwDataField(key = "FileName")
    @Schema(description = "Name of the attachment")
    private String fileName;

    @NwDataField(key = "OwningSchema")
    @Schema(description = "Table of the owning record")
    private String owningSchema;

    @NwDataField(key = "OwningId")
    @Schema(description = "Id of the owning record")
    private String owningId;

    @NwDataField(key = "Description", nullable = true)
    @Schema(description = "Description")
    private String description;

    @NwDataField(key = "ContentType", nullable = true)
    @Schema(description = "MIME type of the content")
    private String contentType;

    @NwDataField(key = "FileSize", nullable = true)
    @Schema(description = "Size of the content in bytes")
    private Long fileSize;

    @NwDataField(key = "nwLastModifiedDate", nullable = true)
    @Schema(description = "Version of the attachment")
    private String lastModifiedDate;

    /**
     * @param xref an attachment's descriptor
     * @return its listing form
     */
    public static @NonNull LegacyAttachmentDescriptor fromCrossReference(@NonNull AttachmentCrossReference xref) {
        // Every descriptor field is copied except the attachment type, which this form has no
        // field for.
        LegacyAttachmentDescriptor desc = new LegacyAttachmentDescriptor();
        desc.nwId = xref.getNwId();
        // The descriptor's name may itself have been read from a FileName key when AttachmentName
        // was absent, through its post-deserialization step.
        desc.fileName = xref.getAttachmentName();
        desc.owningSchema = xref.getOwningTable();
        desc.owningId = xref.getOwningId();
        desc.description = xref.getDescription();
        desc.contentType = xref.getContentType();
        desc.fileSize = xref.getFileSize();
        desc.lastModifiedDate = xref.getLastModifiedDate();
        return desc;
    }

    /** @return the listing form as a document */
    public @NonNull Document toDoc() {
        // The keys are the NwDataField keys, so the name comes out as FileName and the owning
        // table as OwningSchema.
        return NwDataUtils.objectToDocumentUnchecked(this);
    }
}
