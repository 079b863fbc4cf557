package net.sysaza.optin;

import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A feature a tenant has opted in to or out of: a record of the TENANT table {@value #TABLE} (Feature, Enabled).
 */
public final class OptInFeature {

    /** Table of the opt-in records. */
    public static final String TABLE = "OptInFeatures";

    private final boolean enabled;

    private OptInFeature(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param ctx the context; its tenant's record is read.
     * @param name the feature name.
     * @return the tenant's record of the feature, null when it has none.
     * @throws NwRuntimeException when the record cannot be read
     */
    public static @Nullable OptInFeature getOptInFeature(final @NonNull NwContext ctx, final @NonNull String name) {
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.TENANT);
             NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, Map.entry(TABLE, BdmType.TENANT))
                 .setFilterCriteria(new Document("Feature", name))
                 .setFieldTypeMap(Map.of("Feature", NwDataFieldType.TEXT))
                 .build()
                 .execute(conn)) {
            return rs.hasNext() ? new OptInFeature(Boolean.TRUE.equals(rs.next().get("Enabled"))) : null;
        } catch (NwException ex) {
            throw new NwRuntimeException("Opt-in feature " + name + " cannot be read: " + ex.getMessage(), ex);
        }
    }

    /** @return true when the feature is enabled. */
    public boolean isEnabled() {
        return enabled;
    }
}
