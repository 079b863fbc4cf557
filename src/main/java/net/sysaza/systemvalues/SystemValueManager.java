package net.sysaza.systemvalues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The system values (TENANT, USER, ZONE, NOW, ...) that the providers registered for ServiceLoader supply.
 */
public final class SystemValueManager {

    private static final String PROVIDER_SERVICE =
        "META-INF/services/net.sysaza.systemvalues.framework.SystemValueProvider";

    private SystemValueManager() {
    }

    /** A line for the start log naming the registered system value providers. */
    public static String getDebugString() {
        List<String> providers = new ArrayList<>();
        try {
            Enumeration<URL> files = SystemValueManager.class.getClassLoader().getResources(PROVIDER_SERVICE);
            while (files.hasMoreElements()) {
                try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    in.lines().map(l -> l.replaceAll("#.*", "").trim()).filter(l -> !l.isEmpty()).forEach(providers::add);
                }
            }
        } catch (IOException ex) {
            return String.format("%-22s%s", "System Values:", "provider list unreadable: " + ex.getMessage());
        }
        return String.format("%-22s%s", "System Values:",
            providers.isEmpty() ? "no providers registered" : providers.size() + " providers " + providers);
    }
}
