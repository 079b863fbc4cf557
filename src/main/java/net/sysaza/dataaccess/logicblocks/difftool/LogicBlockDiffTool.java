package net.sysaza.dataaccess.logicblocks.difftool;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.sysaza.logicblocks.lbcaller.NwSysLogicBlockException;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Compares two logic block definitions, request {@code {"Original": {...}, "Revised": {...}}}: the difference is
 * {@code {"Added": {path: value}, "Removed": {path: value}, "Changed": {path: {"Original": a, "Revised": b}}}}, paths
 * naming nested keys with "." and list positions with "[i]".
 */
public class LogicBlockDiffTool {

    private static final String ORIGINAL = "Original";
    private static final String REVISED = "Revised";

    private final Document original;
    private final Document revised;

    /**
     * @param ctx the caller's context
     * @param request the two definitions
     */
    public LogicBlockDiffTool(NwContext ctx, Document request) {
        this.original = request.get(ORIGINAL, Document.class);
        this.revised = request.get(REVISED, Document.class);
    }

    /**
     * @param locale the locale of the messages
     * @return the differences
     * @throws NwException DIFF_INPUT_MISSING when a definition is missing
     */
    public Document getDiff(Locale locale) throws NwException {
        if (original == null || revised == null) {
            throw new NwSysLogicBlockException(NwSysLogicBlockException.ErrorCode.DIFF_INPUT_MISSING, ORIGINAL, REVISED);
        }
        Document diff = new Document("Added", new Document()).append("Removed", new Document())
            .append("Changed", new Document());
        compare("", original, revised, diff);
        return diff;
    }

    private static void compare(String path, Object a, Object b, Document diff) {
        if (a instanceof Document && b instanceof Document) {
            Set<String> keys = new LinkedHashSet<>(((Document) a).keySet());
            keys.addAll(((Document) b).keySet());
            for (String key : keys) {
                String sub = path.isEmpty() ? key : path + "." + key;
                if (!((Document) b).containsKey(key)) {
                    diff.get("Removed", Document.class).put(sub, ((Document) a).get(key));
                } else if (!((Document) a).containsKey(key)) {
                    diff.get("Added", Document.class).put(sub, ((Document) b).get(key));
                } else {
                    compare(sub, ((Document) a).get(key), ((Document) b).get(key), diff);
                }
            }
        } else if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            for (int i = 0; i < Math.max(la.size(), lb.size()); i++) {
                String sub = path + "[" + i + "]";
                if (i >= lb.size()) {
                    diff.get("Removed", Document.class).put(sub, la.get(i));
                } else if (i >= la.size()) {
                    diff.get("Added", Document.class).put(sub, lb.get(i));
                } else {
                    compare(sub, la.get(i), lb.get(i), diff);
                }
            }
        } else if (!Objects.equals(a, b)) {
            diff.get("Changed", Document.class).put(path, new Document(ORIGINAL, a).append(REVISED, b));
        }
    }
}
