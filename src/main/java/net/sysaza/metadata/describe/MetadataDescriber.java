package net.sysaza.metadata.describe;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.metadata.framework.MetadataService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Describes one metadata object: {@link #validate()} reads its record and checks that it exists and that the user
 * may read it (permission Read in its security group); then {@link #describe()} gives its description.
 * Tables are TableSchemas records, cubes records of the TENANTCORE table Cubes:
 * {@code {"CubeName", "Table", "Dimensions": [...], "Measures": [...], "SecurityGroup"}}.
 */
public abstract class MetadataDescriber {

    /** The metadata table of cubes. */
    public static final String CUBES_TABLE = "Cubes";

    protected final String key;
    protected final NwContext ctx;
    protected final Document body;
    protected Document record;
    private boolean authorized = true;

    private MetadataDescriber(final String key, final NwContext ctx, final Document body) {
        this.key = key;
        this.ctx = ctx;
        this.body = body;
    }

    /**
     * @param type the kind of object
     * @param key its name
     * @param ctx the caller's context
     * @param body the request body (the options of a table description)
     * @return the describer of the object
     */
    public static @NonNull MetadataDescriber getDescriber(final @NonNull MetadataDescribeType type,
        final @NonNull String key, final @NonNull NwContext ctx, final @Nullable Document body) {
        if (type == MetadataDescribeType.CUBE) {
            return new CubeDescriber(key, ctx, body);
        }
        return new TableDescriber(type, key, ctx, body);
    }

    /** The object's record, null when it does not exist. */
    protected abstract @Nullable Document readRecord() throws NwException;

    /**
     * Reads the object's record and checks the user's access.
     *
     * @throws NwMetadataRuntimeException when the object does not exist, the user may not read it, or the record
     *                                    cannot be read
     */
    public void validate() throws NwMetadataRuntimeException {
        try {
            record = readRecord();
            if (record == null) {
                throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_OBJECT_NOT_FOUND,
                    kind(), key);
            }
            authorized = ctx.getPermRole().authorizeRecordAction(ctx, record.getString("SecurityGroup"), false);
        } catch (NwException ex) {
            throw new NwMetadataRuntimeException(ex, NwMetadataRuntimeException.ErrorCode.DESCRIBE_OBJECT_NOT_FOUND,
                kind(), key);
        }
        if (!authorized) {
            throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_NOT_AUTHORIZED,
                kind(), key);
        }
    }

    /** The kind of object, for messages: "table" or "cube". */
    private String kind() {
        return getClass().getSimpleName().replace("Describer", "").toLowerCase();
    }

    /** @return false when {@link #validate()} found that the user may not read the object. */
    public boolean isAuthorized() {
        return authorized;
    }

    /** @return whether {@link #validate()} found the object's record. */
    public boolean objectExists() {
        return record != null;
    }

    /**
     * @return the object's description (after {@link #validate()})
     * @throws NwException when the metadata cannot be read
     */
    public abstract @NonNull MetadataDescription describe() throws NwException;

    /** Describes a table from its TableSchemas record. */
    private static final class TableDescriber extends MetadataDescriber {
        private final MetadataDescribeType type;

        private TableDescriber(final MetadataDescribeType type, final String key, final NwContext ctx,
            final Document body) {
            super(key, ctx, body);
            this.type = type;
        }

        @Override
        protected Document readRecord() throws NwException {
            return MetadataService.getFetchingService().getRecord(ctx, BdmProcessor.TABLE_SCHEMAS.getKey(),
                "TableName", key);
        }

        @Override
        public MetadataDescription describe() throws NwException {
            BdmProcessor bdm = BdmProcessor.createBdmProcessor(ctx, key, false);
            TableDescribeOptions options = type == MetadataDescribeType.TABLE_V1 || body == null
                ? NwDataUtils.documentToObject(TableDescribeOptions.class, new Document())
                : NwDataUtils.documentToObject(TableDescribeOptions.class, body);
            List<Document> fields = new ArrayList<>();
            for (DataDictBuilder field : bdm.getDataList()) {
                Document desc = new Document("FieldName", field.getName());
                if (options.includes(TableDescribeOptions.AttributeCategory.TYPE)) {
                    desc.put("FieldType", field.getType() == null ? null : field.getType().name());
                }
                if (options.includes(TableDescribeOptions.AttributeCategory.TRANSLATION)) {
                    desc.put("Translatable", field.isTranslatable());
                }
                if (options.includes(TableDescribeOptions.AttributeCategory.LOOKUP)) {
                    desc.put("LookupTable", field.getBdmReference());
                }
                fields.add(desc);
            }
            String bdmType = bdm.getBdmType().name();
            String tableType = bdm.getTableType().name();
            if (type == MetadataDescribeType.TABLE_V1) {
                return new TableDescriptionV1(key, bdmType, tableType, bdm.getSecurityGroup(),
                    bdm.getDetailSchemaList(), bdm.getJoinTables(), fields);
            }
            return new TableDescription(type, key, bdmType, tableType, bdm.getSecurityGroup(),
                bdm.getDetailSchemaList(), bdm.getJoinTables(), fields);
        }
    }

    /** Describes a cube from its Cubes record. */
    private static final class CubeDescriber extends MetadataDescriber {
        private CubeDescriber(final String key, final NwContext ctx, final Document body) {
            super(key, ctx, body);
        }

        @Override
        protected Document readRecord() throws NwException {
            return MetadataService.getFetchingService().getRecord(ctx, CUBES_TABLE, "CubeName", key);
        }

        @Override
        public MetadataDescription describe() {
            return new CubeDescription(key, record.getString("Table"),
                record.getList("Dimensions", String.class, List.of()), record.getList("Measures", String.class, List.of()));
        }
    }
}
