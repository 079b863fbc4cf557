package net.sysaza.utilities;

/**
 * The kind of a message returned to a client.
 */
public enum ErrorType
{
    ERROR,
    WARNING,
    INFO
}
