package net.sysaza.dataaccess.menus;

import java.util.ArrayList;
import java.util.List;

import jakarta.ws.rs.core.UriInfo;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDocumentUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The menu routes (or menu families) a user may see, loaded once, then read through the getters. Menu routes are
 * records of the TENANTCORE metadata table {@code MenuRoutes} ({@code {"Route", "Family", "Label", ...}}), the same
 * for every tenant, in the order of family and route; a menu family is a distinct {@code Family} value.
 */
public class Menus
{
    private String data;
    private int size;
    private int offset;
    private int resultSize;

    /**
     * Loads the menu routes of the page that the query parameter {@code nwPaging} ({@code {"limit", "offset"}})
     * asks for; the limit is at most MaxFetchRecordCount.
     *
     * @param ctx the user's context.
     * @param uriInfo the request's query parameters.
     */
    public void getMenuRoutes(NwContext ctx, UriInfo uriInfo) throws NwException {
        String json = uriInfo.getQueryParameters().getFirst("nwPaging");
        Document page;
        try {
            page = json == null ? new Document() : Document.parse(json);
        } catch (RuntimeException ex) {
            throw new NwException("Invalid JSON query parameter: " + json, ex);
        }
        int max = ConfigProperties.getProperty(Integer.class, "MaxFetchRecordCount", 10000);
        Paging paging = new Paging(Math.min(page.get("limit", max), max), page.get("offset", 0));
        load(ctx, new NwDbQueryStatementHighLevelBuilder(ctx, "MenuRoutes").setSortOrder(List.of("Family", "Route"))
            .setPaging(paging), paging.getOffset());
    }

    /**
     * Loads the menu families.
     *
     * @param ctx the user's context.
     */
    public void getMenuRoutesFamilies(NwContext ctx) throws NwException {
        load(ctx, new NwDbQueryStatementHighLevelBuilder(ctx, "MenuRoutes").setDistinct(List.of("Family"))
            .setSortOrder(List.of("Family")), 0);
    }

    private void load(NwContext ctx, NwDbQueryStatementHighLevelBuilder query, int first) throws NwException {
        List<Document> entries = new ArrayList<>();
        try (NwDbQueryResultSet rs = query.setSkipTenancy(true).execute(ctx.getDbConnection())) {
            while (rs.hasNext()) {
                entries.add(rs.next());
            }
            resultSize = (int) rs.getTotalRecordCount();
        }
        data = NwDocumentUtils.docListToJson(entries);
        size = entries.size();
        offset = first;
    }

    /** @return the loaded entries as JSON. */
    public String getData() {
        return data;
    }

    /** @return the number of entries loaded. */
    public int getSize() {
        return size;
    }

    /** @return the offset of the first entry loaded. */
    public int getOffset() {
        return offset;
    }

    /** @return the number of entries in all. */
    public int getResultSize() {
        return resultSize;
    }
}
