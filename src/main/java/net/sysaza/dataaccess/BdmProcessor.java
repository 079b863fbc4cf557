package net.sysaza.dataaccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.listlookups.NwTableType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * A table's metadata, read from its TableSchemas record (BdmType TENANTCORE, the same for every tenant) and
 * cached per table name. Record shape:
 * <pre>
 * {"nwId", "TableName", "BdmType": "TENANT", "Family", "Module", "TableType", "SecurityGroup", "HeaderDetail": false, "DetailTables": [],
 *  "JoinTables": [], "JoinKey": "", "InsertBlock": "", "UpdateBlock": "", "DeleteBlock": "",
 *  "Fields": [{"FieldName", "FieldType": "TEXT", "Translatable": false}]}
 * </pre>
 * TableType (an {@link NwTableType} name) is needed only for a detail table; FieldType is an {@link NwDataFieldType} name; the block fields name the table's insert/update/delete logic
 * blocks (empty: none). A header-detail table (HeaderDetail true) is the header of its DetailTables, whose records
 * point to their header record by {@code nwHeaderId}. A join table (JoinTables: the primary table, then the
 * secondary ones, all of the join table's BdmType) is read as the primary table's records, each with the fields of
 * the secondary tables' records having the same JoinKey value, named {@code <SecondaryTable>$<field>}.
 */
@NwDataEnabled
public final class BdmProcessor {

    /** The metadata table of table definitions. */
    public static final Map.Entry<String, BdmType> TABLE_SCHEMAS = Map.entry("TableSchemas", BdmType.TENANTCORE);

    /**
     * Keyed by table name only and shared by all tenants, since TableSchemas is TENANTCORE;
     * entries are never removed, only replaced by a read with useCache false.
     */
    private static final Map<String, BdmProcessor> CACHE = new ConcurrentHashMap<>();

    @NwDataField(key = "TableName", required = true)
    private String tableName;
    @NwDataField(key = "BdmType", required = true)
    private BdmType bdmType;
    @NwDataField(key = "Family")
    private String family;
    @NwDataField(key = "Module")
    private String module;
    @NwDataField(key = "TableType")
    private NwTableType tableType;
    @NwDataField(key = "SecurityGroup")
    private String securityGroup;
    @NwDataField(key = "HeaderDetail", type = NwDataFieldType.TRUEFALSE)
    private boolean headerDetail;
    /**
     * Initialised empty; getDetailSchemaList, isJoin and the field getters use these lists without
     * null checks.
     */
    @NwDataField(key = "DetailTables", type = NwDataFieldType.SUBTABLE)
    private List<String> detailTables = List.of();
    @NwDataField(key = "JoinTables", type = NwDataFieldType.SUBTABLE)
    private List<String> joinTables = List.of();
    @NwDataField(key = "JoinKey")
    private String joinKey;
    @NwDataField(key = "InsertBlock")
    private String insertBlock;
    @NwDataField(key = "UpdateBlock")
    private String updateBlock;
    @NwDataField(key = "DeleteBlock")
    private String deleteBlock;
    @NwDataField(key = "Fields", type = NwDataFieldType.SUBTABLE)
    private List<DataDictBuilder> fields = List.of();

    /**
     * Instances are built only by createBdmProcessor from a TableSchemas record.
     */
    private BdmProcessor() {
    }

    /** The metadata of {@code table} (cached). */
    public static @NonNull BdmProcessor createBdmProcessor(final @NonNull NwContext ctx, final @NonNull String table)
            throws NwException {
        return createBdmProcessor(ctx, table, true);
    }

    /**
     * The metadata of {@code table}; {@code useCache} false reads the TableSchemas record again.
     *
     * @throws NwException when the table has no TableSchemas record or it cannot be read
     */
    public static @NonNull BdmProcessor createBdmProcessor(final @NonNull NwContext ctx, final @NonNull String table,
                                                           final boolean useCache) throws NwException {
        // With useCache false the cache is bypassed for the read, but the fresh record still
        // replaces the cached one below, so later cached calls see it.
        BdmProcessor cached = useCache ? CACHE.get(table) : null;
        if (cached != null) {
            return cached;
        }
        // Tenancy is skipped because TableSchemas is TENANTCORE; the caller's connection is used
        // and stays open.
        try (NwDbQueryResultSet rs = new NwDbQueryStatementLowLevelBuilder(ctx, TABLE_SCHEMAS)
                .setFilterCriteria(new Document("TableName", table))
                .setFieldTypeMap(Map.of("TableName", NwDataFieldType.TEXT))
                .setSkipTenancy(true)
                .setPaging(Paging.LIMIT_ONE_OFFSET_ZERO)
                .build().execute(ctx.getDbConnection())) {
            if (!rs.hasNext()) {
                // Nothing is cached on failure, so a table defined later is found by the next
                // call.
                throw new NwException("Table " + table + " is not defined (no TableSchemas record)");
            }
            BdmProcessor bdm = NwDataUtils.documentToObject(BdmProcessor.class, rs.next());
            // Two first calls may both read and put; the later put wins, and both came from the
            // same record.
            CACHE.put(table, bdm);
            return bdm;
        }
    }

    /** The table's name. */
    public @NonNull String getbdmName() {
        return tableName;
    }

    /** The family the table belongs to. */
    public String getFamily() {
        return family;
    }

    /** The module the table belongs to. */
    public String getModule() {
        return module;
    }

    /** The table's shape: the record's TableType, else Header, Join or Table. */
    public @NonNull NwTableType getTableType() {
        if (tableType != null) {
            return tableType;
        }
        // Precedence: an explicit TableType, then HeaderDetail, then non-empty JoinTables; a table
        // that is both header and join reports Header.
        return headerDetail ? NwTableType.Header : isJoin() ? NwTableType.Join : NwTableType.Table;
    }

    /** The fields a lookup of this table shows: all of its fields, as copies. */
    public @NonNull List<DataDictBuilder> getTableLookupList() {
        return getDataList();
    }

    /** The BdmType (schema) holding the table's records. */
    public @NonNull BdmType getBdmType() {
        return bdmType;
    }

    /** Whether the table is the header of a header-detail pair. */
    public boolean getHeaderDetail() {
        return headerDetail;
    }

    /** The header table of a header-detail table: the table itself. */
    public @NonNull String getHeaderSchema() {
        return tableName;
    }

    /** The detail tables of a header-detail table (empty for other tables). */
    public @NonNull List<String> getDetailSchemaList() {
        // DetailTables is ignored unless HeaderDetail is true.
        return headerDetail ? detailTables : List.of();
    }

    /** Whether the table has an insert logic block. */
    public boolean getHasInsertBlock() {
        // A null or empty block name both mean no block.
        return insertBlock != null && !insertBlock.isEmpty();
    }

    /** Whether the table has an update logic block. */
    public boolean getHasUpdateBlock() {
        return updateBlock != null && !updateBlock.isEmpty();
    }

    /** Whether the table has a delete logic block. */
    public boolean getHasDeleteBlock() {
        return deleteBlock != null && !deleteBlock.isEmpty();
    }

    /** The name of the table's insert, update or delete logic block ("Insert", "Update", "Delete"). */
    public String getActionBlock(final @NonNull String action) {
        return switch (action) {
            case "Insert" -> insertBlock;
            case "Update" -> updateBlock;
            // Any action other than "Insert" or "Update" yields the delete block.
            default -> deleteBlock;
        };
    }

    /** Whether the table joins other tables. */
    public boolean isJoin() {
        return !joinTables.isEmpty();
    }

    /** The joined tables, the primary first. */
    public @NonNull List<String> getJoinTables() {
        return joinTables;
    }

    /** The primary table of a join table. */
    public @NonNull String getPrimaryJoinTable() {
        // Throws IndexOutOfBoundsException for a table with no JoinTables; call only when isJoin
        // is true.
        return joinTables.get(0);
    }

    /** The field that joins the records of a join table's tables. */
    public String getJoinKey() {
        return joinKey;
    }

    /** The security group whose permissions guard the table. */
    public String getSecurityGroup() {
        return securityGroup;
    }

    /** The table's fields, in the order of its TableSchemas record, as copies (callers may mark them). */
    public @NonNull List<DataDictBuilder> getDataList() {
        // Copies, so callers marking fields do not change the cached instance every caller shares.
        return fields.stream().map(DataDictBuilder::new).collect(Collectors.toList());
    }

    /** The fields holding translatable text. */
    public @NonNull List<DataDictBuilder> getTranslatableFields() {
        // Unlike getDataList, these are the cached field objects themselves, not copies.
        return fields.stream().filter(DataDictBuilder::isTranslatable).collect(Collectors.toList());
    }

    /** The type of each typed field, by field name. */
    public @NonNull Map<String, NwDataFieldType> getFieldTypeMap() {
        Map<String, NwDataFieldType> types = new HashMap<>();
        for (DataDictBuilder field : fields) {
            // Fields with no type are left out, so a missing key means no type is known.
            if (field.getType() != null) {
                types.put(field.getName(), field.getType());
            }
        }
        return types;
    }
}
