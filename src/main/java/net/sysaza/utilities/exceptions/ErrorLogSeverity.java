package net.sysaza.utilities.exceptions;

/**
 * The level at which an error message is written to the server log.
 */
public enum ErrorLogSeverity
{
    INFO,
    WARNING,
    ERROR
}
