package net.sysaza.logicblocks;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.NwInsert;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Test logic block: as an insert action block it inserts its record; otherwise it adds 1 to Counter and notes the
 * header-detail row it ran for in Rows.
 */
public class LbTestCounter extends LogicBlockBase {

    @Override
    public LogicBlockOutput execute(LogicBlockInput input) throws NwException {
        // Works on a copy so the input record is not changed.
        Document data = new Document(input.getInputRecordData());
        if ("create".equals(getOptions().getLbMode())) {
            // Create mode inserts the record with Counter 1 and returns it with the new nwId.
            NwInsert insert = new NwInsert(getNwContext(), input.getInputRecordSchemaName(), data.append("Counter", 1));
            insert.insert();
            return new LogicBlockOutput(data.append("nwId", insert.getInsertedId()), true);
        }
        // A missing Counter counts from 0, so the first run gives 1.
        data.put("Counter", data.get("Counter", 0) + 1);
        if (getOptions().getCurrentRow() != null) {
            // Copied because the stored list, or the List.of default, may be immutable.
            List<String> rows = new ArrayList<>(data.getList("Rows", String.class, List.of()));
            rows.add(getOptions().getCurrentRow());
            data.put("Rows", rows);
        }
        return new LogicBlockOutput(data, true);
    }
}
