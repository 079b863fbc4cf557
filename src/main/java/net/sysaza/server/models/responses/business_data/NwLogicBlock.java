/*
 * Names a logic block and carries a debug flag, both read through the NwDataField mapping.
 * logicBlockName is marked required there, while debug defaults to false and is hidden from the
 * OpenAPI docs.
 */
package net.sysaza.server.models.responses.business_data;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled()
@Schema(description = "Description of a logic block.")
public class NwLogicBlock {

    @NwDataField(key = "logicBlockName", required = true)
    private String logicBlockName;

    @NwDataField(key = "debug")
    private boolean debug = false;

    /** Getter */
    @Schema(name = "logicBlockName", description = "Logic block name.")
    public String getLogicBlockName() {
        return this.logicBlockName;
    }

    /** Getter */
    @Hidden()
    @Schema( name = "debug", defaultValue = "false")
    public boolean getDebug() {
        return this.debug;
    }

}
