package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;

/**
 * A NATE container: pending record changes kept apart from the live data until committed.
 */
public class NateContainer
{
    private NateContainer() {
    }

    /**
     * Releases the lock taken by {@link NateService#getAndLockContainer}.
     *
     * @param ctx the context holding the lock.
     */
    public void dbUnlock(NwContext ctx) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /** @return the container's id (its nwNateId). */
    public String getNwId() {
        throw new NwRuntimeException("Not available before [NATE]");
    }

    /**
     * Applies the container's pending changes to the live records.
     *
     * @param ctx the context holding the container.
     */
    public void commitContainer(NwContext ctx) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /**
     * Detaches the container from the context (for a commit on another thread).
     *
     * @param ctx the context holding the container.
     */
    public void detachContainerFromContext(NwContext ctx) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /** @return whether the container is nested in another one. */
    public boolean isNestedContainer() throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /** @return the id of the container this one is nested in. */
    public String getNestedContainerParentId() throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /** @param runActionBlocks whether the commit runs the tables' action logic blocks. */
    public void setRunActionBlocks(boolean runActionBlocks) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /** @param type the container's type. */
    public void setType(NateContainerType type) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /**
     * @param key the client state key.
     * @param state the client's document.
     */
    public void putClientState(String key, Document state) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /**
     * @param key the client state key.
     * @param state the client's text.
     */
    public void putClientState(String key, String state) throws NwException {
        throw new NwException("Not available before [NATE]");
    }

    /** @param key the client state key to remove. */
    public void removeClientState(String key) throws NwException {
        throw new NwException("Not available before [NATE]");
    }
}
