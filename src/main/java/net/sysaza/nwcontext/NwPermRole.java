package net.sysaza.nwcontext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * The permission checks of a context's user ({@code NwContext.getPermRole()}): they read the user's roles (from the
 * token; for a context without token, the default roles of the user record) and the security group of the table or
 * logic block. Security groups are records of the tenant's table {@value #SECURITY_GROUPS_TABLE} (BdmType TENANT):
 * {@code {"SecurityGroup": "Sales", "Roles": [{"Role": "Clerk", "Permissions": ["Read", "Modify", "Export",
 * "Execute"]}]}}. The role {@value #ADMINISTRATOR} passes every check, as does a context that skips all security.
 */
public class NwPermRole {

    /** The role that passes every check. */
    public static final String ADMINISTRATOR = "Administrator";
    /** The table of the security groups. */
    public static final String SECURITY_GROUPS_TABLE = "SecurityGroups";
    /** The security group whose "Generate" permission allows generation and debugging. */
    public static final String SYSTEM_SECURITY_GROUP = "System";
    private static final Map.Entry<String, BdmType> SECURITY_GROUPS = Map.entry(SECURITY_GROUPS_TABLE, BdmType.TENANT);
    /** The readModify value of an attachment change (AttachmentEndpoints passes 3 to read, 4 to modify). */
    private static final int MODIFY = 4;

    private final NwContext ctx;

    NwPermRole(NwContext ctx) {
        this.ctx = ctx;
    }

    /** Whether the user may run generation and debugging: permission "Generate" in security group "System". */
    public boolean authorizeGeneration() throws NwException {
        return isPermitted(ctx, SYSTEM_SECURITY_GROUP, "Generate");
    }

    /** The logic block name when the user may run logic blocks of the security group ("Execute"), else null. */
    public String authorizeLogicBlockExecution(String logicBlock, String securityGroup) throws NwException {
        return isPermitted(ctx, securityGroup, "Execute") ? logicBlock : null;
    }

    /** Whether the user may read ("Read") or modify ("Modify") the attachments of a table of the security group. */
    public boolean authorizeAttachmentAction(NwContext nwCtx, String schema, String securityGroup, int readModify)
        throws NwException {
        return isPermitted(nwCtx, securityGroup, readModify == MODIFY ? "Modify" : "Read");
    }

    /** Whether the user may export the records of a table of the security group ("Export"). */
    public boolean authorizeExport(NwContext nwCtx, String table, String securityGroup) throws NwException {
        return isPermitted(nwCtx, securityGroup, "Export");
    }

    /** Whether the user may read ("Read") or change ("Modify") the records of a table of the security group. */
    public boolean authorizeRecordAction(NwContext nwCtx, String securityGroup, boolean modify) throws NwException {
        return isPermitted(nwCtx, securityGroup, modify ? "Modify" : "Read");
    }

    private static boolean isPermitted(NwContext nwCtx, String securityGroup, String permission) throws NwException {
        if (nwCtx.shouldSkipAllSecurity()) {
            return true;
        }
        List<String> roles = userRoles(nwCtx);
        if (roles.contains(ADMINISTRATOR)) {
            return true;
        }
        if (StringUtils.isEmpty(securityGroup)) {
            return false;
        }
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(nwCtx, SECURITY_GROUPS)
            .setFilterCriteria(new Document("SecurityGroup", securityGroup))
            .setFieldTypeMap(Map.of("SecurityGroup", NwDataFieldType.TEXT))
            .build()
            .execute(nwCtx.getDbConnection())) {
            while (rs.hasNext()) {
                for (Document role : rs.next().getList("Roles", Document.class, List.of())) {
                    if (roles.contains(role.getString("Role"))
                        && role.getList("Permissions", String.class, List.of()).contains(permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static List<String> userRoles(NwContext nwCtx) throws NwException {
        JwtTokenHandler token = nwCtx.getToken();
        if (token == null) {
            return JwtTokenHandler.setUserRolesFromUserDoc(AuthenticationHandler.getUserRecord(nwCtx.getUser()),
                JwtTokenHandler.RoleType.Default, nwCtx.getZone());
        }
        return StringUtils.isEmpty(token.getUserRole()) ? new ArrayList<>()
            : Arrays.asList(token.getUserRole().split("\\s*,\\s*"));
    }
}
