package net.sysaza.logicblocks.lbcaller;

/**
 * The options of a logic block run (mode, block name, error handling).
 */
public class LogicBlockServiceOptions
{
    /** Builds the options. */
    public static class Builder
    {
    }
}
