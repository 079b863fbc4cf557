/*
 * Each record sits in a JSONB doc column beside table_name and nw_id, so a field becomes a doc
 * path in the SQL and every literal goes to the bind list in placeholder order. The string tests
 * compare exact SQL, so any change in clause order or casts shows up here. The round trip swaps
 * the static database settings for a scratch database and restores them in finally.
 */
package net.sysaza.nwdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbUpdateStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.Paging;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/** The filter-to-SQL translation: SQL text and bind values, then a round trip on the local PostgreSQL. */
class NwDbFilterTranslatorTest {

    /**
     * Name is typed TEXT and compares as extracted text, Due is typed DATETIME and compares
     * through a timestamptz cast, and any other field compares as jsonb with a cast chosen from
     * the literal's Java type.
     */
    private static final Map<String, NwDataFieldType> TYPES = Map.of("Name", NwDataFieldType.TEXT,
            "Due", NwDataFieldType.DATETIME);
    /**
     * Items rows live in the TENANT schema's records table and are picked by a table_name bind.
     */
    private static final Map.Entry<String, BdmType> ITEMS = Map.entry("Items", BdmType.TENANT);

    private static String sql(String filterJson, List<Object> binds) throws NwException {
        return NwDbFilterTranslator.filter(Document.parse(filterJson), TYPES, binds);
    }

    @Test
    void equalityByFieldType() throws NwException {
        List<Object> binds = new ArrayList<>();
        // Name uses ->> with a plain placeholder, 5 becomes numeric and true boolean, the dotted
        // Sub.Key becomes nested ->, null becomes IS NULL with no bind, nwId maps to the nw_id
        // column and the untyped Code is cast to text, so six keys give five binds.
        assertEquals("(doc->>'Name' = ? AND doc->'Qty' = to_jsonb(?::numeric) AND doc->'Active' = "
                + "to_jsonb(?::boolean) AND doc->'Sub'->>'Key' IS NULL AND nw_id = ? AND doc->'Code' = "
                + "to_jsonb(?::text))",
                sql("{'Name': 'a', 'Qty': 5, 'Active': true, 'Sub.Key': null, 'nwId': 'id1', 'Code': 'c'}", binds));
        assertEquals(List.of("a", 5, true, "id1", "c"), binds);
    }

    @Test
    void logicalInEmptyAndComparisons() throws NwException {
        List<Object> binds = new ArrayList<>();
        // $in expands to an OR of equalities, $empty '' matches a missing or empty field through
        // COALESCE and $empty false negates that, and two operators on one field are joined by AND
        // in their order.
        assertEquals("(((doc->>'Name' = ? OR doc->>'Name' = ?) OR COALESCE(doc->>'Note', '') = '') AND "
                + "(doc->'Qty' > to_jsonb(?::numeric) AND doc->'Qty' <= to_jsonb(?::numeric)) AND "
                + "((doc->>'Due')::timestamptz >= ?::timestamptz AND (doc->>'Due')::timestamptz < ?::timestamptz) AND "
                + "COALESCE(doc->>'Note', '') <> '')",
                sql("{'$or': [{'Name': {'$in': ['x', 'y']}}, {'Note': {'$empty': ''}}],"
                        + " 'Qty': {'$gt': 1, '$lte': 5.5}, 'Due': {'$gte': '2024-01-01', '$lt': '2025-01-01'},"
                        + " 'Note': {'$empty': false}}", binds));
        assertEquals(List.of("x", "y", 1, 5.5, "2024-01-01", "2025-01-01"), binds);
        // The list still holds the six earlier binds; empty $and gives TRUE, empty $or and empty
        // $in give FALSE, and none adds a bind.
        assertEquals("(TRUE AND FALSE AND FALSE)", sql("{'$and': [], '$or': [], 'Name': {'$in': []}}", binds));
        // An unknown operator, an $or that is not a list and a field name with a single quote all
        // throw; field names are written into the SQL between single quotes.
        assertThrows(NwException.class, () -> sql("{'Name': {'$regex': 'a'}}", binds));
        assertThrows(NwException.class, () -> sql("{'$or': {'Name': 'a'}}", binds));
        assertThrows(NwException.class, () -> sql("{\"Na'me\": 'a'}", binds));
    }

    @Test
    void queryWithSortPagingAndTenancy() throws NwException {
        NwContext ctx = new NwUserContextBuilder("tester").setTenant("T1").build();
        NwDbQueryStatement query = new NwDbQueryStatementLowLevelBuilder(ctx, ITEMS).setFieldTypeMap(TYPES)
                .setFilterCriteria(new Document("Qty", 3)).setNwIdFilterCriteria("id1")
                .setSortOrder(List.of("Name", "-Due", "-Qty")).setPaging(new Paging(10, 20)).setForUpdate(true)
                .build();
        // The fixed clauses come first (table name, nw_id, tenant stripe), then the filter; a
        // leading minus sorts DESC, Due sorts by its cast, Paging(10, 20) gives LIMIT 10 OFFSET
        // 20, and setForUpdate adds FOR UPDATE.
        assertEquals("SELECT doc FROM nw_tenant.records WHERE table_name = ? AND nw_id = ? AND "
                + "doc->>'nwTenantStripe' = ? AND doc->'Qty' = to_jsonb(?::numeric) ORDER BY doc->>'Name', "
                + "(doc->>'Due')::timestamptz DESC, doc->'Qty' DESC LIMIT ? OFFSET ? FOR UPDATE", query.sql);
        // Binds follow the placeholders: table name, id, tenant, filter value, limit, offset.
        assertEquals(List.of("Items", "id1", "T1", 3, 10, 20), query.binds);

        // Skipping tenancy drops the stripe clause, and a system user's context yields the same
        // SQL without that setting.
        NwDbQueryStatement allTenants = new NwDbQueryStatementLowLevelBuilder(ctx, ITEMS).setSkipTenancy(true).build();
        assertEquals("SELECT doc FROM nw_tenant.records WHERE table_name = ?", allTenants.sql);
        NwContext system = new NwUserContextBuilder("system").build();
        assertEquals(allTenants.sql, new NwDbQueryStatementLowLevelBuilder(system, ITEMS).build().sql);
    }

    @Test
    void roundTripOnPostgres() throws Exception {
        String scratch = "nwdb_filter_test";
        String oldDb = ConfigProperties.getDb();
        String oldUser = ConfigProperties.getGUser();
        String oldPwd = ConfigProperties.getGPwd();
        // Run on the nwtest database, because PostgreSQL cannot drop the database a session is
        // connected to.
        admin("DROP DATABASE IF EXISTS " + scratch, "CREATE DATABASE " + scratch);
        ConfigProperties.setDb("jdbc:postgresql://localhost:5432/" + scratch);
        ConfigProperties.setGUser("nw");
        ConfigProperties.setGPwd("nw");
        try (NwContext t1 = new NwUserContextBuilder("tester").setTenant("T1").build();
             NwContext t2 = new NwUserContextBuilder("tester").setTenant("T2").build();
             NwDbConnection conn = NwDbConnection.getUncachedConnection(t1, BdmType.TENANT)) {
            // The script's {schema} placeholder becomes nw_tenant and the text is split on every
            // semicolon, so no statement may hold one inside it; the blank piece after the last
            // one is skipped.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("db/schema.sql");
                 Statement st = conn.getJdbcConnection().createStatement()) {
                for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replace("{schema}", "nw_tenant").split(";")) {
                    if (!ddl.isBlank()) {
                        st.execute(ddl);
                    }
                }
            }
            // Its id is kept for the delete at the end; the T2 row below checks that tenancy hides
            // other tenants' records.
            String appleId = new NwDbInsertStatement(t1, ITEMS, Document.parse(
                    "{'Name': 'apple', 'Qty': 3, 'Due': '2024-01-01T00:00:00.000Z', 'Note': ''}"))
                    .execute(conn).getString("nwId");
            new NwDbInsertStatement(t1, ITEMS, Document.parse("{'Name': 'banana', 'Qty': 10, 'Due': '2024-06-01T00:00Z'}"))
                    .execute(conn);
            new NwDbInsertStatement(t1, ITEMS, Document.parse("{'Name': 'cherry', 'Qty': 7, 'Note': 'x'}")).execute(conn);
            new NwDbInsertStatement(t2, ITEMS, Document.parse("{'Name': 'apple', 'Qty': 1}")).execute(conn);

            // setSortOrder replaces the helper's Name sort: Qty 10, 7, 3 gives banana, cherry,
            // apple, and the T2 apple stays hidden.
            assertEquals(List.of("banana", "cherry", "apple"), names(conn, query(t1, "{}").setSortOrder(List.of("-Qty"))));
            assertEquals(List.of("apple", "cherry"),
                    names(conn, query(t1, "{'Name': {'$in': ['apple', 'cherry']}, 'Qty': {'$gt': 2}}")));
            // Matches apple with an empty Note and banana with none; cherry's non-empty Note
            // fails.
            assertEquals(List.of("apple", "banana"), names(conn, query(t1, "{'Note': {'$empty': ''}}")));
            // Cherry has no Due and apple's is before March, so only banana passes.
            assertEquals(List.of("banana"), names(conn, query(t1, "{'Due': {'$gte': '2024-03-01T00:00:00.000Z'}}")));
            assertEquals(List.of("apple", "cherry"),
                    names(conn, query(t1, "{'$or': [{'Qty': {'$lte': 3}}, {'Name': 'cherry'}]}")));
            // Sorted by Name, Paging(1, 1) skips one row and takes one: banana.
            assertEquals(List.of("banana"), names(conn, query(t1, "{}").setPaging(new Paging(1, 1))));
            assertEquals(List.of("apple", "apple"), names(conn, query(t1, "{'Name': 'apple'}").setSkipTenancy(true)));

            // Patch mode sets Qty on the single match and returns the row count 1.
            assertEquals(1, new NwDbUpdateStatementLowLevelBuilder(t1, ITEMS, new Document("Qty", 4))
                    .setFilterCriteria(new Document("Name", "cherry")).setFieldTypeMap(TYPES).setPatchMode(true)
                    .build().execute(conn));
            assertEquals(List.of("cherry"), names(conn, query(t1, "{'Qty': 4}")));
            assertEquals(1, new NwDbDeleteStatementLowLevelBuilder(t1, ITEMS).setNwIdFilterCriteria(appleId)
                    .build().execute(conn));
            assertEquals(List.of("banana", "cherry"), names(conn, query(t1, "{}")));
        } finally {
            // The try's resources, the uncached connection included, are closed before finally
            // runs, and the settings are restored before the drop.
            ConfigProperties.setDb(oldDb);
            ConfigProperties.setGUser(oldUser);
            ConfigProperties.setGPwd(oldPwd);
            admin("DROP DATABASE IF EXISTS " + scratch);
        }
    }

    /**
     * The Name sort makes the result order fixed for the list comparisons.
     */
    private static NwDbQueryStatementLowLevelBuilder query(NwContext ctx, String filterJson) {
        return new NwDbQueryStatementLowLevelBuilder(ctx, ITEMS).setFieldTypeMap(TYPES)
                .setFilterCriteria(Document.parse(filterJson)).setSortOrder(List.of("Name"));
    }

    private static List<String> names(NwDbConnection conn, NwDbQueryStatementLowLevelBuilder builder)
            throws NwException {
        List<String> names = new ArrayList<>();
        // try-with-resources closes the result set even when reading fails.
        try (NwDbQueryResultSet rs = builder.build().execute(conn)) {
            while (rs.hasNext()) {
                names.add(rs.next().getString("Name"));
            }
        }
        return names;
    }

    private static void admin(String... statements) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/nwtest", "nw", "nw");
             Statement st = conn.createStatement()) {
            for (String sql : statements) {
                st.execute(sql);
            }
        }
    }
}
