package net.sysaza.logicblocks;

import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.utilities.GenAllLBByFilterUtility;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Generates logic blocks by a filter.
 *
 * <p>Input:</p>
 * <ul>
 *   <li>Received filter: filter to be used.</li>
 *   <li>Input record data: record data passed on with the filter.</li>
 * </ul>
 */
public class GenAllLBByFilter extends LogicBlockBase {

  @Override
  public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {
    // Passes this block's own context, with the filter and record data from the input, and returns
    // the utility's output unchanged.
    return GenAllLBByFilterUtility.generateByFilter(getNwContext(),
        logicBlockInput.getReceivedFilter(), logicBlockInput.getInputRecordData());
  }

}
