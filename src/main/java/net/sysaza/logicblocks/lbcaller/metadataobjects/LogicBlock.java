package net.sysaza.logicblocks.lbcaller.metadataobjects;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A logic block's metadata record (table LogicBlocks).
 */
@NwDataEnabled()
public class LogicBlock
{
    @NwDataField(key = "SecurityGroup", nullable = true)
    private String securityGroup;

    /** @return the security group that guards running the block. */
    public String getSecurityGroup() {
        return securityGroup;
    }
}
