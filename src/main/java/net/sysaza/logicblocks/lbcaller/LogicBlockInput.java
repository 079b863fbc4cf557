package net.sysaza.logicblocks.lbcaller;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * What a logic block runs on: the record (data, version and table) and the filter and sort the client sent.
 */
public interface LogicBlockInput
{
    /** @return the record's data. */
    Document getInputRecordData();

    /** @return the record's version (raw, not encoded). */
    @Nullable String getInputRecordVersion();

    /** @return the record's table. */
    @Nullable String getInputRecordSchemaName();

    /** @return the filter the client sent, if any. */
    @Nullable Document getReceivedFilter();

    /** @return the sort order the client sent, if any. */
    @Nullable String getReceivedSort();
}
