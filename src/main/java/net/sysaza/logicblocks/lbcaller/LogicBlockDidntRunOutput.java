package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The output of a logic block that did not run: the input record, unchanged, and no success.
 */
public class LogicBlockDidntRunOutput extends LogicBlockOutput
{
    /** @param inputRecordData the record the block was to run on. */
    public LogicBlockDidntRunOutput(@NonNull Document inputRecordData) {
        super(inputRecordData, false);
    }
}
