package net.sysaza.logicblocks.lbcaller;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The result of a logic block run: the record data it leaves (handed on to the next block), its messages, its
 * user-interface hints and whether it succeeded.
 */
public class LogicBlockOutput
{
    private final Document outputRecordData;
    private final List<FormattedErrorMessage> errorMessages = new ArrayList<>();
    private final List<InterfaceHints> uiHints = new ArrayList<>();
    private final boolean success;

    /**
     * @param outputRecordData the record data after the run.
     * @param success whether the block ran and succeeded.
     */
    public LogicBlockOutput(@NonNull Document outputRecordData, boolean success) {
        this.outputRecordData = outputRecordData;
        this.success = success;
    }

    /** @return the record data after the run. */
    public @NonNull Document getOutputRecordData() {
        return outputRecordData;
    }

    /** @return the messages of the run (add to it). */
    public @NonNull List<FormattedErrorMessage> getErrorMessages() {
        return errorMessages;
    }

    /** @return the user-interface hints of the run (add to it). */
    public @NonNull List<InterfaceHints> getUiHints() {
        return uiHints;
    }

    /** @return true when the block ran and reported no error. */
    public boolean isSuccess() {
        return success && errorMessages.stream().noneMatch(FormattedErrorMessage::isError);
    }
}
