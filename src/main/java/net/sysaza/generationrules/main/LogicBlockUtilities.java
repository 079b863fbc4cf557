package net.sysaza.generationrules.main;

/**
 * Names shared by the logic block runtime and the generated logic blocks.
 */
public final class LogicBlockUtilities
{
    private LogicBlockUtilities() {
    }

    /** What a logic block run does to its record; the value is the LogicBlockMode of requests. */
    public enum LogicBlockMode
    {
        CREATE,
        UPDATE,
        DELETE;

        /** @return the mode as requests and options name it: "create", "update" or "delete". */
        public String enumValueFrom() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
