package net.sysaza.dataaccess;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.dataaccess.nate.NateService;
import net.sysaza.dataaccess.workflow.WorkflowUtilities;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Inserts one record into a table in the context's transaction; the table's BdmType comes from its TableSchemas
 * record. The stored record carries the system fields (see {@link NwDbInsertStatement}); in a table that has a
 * workflow it starts an instance of the workflow in its first state (see {@link WorkflowUtilities}). In a context
 * working in a NATE container the record becomes a pending record of the container.
 */
public class NwInsert {

    private final NwContext ctx;
    private final String table;
    private final Document doc;
    private final BdmProcessor bdm;
    private Document insertDoc;

    /** An insert of {@code doc} into {@code table}. */
    public NwInsert(final @NonNull NwContext ctx, final @NonNull String table, final @NonNull Document doc) {
        this(ctx, table, doc, null);
    }

    /** An insert of {@code doc} into {@code table}, whose metadata the caller has already read. */
    public NwInsert(final @NonNull NwContext ctx, final @NonNull String table, final @NonNull Document doc,
                    final @Nullable BdmProcessor bdm) {
        this.ctx = ctx;
        this.table = table;
        this.doc = doc;
        this.bdm = bdm;
    }

    /** Inserts the record. */
    public void insert() throws NwException {
        BdmProcessor meta = bdm != null ? bdm : BdmProcessor.createBdmProcessor(ctx, table);
        Document record = new Document(doc);
        List<Document> workflows = WorkflowUtilities.getWorkflowInformationDocList(ctx, table);
        if (!workflows.isEmpty() && !record.containsKey(WorkflowUtilities.INSTANCE)) {
            List<String> states = workflows.get(0).getList("States", String.class, List.of());
            record.put(WorkflowUtilities.INSTANCE, new Document("WorkflowName", workflows.get(0).get("WorkflowName"))
                    .append("WorkflowInstanceId", UUID.randomUUID().toString())
                    .append("WorkflowCurrentState", states.isEmpty() ? null : states.get(0)));
        }
        insertDoc = ctx.hasNateContainer() ? NateService.getService().createInsertOperation(ctx,
                new NateRecord.Builder().table(table).dataDocument(record).build()).execute().getDataDocument()
                : new NwDbInsertStatement(ctx, Map.entry(table, meta.getBdmType()), record)
                .execute(ctx.getDbConnection());
    }

    /** The stored record once inserted, else the given document. */
    public @NonNull Document getInsertDoc() {
        return insertDoc != null ? insertDoc : doc;
    }

    /** The nwId of the inserted record (null before {@link #insert()}). */
    public @Nullable String getInsertedId() {
        return insertDoc == null ? null : insertDoc.getString("nwId");
    }
}
