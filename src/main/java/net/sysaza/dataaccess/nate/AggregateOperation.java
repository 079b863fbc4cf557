package net.sysaza.dataaccess.nate;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementHighLevelBuilder;
import net.sysaza.utilities.exceptions.NwException;

/**
 * An aggregate query on a table, computed in SQL, made by {@link NateService#createAggregateOperation}. The
 * specification gives (clients as {@code nwFilter}, {@code nwGroupBy}, {@code nwFields}, {@code nwDistinct},
 * {@code nwSort}, {@code nwPaging}):
 * <ul>
 * <li>filter: the records aggregated;</li>
 * <li>group-by fields (comma-separated): one result document per combination of their values, holding those
 * values; distinct fields group as well; without either, one document for all matching records;</li>
 * <li>fields (comma-separated): the values computed per group: {@code count(*)} (key {@code count}),
 * {@code count(F)} (records with a value in F, key {@code count_F}), {@code sum(F)}, {@code avg(F)}
 * (numbers, keys {@code sum_F}, {@code avg_F}), {@code min(F)}, {@code max(F)} (text for text, id and date-time
 * fields, numbers otherwise; keys {@code min_F}, {@code max_F}); a plain name must be a group-by field; none given:
 * {@code count(*)}. Example: {@code nwGroupBy=Region&nwFields=count(*),sum(CreditLimit)} gives
 * {@code {"Region": "West", "count": 2, "sum_CreditLimit": 3000}} per region;</li>
 * <li>sort: group-by fields or result keys (or the functions as written), '-' for descending;</li>
 * <li>paging {limit, offset}: pages the groups (limit capped at MaxFetchRecordCount); the result set's
 * {@link AggregateResultSet#getTotalRecordCount()} is the number of groups.</li>
 * </ul>
 */
public final class AggregateOperation
{
    private final NwContext ctx;
    private final FetchSpecification spec;

    AggregateOperation(final NwContext ctx, final FetchSpecification spec) {
        this.ctx = ctx;
        this.spec = spec;
    }

    /** @return the groups, one document each. */
    public AggregateResultSet execute() throws NwException {
        return new AggregateResultSet(new NwDbQueryStatementHighLevelBuilder(ctx, spec.getTable())
                .setNateIds(NateService.getService().containerChain(ctx))
                .setFilterCriteria(spec.getFilterCriteria())
                .setGroupBy(spec.getGroupBy())
                .setFields(spec.getFields())
                .setDistinct(spec.getDistinct())
                .setSortOrder(spec.getSortOrder())
                .setPaging(NateFetchOperation.paging(spec.getPaging()))
                .setIsAudit(spec.isAudit())
                .setIsTemplate(spec.isTemplateFetch())
                .buildAggregate().execute(ctx.getDbConnection()));
    }
}
