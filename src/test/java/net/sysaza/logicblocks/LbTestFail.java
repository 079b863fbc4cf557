/*
 * Test logic block whose every run reports an error: it returns the input record data with one
 * LOGIC_BLOCK_FAILED message added to the output's error list, and execute itself throws nothing.
 */
package net.sysaza.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.NwSysLogicBlockException;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;

/**
 * Test logic block: reports the error "Counter too high".
 */
public class LbTestFail extends LogicBlockBase {

    @Override
    public LogicBlockOutput execute(LogicBlockInput input) {
        LogicBlockOutput output = new LogicBlockOutput(input.getInputRecordData(), true);
        output.getErrorMessages().add(new FormattedErrorMessage(
            NwSysLogicBlockException.ErrorCode.LOGIC_BLOCK_FAILED, "Counter too high"));
        return output;
    }
}
