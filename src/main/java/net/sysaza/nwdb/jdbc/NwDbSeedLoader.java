package net.sysaza.nwdb.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Prepares the database when the pool is created: runs {@code db/schema.sql} for every {@link BdmType} (its
 * {@code {schema}} placeholder replaced by the schema name), then inserts the seed records listed in
 * {@code db/seed/index.txt} whose (table, nwId) is missing. Existing records are never changed.
 * <p>Each index line names a classpath file {@code db/seed/<BDMTYPE>.<TableName>.json} (blank lines and lines
 * starting with {@code #} are skipped), a JSON array of complete documents, each with an {@code nwId}; missing
 * {@code nwCreatedDate}/{@code nwLastModifiedDate} are stamped with the load time and a missing {@code nwNateId}
 * with the live NATE id.
 */
final class NwDbSeedLoader {

    private static final String SEED_DIR = "db/seed/";
    private static final long SETUP_LOCK = 0x6E77_5345_4544L;

    private NwDbSeedLoader() {
    }

    /** Creates the schemas and loads the missing seed records, in one transaction on {@code conn}. */
    static void prepare(final Connection conn) throws SQLException, NwException {
        String schemaSql = resource("db/schema.sql");
        try (Statement st = conn.createStatement()) {
            st.execute("SELECT pg_advisory_xact_lock(" + SETUP_LOCK + ")");
            for (BdmType type : BdmType.values()) {
                for (String sql : schemaSql.replace("{schema}", type.getSchema()).split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        }
        int loaded = 0;
        for (String line : resource(SEED_DIR + "index.txt").split("\n")) {
            String file = line.trim();
            if (!file.isEmpty() && !file.startsWith("#")) {
                loaded += load(conn, file);
            }
        }
        conn.commit();
        final int count = loaded;
        NwServerLogger.info(() -> "Database prepared; seed records inserted: " + count);
    }

    /** Inserts the missing records of one seed file; returns how many were inserted. */
    private static int load(final Connection conn, final String file) throws SQLException, NwException {
        int dot = file.indexOf('.');
        if (dot < 0 || !file.endsWith(".json")) {
            throw new NwException("Seed file name is not <BDMTYPE>.<TableName>.json: " + file);
        }
        final BdmType type;
        try {
            type = BdmType.valueOf(file.substring(0, dot));
        } catch (IllegalArgumentException ex) {
            throw new NwException("Seed file of an unknown BdmType: " + file, ex);
        }
        String table = file.substring(dot + 1, file.length() - ".json".length());
        String now = NwDateUtils.toISODateTimeNow();
        int inserted = 0;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + type.getRecordsTable()
                + " (table_name, nw_id, doc) VALUES (?, ?, ?::jsonb) ON CONFLICT DO NOTHING")) {
            for (Document doc : Document.parse("{\"seed\":" + resource(SEED_DIR + file) + "}")
                    .getList("seed", Document.class)) {
                String nwId = doc.getString("nwId");
                if (nwId == null || nwId.isEmpty()) {
                    throw new NwException("Seed record without nwId in " + file);
                }
                doc.putIfAbsent("nwCreatedDate", now);
                doc.putIfAbsent("nwLastModifiedDate", now);
                doc.putIfAbsent("nwNateId", NateRecordType.LIVE_NATE_ID);
                ps.setString(1, table);
                ps.setString(2, nwId);
                ps.setString(3, doc.toJson());
                inserted += ps.executeUpdate();
            }
        }
        return inserted;
    }

    private static String resource(final String path) throws NwException {
        try (InputStream in = NwDbSeedLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new NwException("Missing resource " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new NwException("Cannot read resource " + path, ex);
        }
    }
}
