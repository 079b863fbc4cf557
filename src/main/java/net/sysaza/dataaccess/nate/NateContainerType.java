package net.sysaza.dataaccess.nate;

/**
 * Kinds of NATE container.
 */
public enum NateContainerType
{
    DEFAULT
}
