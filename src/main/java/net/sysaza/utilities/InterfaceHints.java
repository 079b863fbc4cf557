package net.sysaza.utilities;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;

/**
 * One user-interface hint that processing attaches to a response (key "UserInterfaceHints"), in the endpoint
 * contract's shape: {@code {"TableSchema", "Field", "HeaderDetail", "SubTableField", "HintType", "UIHints":[...]}}.
 */
public class InterfaceHints {

    private final Document hint;

    /** A hint given as its endpoint-contract document. */
    public InterfaceHints(Document hint) {
        this.hint = hint;
    }

    /** The hint's types: its HintType and its UIHints (such as RefreshDisplay, RecordUpdated). */
    public List<String> getHintTypes() {
        List<String> types = new java.util.ArrayList<>(hint.getList("UIHints", String.class, List.of()));
        if (hint.getString("HintType") != null) {
            types.add(0, hint.getString("HintType"));
        }
        return types;
    }

    /** The endpoint-contract documents of the hints, in their order. */
    public static List<Document> getDocumentList(List<InterfaceHints> hints) {
        return hints.stream().map(h -> h.hint).collect(Collectors.toList());
    }
}
