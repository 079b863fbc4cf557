package net.sysaza.dataaccess.nate;

/**
 * What happened to a record in a NATE operation.
 */
public enum NateDisposition
{
    INSERTED,
    UPDATED,
    DELETED,
    PRISTINE
}
