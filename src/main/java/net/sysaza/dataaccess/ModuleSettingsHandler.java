package net.sysaza.dataaccess;

import java.util.List;
import java.util.Map;

import jakarta.ws.rs.core.MultivaluedMap;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Reads module settings (global, per org unit or custom). A module settings table (defined by its TableSchemas
 * record) holds one record {@code {"Type": "GLOBAL", ...}} and per org unit one {@code {"Type": "ORG", "OrgId", ...}};
 * a custom settings record is named by its nwId. Merged, the settings of an org unit are its record's fields over
 * the global ones, and custom settings are their record's fields over those.
 */
public class ModuleSettingsHandler
{
    private final boolean merge;

    /**
     * @param merge true to merge the settings levels into one document.
     */
    public ModuleSettingsHandler(boolean merge) throws NwException {
        this.merge = merge;
    }

    /**
     * @param ctx the user's context.
     * @param table the settings table.
     * @param params the query parameters (Type, OrgId, CustomValue).
     * @return the settings, null when none.
     * @throws NwException when Type is neither GLOBAL nor ORG, or ORG comes without OrgId.
     */
    public Document fetchSettings(NwContext ctx, String table, MultivaluedMap<String, String> params)
        throws NwException {
        String type = params.getFirst("Type");
        // The table's BdmType comes from its TableSchemas record; an undefined table throws here.
        Map.Entry<String, BdmType> entry = Map.entry(table, BdmProcessor.createBdmProcessor(ctx, table).getBdmType());
        Document settings;
        if ("GLOBAL".equals(type)) {
            settings = read(ctx, entry, new Document("Type", "GLOBAL"));
        } else if ("ORG".equals(type)) {
            String orgId = params.getFirst("OrgId");
            if (StringUtils.isEmpty(orgId)) {
                throw new NwException("Module settings of Type ORG need an OrgId");
            }
            // ORG uses the global record as base and the org record over it.
            settings = level(read(ctx, entry, new Document("Type", "GLOBAL")),
                read(ctx, entry, new Document("Type", "ORG").append("OrgId", orgId)));
        } else {
            throw new NwException("Module settings Type must be GLOBAL or ORG: " + type);
        }
        String custom = params.getFirst("CustomValue");
        // Custom settings go over whatever level was chosen; an absent or empty CustomValue skips
        // them.
        return StringUtils.isEmpty(custom) ? settings : level(settings, read(ctx, entry, new Document("nwId", custom)));
    }

    /** The settings of a level over those of its base: merged, or the level's alone. */
    private Document level(Document base, Document over) {
        // Without merge, or with no base record, the level's own record is returned even when it
        // is null.
        if (!merge || base == null) {
            return over;
        }
        // Copying keeps the base record unchanged; e.g. base {A:1, B:2} with over {B:3} gives
        // {A:1, B:3}.
        Document merged = new Document(base);
        if (over != null) {
            merged.putAll(over);
        }
        return merged;
    }

    private static Document read(NwContext ctx, Map.Entry<String, BdmType> entry, Document filter)
        throws NwException {
        // Sorting by nwId with a limit of one picks the lowest nwId when several records match;
        // the tenant filter applies only to TENANT tables.
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, entry)
            .setFilterCriteria(filter)
            .setSortOrder(List.of("nwId"))
            .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
            .setSkipTenancy(entry.getValue() != BdmType.TENANT)
            .build().execute(ctx.getDbConnection())) {
            return rs.hasNext() ? rs.next() : null;
        }
    }
}
