package net.sysaza.dataaccess.nate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A NATE container: pending record changes kept apart from the live data until committed. It is a record of table
 * {@code NateContainers} (TENANT) whose nwId is the container's nwNateId, with the fields named below; its pending
 * records are kept as {@link NateService} describes. Changes made through it are written in the transaction of the
 * context it was read in, so that {@link NwContext#commit()} persists them.
 */
public class NateContainer
{
    static final Map.Entry<String, BdmType> TABLE = Map.entry("NateContainers", BdmType.TENANT);
    static final String STATE = "NateContainerState";
    static final String NESTED = "NateContainerIsNested";
    static final String PARENT = "NateParentId";
    static final String DATA = "NateContainerData";
    static final String TYPE = "NateContainerType";
    static final String RUN_ACTION_BLOCKS = "NateRunActionBlocks";
    static final String TEMPLATE = "NateIsTemplate";
    static final String USER = "NateUserId";
    static final String TABLES = "NateTables";
    static final String LOCK_ID = "NateLockId";
    static final String LOCK_TIME = "NateLockTime";
    private static final String CLIENT_STATE = "clientState";

    private final NwContext ctx;
    private final Document doc;
    private @Nullable String lockId;

    NateContainer(final NwContext ctx, final Document doc) {
        this.ctx = ctx;
        this.doc = doc;
    }

    /**
     * Releases the lock taken by {@link NateService#getAndLockContainer}. What the context has not committed is
     * rolled back first (as closing it would do), then the release is committed.
     *
     * @param ctx the context holding the lock.
     */
    public void dbUnlock(NwContext ctx) throws NwException {
        if (lockId != null) {
            ctx.rollback("NATE container " + getNwId() + " unlocked");
            new NwDbUpdateStatementLowLevelBuilder(ctx, TABLE, new Document(LOCK_ID, null).append(LOCK_TIME, null))
                    .setPatchMode(true).setNwIdFilterCriteria(getNwId())
                    .setFilterCriteria(new Document(LOCK_ID, lockId)).build().execute(ctx.getDbConnection());
            ctx.commit();
            lockId = null;
        }
    }

    /** @return the container's id (its nwNateId). */
    public String getNwId() {
        return doc.getString("nwId");
    }

    /** @return the container's state. */
    public NateContainerState getState() {
        return NateContainerState.valueOf(doc.getString(STATE));
    }

    /**
     * Applies the container's pending changes to the live records (to its parent container's pending changes when
     * nested) and marks it COMMITTED. A refused change (record gone, changed since it was read) throws, leaving the
     * context's transaction to be rolled back.
     *
     * @param ctx the context holding the container.
     */
    public void commitContainer(NwContext ctx) throws NwException {
        checkUsable();
        NateRecordWriter writer = NateRecordWriter.live(ctx, isTemplate());
        if (isNestedContainer()) {
            writer.merge(this, NateService.getService().readContainer(ctx, getNestedContainerParentId()));
        } else {
            writer.publish(this);
        }
        set(ctx, STATE, NateContainerState.COMMITTED.name());
    }

    /**
     * Marks the container ASYNC_COMMIT_ERRORS (its asynchronous commit failed) in the context's transaction.
     *
     * @param ctx the context that committed the container.
     */
    public void markAsyncCommitErrors(NwContext ctx) throws NwException {
        set(ctx, STATE, NateContainerState.ASYNC_COMMIT_ERRORS.name());
    }

    /**
     * Detaches the container from the context (for a commit on another thread): the context no longer holds it
     * nor its lock, which go with the context cloned before.
     *
     * @param ctx the context holding the container.
     */
    public void detachContainerFromContext(NwContext ctx) throws NwException {
        ctx.setProperty(NateService.CONTAINER_KEY, null);
    }

    /** @return whether the container is nested in another one. */
    public boolean isNestedContainer() throws NwException {
        return doc.getBoolean(NESTED, false);
    }

    /** @return the id of the container this one is nested in. */
    public String getNestedContainerParentId() throws NwException {
        return doc.getString(PARENT);
    }

    /** @param runActionBlocks whether the commit runs the tables' action logic blocks. */
    public void setRunActionBlocks(boolean runActionBlocks) throws NwException {
        set(ctx, RUN_ACTION_BLOCKS, runActionBlocks);
    }

    /** @param type the container's type. */
    public void setType(NateContainerType type) throws NwException {
        set(ctx, TYPE, type.name());
    }

    /**
     * @param key the client state key.
     * @param state the client's document.
     */
    public void putClientState(String key, Document state) throws NwException {
        putState(key, state);
    }

    /**
     * @param key the client state key.
     * @param state the client's text.
     */
    public void putClientState(String key, String state) throws NwException {
        putState(key, state);
    }

    /** @param key the client state key to remove. */
    public void removeClientState(String key) throws NwException {
        putState(key, null);
    }

    /** @return {@link #getJsonDescription(List)} with the whole client state. */
    public Document getJsonDescription() {
        return getJsonDescription(List.of());
    }

    /**
     * @param clientStateKeys the client state keys to return, none for all.
     * @return nwNateId, state, type, nwCreatedDate, nwLastModifiedDate and the client state.
     */
    public Document getJsonDescription(List<String> clientStateKeys) {
        Document state = clientState();
        Document selected = new Document();
        state.forEach((key, value) -> {
            if (clientStateKeys.isEmpty() || clientStateKeys.contains(key)) {
                selected.put(key, value);
            }
        });
        return new Document("nwNateId", getNwId()).append("state", doc.getString(STATE))
                .append("type", doc.getString(TYPE)).append("nwCreatedDate", doc.getString("nwCreatedDate"))
                .append("nwLastModifiedDate", doc.getString("nwLastModifiedDate")).append(CLIENT_STATE, selected);
    }

    boolean isTemplate() {
        return doc.getBoolean(TEMPLATE, false);
    }

    /** @return the tables that have pending records in the container. */
    List<String> getTables() {
        List<String> tables = doc.getList(TABLES, String.class);
        return tables == null ? new ArrayList<>() : tables;
    }

    /** Records that the container has pending records of {@code table}. */
    void addTable(final NwContext context, final String table) throws NwException {
        List<String> tables = new ArrayList<>(getTables());
        if (!tables.contains(table)) {
            tables.add(table);
            set(context, TABLES, tables);
        }
    }

    Document doc() {
        return doc;
    }

    void setLockId(final String id) {
        this.lockId = id;
    }

    /** Refuses a container that takes no more changes (not PENDING nor ASYNC_COMMIT_ERRORS). */
    void checkUsable() throws NwException {
        NateContainerState state = getState();
        if (state != NateContainerState.PENDING && state != NateContainerState.ASYNC_COMMIT_ERRORS) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.CONTAINER_NOT_USABLE, getNwId(), state.name());
        }
    }

    /** Sets a field of the container's record in the context's transaction. */
    void set(final NwContext context, final String field, final Object value) throws NwException {
        doc.put(field, value);
        new NwDbUpdateStatementLowLevelBuilder(context, TABLE, new Document(field, value)).setPatchMode(true)
                .setNwIdFilterCriteria(getNwId()).build().execute(context.getDbConnection());
    }

    private Document clientState() {
        Document data = doc.get(DATA, Document.class);
        Document state = data == null ? null : data.get(CLIENT_STATE, Document.class);
        return state == null ? new Document() : state;
    }

    private void putState(final String key, final @Nullable Object value) throws NwException {
        Document state = new Document(clientState());
        if (value == null) {
            state.remove(key);
        } else {
            state.put(key, value);
        }
        Document data = doc.get(DATA, Document.class);
        set(ctx, DATA, new Document(data == null ? new Document() : data).append(CLIENT_STATE, state));
    }
}
