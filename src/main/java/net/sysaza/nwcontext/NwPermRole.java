package net.sysaza.nwcontext;

import net.sysaza.utilities.exceptions.NwException;

/**
 * The permission checks of a context's user ({@code NwContext.getPermRole()}): they read the user's roles and the
 * security group of the table or logic block.
 */
public class NwPermRole {

    NwPermRole() {
    }

    /** Whether the user may run generation and debugging. */
    public boolean authorizeGeneration() throws NwException {
        throw new NwException("Not available before [AUTH]");
    }

    /** The logic block name when the user may run the logic block of the given security group, else null. */
    public String authorizeLogicBlockExecution(String logicBlock, String securityGroup) throws NwException {
        throw new NwException("Not available before [AUTH]");
    }
}
