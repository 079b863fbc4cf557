package net.sysaza.dataaccess.workflow;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * Translates between user names and the nwIds of user records (CLOUDAUTH Users), as workflow records use both.
 */
public final class WorkflowUserUtils {

    private WorkflowUserUtils() {
    }

    /**
     * @param ctx the caller's context (its tenant's user).
     * @param userName the user name.
     * @return the nwId of the user record.
     * @throws NwException BadUserCredentials when the tenant has no such user.
     */
    public static String getIdFromUserName(NwContext ctx, String userName) throws NwException {
        return AuthenticationHandler.getUserRecord(userName, ctx.getTenant(), false).getString("nwId");
    }

    /**
     * @param ctx the caller's context.
     * @param userId the nwId of the user record.
     * @return the user name.
     * @throws NwException UserDocNull when there is no such user.
     */
    public static String getUsernameFromId(NwContext ctx, String userId) throws NwException {
        return AuthenticationHandler.getUserRecordById(userId).getString("UserName");
    }
}
