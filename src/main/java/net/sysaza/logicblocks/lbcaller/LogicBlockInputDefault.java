package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;

/**
 * The input of a logic block run: the record (data and version) it runs for.
 */
public class LogicBlockInputDefault
{
    /** Builds the input. */
    public static class Builder
    {
        private Document inputRecordData;
        private String inputRecordVersion;

        /** @return the record's data. */
        public Document getInputRecordData() {
            return inputRecordData;
        }

        /** @return the record's version. */
        public String getInputRecordVersion() {
            return inputRecordVersion;
        }
    }
}
