package net.sysaza.dataaccess.menus;

import jakarta.ws.rs.core.UriInfo;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The menu routes (or menu families) a user may see, loaded once, then read through the getters.
 */
public class Menus
{
    private String data;
    private int size;
    private int offset;
    private int resultSize;

    /**
     * Loads the menu routes.
     *
     * @param ctx the user's context.
     * @param uriInfo the request's query parameters.
     */
    public void getMenuRoutes(NwContext ctx, UriInfo uriInfo) throws NwException {
        throw new NwException("Not available before [V0]");
    }

    /**
     * Loads the menu families.
     *
     * @param ctx the user's context.
     */
    public void getMenuRoutesFamilies(NwContext ctx) throws NwException {
        throw new NwException("Not available before [V0]");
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
