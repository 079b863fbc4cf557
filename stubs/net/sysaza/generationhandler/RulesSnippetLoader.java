// Stand-in for the logic-block code generator's rule snippets: no generator is present, so the snippet set is
// empty; its checksum is computed for real.
package net.sysaza.generationhandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import net.sysaza.utilities.exceptions.NwRuntimeException;

/**
 * Loads the logic-block generator's rule snippets (stand-in).
 */
public final class RulesSnippetLoader {

    private RulesSnippetLoader() {
    }

    /**
     * @return the snippets by name: empty, as no generator is present
     */
    public static Map<String, String> generateRulesSnippets() {
        return Map.of();
    }

    /**
     * @param snippets snippets by name
     * @return the SHA-256 (hex) over the snippets in name order
     */
    public static String getLbSnippetHash(Map<String, String> snippets) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            new TreeMap<>(snippets).forEach((name, text) -> {
                digest.update(name.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(text.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            });
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new NwRuntimeException("SHA-256 is not available", ex);
        }
    }
}
