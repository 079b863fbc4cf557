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

    /** The endpoint-contract documents of the hints, in their order. */
    public static List<Document> getDocumentList(List<InterfaceHints> hints) {
        return hints.stream().map(h -> h.hint).collect(Collectors.toList());
    }
}
