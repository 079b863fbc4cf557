package net.sysaza.dataaccess.copyservice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmProcessor;
import net.sysaza.dataaccess.nate.FetchSpecification;
import net.sysaza.dataaccess.nate.NateDisposition;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.nate.ResultSet;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Copies a record with the detail records of the selected detail tables (those of its header-detail table, see
 * {@link BdmProcessor#getDetailSchemaList()}): the copy is a new record with the same fields (the system fields
 * {@code nw...} are new), its details copies of the original's details, inserted through NATE in the context's
 * transaction (the caller commits).
 */
public final class CopyService {

    private static final CopyService SERVICE = new CopyService();

    private CopyService() {
    }

    /** @return the service. */
    public static CopyService getService() {
        return SERVICE;
    }

    /**
     * The detail tables a copy of a record of {@code table} takes along.
     *
     * @param application the copying application
     * @param requested the detail tables asked for, null for all of the table's
     * @throws NwException when the table is not defined or a requested table is not one of its detail tables
     */
    public @NonNull Set<String> validateCopyRequest(@NonNull NwContext ctx, @NonNull String table,
                                                    @NonNull String application, @Nullable Set<String> requested)
            throws NwException {
        Set<String> details = new LinkedHashSet<>(BdmProcessor.createBdmProcessor(ctx, table).getDetailSchemaList());
        if (requested != null) {
            for (String detail : requested) {
                if (!details.contains(detail)) {
                    throw new NwException(String.format("%s is not a detail table of %s (application %s)", detail,
                            table, application));
                }
            }
            details.retainAll(requested);
        }
        return details;
    }

    /** Whether the record {@code nwId} has at most {@code maxDetails} detail records in {@code detailTables}. */
    public boolean isLiveCopy(@NonNull NwContext ctx, @NonNull String nwId, @NonNull Set<String> detailTables,
                              int maxDetails) throws NwException {
        long count = 0;
        for (String detail : detailTables) {
            FetchSpecification spec = new FetchSpecification.Builder().setTable(detail)
                    .setFilterCriteria(new Document("nwHeaderId", nwId))
                    .setPaging(new Document("limit", 1).append("offset", 0)).build();
            try (ResultSet rs = NateService.getService().createFetchOperation(ctx, spec).execute(false)) {
                count += rs.getTotalRecordCount();
            }
        }
        return count <= maxDetails;
    }

    /**
     * Inserts a copy of the record {@code nwId} of {@code table} with copies of its details in {@code detailTables}.
     *
     * @param fromTemplate true to copy a template record (and its template details) into a live record
     * @param overrides field values the copy gets instead of the original's, null for none
     * @return the nwId of the copy
     * @throws NwException when the record is not found or the insert is refused
     */
    public @NonNull String executeCopy(@NonNull NwContext ctx, @NonNull String table, @NonNull String application,
                                       @NonNull String nwId, @NonNull Set<String> detailTables, boolean fromTemplate,
                                       @Nullable Document overrides) throws NwException {
        List<Document> originals = read(ctx, table, application, new Document("nwId", nwId), fromTemplate);
        if (originals.isEmpty()) {
            throw new NwException(String.format("Record %s of table %s not found", nwId, table));
        }
        Document data = copyOf(originals.get(0));
        if (overrides != null) {
            data.putAll(overrides);
        }
        NateRecord copy = new NateRecord.Builder().table(table).dataDocument(data).disposition(NateDisposition.INSERTED)
                .build();
        for (String detail : detailTables) {
            for (Document original : read(ctx, detail, application, new Document("nwHeaderId", nwId), fromTemplate)) {
                copy.addChild(detail, new NateRecord.Builder().table(detail).dataDocument(copyOf(original))
                        .disposition(NateDisposition.INSERTED).build());
            }
        }
        NateRecord inserted = NateService.getService().createInsertOperation(ctx, copy).execute();
        if (!inserted.getErrorMessages().isEmpty()) {
            throw new NwException(String.format("The copy of record %s of table %s was refused: %s", nwId, table,
                    inserted.getErrorMessages().stream().map(FormattedErrorMessage::getText)
                            .collect(Collectors.joining("; "))));
        }
        return inserted.getNwId();
    }

    private static List<Document> read(NwContext ctx, String table, String application, Document filter,
                                       boolean template) throws NwException {
        int max = ConfigProperties.getProperty(Integer.class, "MaxFetchRecordCount", 10000);
        FetchSpecification spec = new FetchSpecification.Builder().setTable(table).setApplicationName(application)
                .setFilterCriteria(filter).setIsTemplateFetch(template)
                .setPaging(new Document("limit", max).append("offset", 0)).build();
        List<Document> records = new ArrayList<>();
        try (ResultSet rs = NateService.getService().createFetchOperation(ctx, spec).execute(false)) {
            rs.forEachRemaining(record -> records.add(record.getDataDocument()));
        }
        return records;
    }

    /** The record's fields without the system fields. */
    private static Document copyOf(Document original) {
        Document data = new Document();
        original.forEach((key, value) -> {
            if (!key.startsWith("nw")) {
                data.put(key, value);
            }
        });
        return data;
    }
}
