package net.sysaza.dataaccess.attachment;

/**
 * The kinds of attachment; a FILE attachment holds uploaded bytes.
 */
public enum AttachmentType {
    FILE
}
