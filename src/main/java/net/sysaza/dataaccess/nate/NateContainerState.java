package net.sysaza.dataaccess.nate;

/**
 * States of a NATE container.
 */
public enum NateContainerState
{
    PENDING,
    COMMITTED,
    DELETED,
    ASYNC_COMMIT_ERRORS,
    CANCELED
}
