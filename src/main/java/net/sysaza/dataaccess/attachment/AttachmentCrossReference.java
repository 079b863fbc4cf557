package net.sysaza.dataaccess.attachment;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The descriptor of one attachment: a record of table AttachmentsCrossReference (AttachmentsCrossReferenceCore for
 * the attachments of TENANTCORE tables) naming the owning record (OwningSchema, OwningId) and the attachment's name,
 * unique per owning record. The bytes are kept by {@link AttachmentService}.
 */
@NwDataEnabled
public class AttachmentCrossReference {

    @NwDataField(key = "nwId", nullable = true)
    private String nwId;

    @NwDataField(key = "OwningSchema", required = true)
    private String owningTable;

    @NwDataField(key = "OwningId", required = true)
    private String owningId;

    @NwDataField(key = "AttachmentName", nullable = true)
    private String attachmentName;

    /** The v1 key of the attachment's name, read into {@link #attachmentName} when that is not given. */
    @NwDataField(key = "FileName", nullable = true)
    private String fileName;

    @NwDataField(key = "AttachmentType", nullable = true)
    private AttachmentType attachmentType = AttachmentType.FILE;

    @NwDataField(key = "Description", nullable = true)
    private String description;

    @NwDataField(key = "ContentType", nullable = true)
    private String contentType;

    @NwDataField(key = "FileSize", nullable = true)
    private Long fileSize;

    @NwDataField(key = "nwLastModifiedDate", nullable = true)
    private String lastModifiedDate;

    @NwDataPostDeserialization
    private void useFileName() {
        if (attachmentName == null) {
            attachmentName = fileName;
        }
        fileName = null;
    }

    /**
     * @param doc the descriptor's fields; the name under "AttachmentName" or "FileName"
     * @return the descriptor
     * @throws NwSysDataUtilsException when the owning record is missing or a value does not fit
     */
    public static @NonNull AttachmentCrossReference fromDoc(@NonNull Document doc) throws NwSysDataUtilsException {
        return NwDataUtils.documentToObject(AttachmentCrossReference.class, doc);
    }

    /** @return the descriptor's fields */
    public @NonNull Document toDoc() {
        return NwDataUtils.objectToDocumentUnchecked(this);
    }

    /** @return the descriptor record's nwId, null before it is stored */
    public @Nullable String getNwId() {
        return nwId;
    }

    /** @return the owning record's table */
    public String getOwningTable() {
        return owningTable;
    }

    /** @return the owning record's nwId */
    public String getOwningId() {
        return owningId;
    }

    /** @return the attachment's name */
    public String getAttachmentName() {
        return attachmentName;
    }

    /** @return the attachment's kind */
    public AttachmentType getAttachmentType() {
        return attachmentType;
    }

    /** @return the description */
    public @Nullable String getDescription() {
        return description;
    }

    /** @return the MIME type of the bytes */
    public @Nullable String getContentType() {
        return contentType;
    }

    /** @return the number of bytes */
    public @Nullable Long getFileSize() {
        return fileSize;
    }

    /** @return the descriptor's version */
    public @Nullable String getLastModifiedDate() {
        return lastModifiedDate;
    }

    /** @return the descriptor for log lines */
    public String toLogString() {
        return owningTable + "/" + owningId + "/" + attachmentName + " (" + nwId + ")";
    }
}
