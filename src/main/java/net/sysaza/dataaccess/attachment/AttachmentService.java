package net.sysaza.dataaccess.attachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.FetchOperation;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.endpoints.NwEndpointException;
import net.sysaza.utilities.NwMimeTypeUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Attachments of records. Descriptors are {@link AttachmentCrossReference} records, written through
 * {@link NateService}; the bytes of each are a row of table {@code attachment_content} (bytea, keyed by the
 * descriptor's nwId) in the descriptor table's schema. Both are written in the context's transaction, which the caller
 * commits. The callers check the user's rights on the owning table; the descriptor records are read and written
 * without further checks. {@link #getNateService()} works in the context's NATE container (a descriptor change is
 * pending until the container is committed); {@link #getService()} always on the live records.
 */
public final class AttachmentService {

    /** The descriptor table of the attachments of tenant data. */
    public static final String XREF_TABLE = "AttachmentsCrossReference";
    /** The descriptor table of the attachments of TENANTCORE tables. */
    public static final String XREF_CORE_TABLE = "AttachmentsCrossReferenceCore";

    private static final AttachmentService SERVICE = new AttachmentService(false);
    private static final AttachmentService NATE_SERVICE = new AttachmentService(true);

    private final boolean inContainer;

    private AttachmentService(boolean inContainer) {
        this.inContainer = inContainer;
    }

    /** @return the service working on the live records */
    public static @NonNull AttachmentService getService() {
        return SERVICE;
    }

    /** @return the service working in the context's NATE container */
    public static @NonNull AttachmentService getNateService() {
        return NATE_SERVICE;
    }

    /**
     * @param ctx the context
     * @param table the owning table
     * @param id the owning record's nwId
     * @return the record's attachments, by name
     * @throws NwException when the read fails
     */
    public @NonNull List<AttachmentCrossReference> getDescriptorListing(NwContext ctx, String table, String id)
        throws NwException {
        return find(ctx, xrefTable(ctx, table), new Document("OwningSchema", table).append("OwningId", id));
    }

    /**
     * @param ctx the context
     * @param schema the owning table, or a descriptor table (then {@code id} is the descriptor's nwId)
     * @param id the owning record's (or descriptor's) nwId
     * @param name the attachment's name; null for the record's first attachment
     * @return the descriptor, null when there is none
     * @throws NwException when the read fails
     */
    public @Nullable AttachmentCrossReference getDescriptor(NwContext ctx, String schema, String id,
        @Nullable String name) throws NwException {
        Document filter;
        String table;
        if (StringUtils.equalsAny(schema, XREF_TABLE, XREF_CORE_TABLE)) {
            table = schema;
            filter = new Document("nwId", id);
        } else {
            table = xrefTable(ctx, schema);
            filter = new Document("OwningSchema", schema).append("OwningId", id);
            if (name != null) {
                filter.append("AttachmentName", name);
            }
        }
        List<AttachmentCrossReference> found = find(ctx, table, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Stores an attachment, replacing the bytes and fields of one of the same name.
     * @param ctx the context
     * @param xref the descriptor (owning record, name and fields)
     * @param input the bytes; null keeps those stored (none for a new attachment)
     * @throws NwException when the write fails
     */
    public void uploadAttachment(NwContext ctx, AttachmentCrossReference xref, @Nullable InputStream input)
        throws NwException {
        byte[] bytes = null;
        Document fields = xref.toDoc();
        fields.remove("nwId");
        fields.remove("nwLastModifiedDate");
        if (input != null) {
            try (InputStream in = input) {
                bytes = in.readAllBytes();
            } catch (IOException ex) {
                throw new NwException("Reading the upload of " + xref.toLogString() + " failed", ex);
            }
            fields.put("FileSize", (long) bytes.length);
            fields.put("ContentType", NwMimeTypeUtils.getMimeTypeFromFileName(xref.getAttachmentName()));
        }
        String table = xrefTable(ctx, xref.getOwningTable());
        AttachmentCrossReference old = getDescriptor(ctx, xref.getOwningTable(), xref.getOwningId(),
            xref.getAttachmentName());
        NateRecord.Builder rec = new NateRecord.Builder().table(table).dataDocument(fields);
        NateRecord stored = write(ctx, () -> old == null
            ? NateService.getService().createInsertOperation(ctx, rec.build()).execute()
            : NateService.getService().createUpdateOperation(ctx, rec.nwId(old.getNwId()).build()).execute());
        String nwId = stored.getDataDocument().getString("nwId");
        if (bytes != null) {
            execute(ctx, table, "INSERT INTO %s (xref_id, content) VALUES (?, ?) ON CONFLICT (xref_id)"
                + " DO UPDATE SET content = EXCLUDED.content", nwId, bytes);
        }
    }

    /**
     * Changes the fields of an attachment's descriptor.
     * @param ctx the context
     * @param xref the owning record, the name and the fields to change
     * @throws NwException when there is no such attachment or the write fails
     */
    public void updateAttachment(NwContext ctx, AttachmentCrossReference xref) throws NwException {
        AttachmentCrossReference old = requireDescriptor(ctx, xref.getOwningTable(), xref.getOwningId(),
            xref.getAttachmentName());
        Document fields = xref.toDoc();
        List.of("nwId", "nwLastModifiedDate", "FileSize", "ContentType").forEach(fields::remove);
        write(ctx, () -> NateService.getService().createUpdateOperation(ctx, new NateRecord.Builder()
            .table(xrefTable(ctx, old.getOwningTable())).nwId(old.getNwId()).dataDocument(fields).build()).execute());
    }

    /**
     * Deletes an attachment, or all of a record's.
     * @param ctx the context
     * @param schema the owning table
     * @param id the owning record's nwId
     * @param name the attachment's name; null for all the record's attachments
     * @param mustExist whether a missing attachment is an error
     * @throws NwException when the attachment must exist and does not, or the write fails
     */
    public void deleteAttachment(NwContext ctx, String schema, String id, @Nullable String name, boolean mustExist)
        throws NwException {
        List<AttachmentCrossReference> targets = name == null ? getDescriptorListing(ctx, schema, id)
            : new ArrayList<>();
        if (name != null) {
            AttachmentCrossReference xref = getDescriptor(ctx, schema, id, name);
            if (xref != null) {
                targets.add(xref);
            }
        }
        if (targets.isEmpty() && mustExist) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.FILE_NOT_RETRIEVABLE);
        }
        String table = xrefTable(ctx, schema);
        for (AttachmentCrossReference xref : targets) {
            write(ctx, () -> NateService.getService().createDeleteOperation(ctx,
                new NateRecord.Builder().table(table).nwId(xref.getNwId()).build()).execute());
            if (!inContainer || !ctx.hasNateContainer()) {
                execute(ctx, table, "DELETE FROM %s WHERE xref_id = ?", xref.getNwId(), null);
            }
        }
    }

    /**
     * @param ctx the context
     * @param table the owning table
     * @param id the owning record's nwId
     * @param name the attachment's name
     * @return the attachment's bytes
     * @throws NwException when there is no such attachment or the read fails
     */
    public @NonNull InputStream downloadAttachment(NwContext ctx, String table, String id, String name)
        throws NwException {
        return read(ctx, requireDescriptor(ctx, table, id, name));
    }

    /**
     * @param ctx the context
     * @param xref the attachment's descriptor
     * @return the attachment's bytes (none when it has none)
     */
    public @NonNull InputStream downloadAttachment(NwContext ctx, AttachmentCrossReference xref) {
        try {
            return read(ctx, xref);
        } catch (NwException ex) {
            throw new NwRuntimeException("Reading attachment " + xref.toLogString() + " failed", ex);
        }
    }

    private AttachmentCrossReference requireDescriptor(NwContext ctx, String table, String id, String name)
        throws NwException {
        AttachmentCrossReference xref = getDescriptor(ctx, table, id, name);
        if (xref == null || name == null) {
            throw new NwEndpointException(NwEndpointException.ErrorCode.FILE_NOT_RETRIEVABLE);
        }
        return xref;
    }

    private InputStream read(NwContext ctx, AttachmentCrossReference xref) throws NwException {
        String schema = bdmType(ctx, xrefTable(ctx, xref.getOwningTable())).getSchema();
        try (PreparedStatement ps = ctx.getDbConnection().getJdbcConnection().prepareStatement(
            "SELECT content FROM " + schema + ".attachment_content WHERE xref_id = ?")) {
            ps.setString(1, xref.getNwId());
            try (ResultSet rs = ps.executeQuery()) {
                return new ByteArrayInputStream(rs.next() ? rs.getBytes(1) : new byte[0]);
            }
        } catch (SQLException ex) {
            throw new NwException("Reading attachment " + xref.toLogString() + " failed", ex);
        }
    }

    private static void execute(NwContext ctx, String table, String sql, String xrefId, byte @Nullable [] bytes)
        throws NwException {
        String contentTable = bdmType(ctx, table).getSchema() + ".attachment_content";
        try (PreparedStatement ps = ctx.getDbConnection().getJdbcConnection().prepareStatement(
            String.format(sql, contentTable))) {
            ps.setString(1, xrefId);
            if (bytes != null) {
                ps.setBytes(2, bytes);
            }
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new NwException("Writing attachment content " + xrefId + " failed", ex);
        }
    }

    private List<AttachmentCrossReference> find(NwContext ctx, String table, Document filter) throws NwException {
        List<AttachmentCrossReference> found = new ArrayList<>();
        run(ctx, () -> {
            FetchOperation fetch = NateService.getService().createFetchOperation(ctx, new FetchSpecification.Builder()
                .setTable(table).setFilterCriteria(filter).setSortOrder(List.of("AttachmentName")).build());
            try (net.sysaza.dataaccess.nate.ResultSet rs = fetch.execute()) {
                while (rs.hasNext()) {
                    found.add(AttachmentCrossReference.fromDoc(rs.next().getDataDocument()));
                }
            }
            return null;
        });
        return found;
    }

    private NateRecord write(NwContext ctx, Call<NateRecord> call) throws NwException {
        NateRecord rec = run(ctx, call);
        if (!rec.getErrorMessages().isEmpty()) {
            throw new NwException("Attachment change refused: " + rec.getErrorMessages().get(0).getText());
        }
        return rec;
    }

    /** Runs a descriptor operation without security checks, in the container or on the live records. */
    private <T> T run(NwContext ctx, Call<T> call) throws NwException {
        boolean skip = ctx.shouldSkipAllSecurity();
        String nateId = ctx.getNateId();
        ctx.setSkipAllSecurity(true);
        if (!inContainer) {
            ctx.setNateId(NateRecordType.LIVE_NATE_ID);
        }
        try {
            return call.run();
        } finally {
            ctx.setSkipAllSecurity(skip);
            ctx.setNateId(nateId);
        }
    }

    private static String xrefTable(NwContext ctx, String owningTable) throws NwException {
        return bdmType(ctx, owningTable) == BdmType.TENANTCORE ? XREF_CORE_TABLE : XREF_TABLE;
    }

    private static BdmType bdmType(NwContext ctx, String table) throws NwException {
        return BdmProcessor.createBdmProcessor(ctx, table).getBdmType();
    }

    private interface Call<T> {
        T run() throws NwException;
    }
}
