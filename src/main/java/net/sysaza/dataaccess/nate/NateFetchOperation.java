package net.sysaza.dataaccess.nate;

import java.util.NoSuchElementException;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A fetch of live records (as the context's NATE container sees them) in the context's transaction, through {@link NwDbQueryStatementHighLevelBuilder}: the
 * specification's filter ({@link FetchSpecification#getFilterCriteria()}, which subclasses refine), sort, fields,
 * distinct fields, paging (limit capped at MaxFetchRecordCount, the cap also when none is given), audit and template
 * options. Group-by fields play no part in a fetch (see {@link AggregateOperation}).
 */
final class NateFetchOperation implements FetchOperation
{
    private final NwContext ctx;
    private final FetchSpecification spec;
    private boolean forUpdate;

    NateFetchOperation(final NwContext ctx, final FetchSpecification spec) {
        this.ctx = ctx;
        this.spec = spec;
    }

    @Override
    public void setForUpdate(final boolean lock) {
        this.forUpdate = lock;
    }

    /**
     * In a NATE container the container's pending records stand in for the live ones (see {@link NateService});
     * records it deleted are left out, whatever {@code includeDeleted} says.
     */
    @Override
    public ResultSet execute(final boolean includeDeleted) throws NwException {
        NwDbQueryResultSet rows = new NwDbQueryStatementHighLevelBuilder(ctx, spec.getTable())
                .setNateIds(NateService.getService().containerChain(ctx))
                .setFilterCriteria(spec.getFilterCriteria())
                .setSortOrder(spec.getSortOrder())
                .setFields(spec.getFields())
                .setDistinct(spec.getDistinct())
                .setPaging(paging(spec.getPaging()))
                .setIsAudit(spec.isAudit())
                .setIsTemplate(spec.isTemplateFetch())
                .setForUpdate(forUpdate)
                .setStreamMode(true)
                .execute(ctx.getDbConnection());
        return new NateResultSet(spec.getTable(), rows);
    }

    /** The page of a paging document {limit, offset}, its limit capped at MaxFetchRecordCount. */
    static Paging paging(final @Nullable Document paging) throws NwException {
        int max = ConfigProperties.getProperty(Integer.class, "MaxFetchRecordCount", 10000);
        if (paging == null) {
            return new Paging(max, 0);
        }
        Object limit = paging.get("limit");
        Object offset = paging.get("offset");
        if (limit != null && !(limit instanceof Number) || offset != null && !(offset instanceof Number)) {
            throw new NwSysNateException(NwSysNateException.ErrorCode.PARSE_QUERY_PARAM_FAILURE, "nwPaging");
        }
        return new Paging(limit == null ? max : (int) Math.min(((Number) limit).longValue(), max),
                offset == null ? 0 : ((Number) offset).intValue());
    }

    /** The records of a fetch as {@link NateRecord}s: PRISTINE, version = nwLastModifiedDate. */
    private static final class NateResultSet implements ResultSet
    {
        private final String table;
        private final NwDbQueryResultSet rows;

        NateResultSet(final String table, final NwDbQueryResultSet rows) {
            this.table = table;
            this.rows = rows;
        }

        @Override
        public boolean hasNext() {
            try {
                return rows.hasNext();
            } catch (NwException ex) {
                throw new NwRuntimeException(ex.getMessage(), ex);
            }
        }

        @Override
        public NateRecord next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            try {
                return NateService.record(table, rows.next(), NateDisposition.PRISTINE);
            } catch (NwException ex) {
                throw new NwRuntimeException(ex.getMessage(), ex);
            }
        }

        @Override
        public long getTotalRecordCount() throws NwException {
            return rows.getTotalRecordCount();
        }

        @Override
        public boolean getExceededMaxRecordCount() throws NwException {
            return rows.getExceededMaxRecordCount();
        }

        @Override
        public void close() throws NwException {
            rows.close();
        }
    }
}
