package net.sysaza.quickimport.controller;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.quickimport.QuickImportDriver;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Runs a quick import into a header table's record: each file's rows become records of its detail table, written
 * in the context (as pending records of its NATE container), and committed together.
 */
public class QuickImportController
{
    private final NwContext ctx;
    private final String table;
    private final QuickImportDriver driver;
    private List<FileToken> fileTokens = List.of();
    private Document response;

    /**
     * @param ctx the request's context.
     * @param table the header table.
     * @param driver the driver importing each file.
     */
    public QuickImportController(final NwContext ctx, final String table, final QuickImportDriver driver) {
        this.ctx = ctx;
        this.table = table;
        this.driver = driver;
    }

    /** @param fileTokens the files to import, with their tables. */
    public void setFileTokens(final List<FileToken> fileTokens) {
        this.fileTokens = fileTokens;
    }

    /** Imports the files and commits; a failure of a whole file leaves nothing imported. */
    public void execute() throws NwException {
        List<Document> files = new ArrayList<>();
        for (FileToken file : fileTokens) {
            Document result = driver.importFile(table, file, ctx.getLocale());
            NwServerLogger.trace(() -> "Quick import of " + file.getFileName() + ": " + result.get("imported")
                    + " records");
            files.add(result);
        }
        ctx.commit();
        response = new Document("nwTable", table)
                .append("nwHeaderId", driver.getConfig().getDefinition().getHeaderRecord().getString("nwId"))
                .append("files", files);
    }

    /** @return {@code {"nwTable", "nwHeaderId", "files": [<one per file, see QuickImportDriver>]}}. */
    public Document getResponse() {
        return response;
    }
}
