package net.sysaza.systemvalues;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.systemvalues.framework.SystemValueProvider;
import net.sysaza.systemvalues.lookups.SystemValueKey;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.EnumUtils;

/**
 * The system values (TENANT, USER, ZONE, NOW, ...) that the providers registered for ServiceLoader supply.
 */
public final class SystemValueManager {

    private static final String PROVIDER_SERVICE =
        "META-INF/services/net.sysaza.systemvalues.framework.SystemValueProvider";

    private static final Map<SystemValueKey, SystemValueProvider<?>> PROVIDERS = new EnumMap<>(SystemValueKey.class);

    static {
        for (SystemValueProvider<?> provider : ServiceLoader.load(SystemValueProvider.class)) {
            provider.getProvidedSystemValues().forEach(key -> PROVIDERS.put(key, provider));
        }
    }

    private SystemValueManager() {
    }

    /**
     * @param ctx the caller's context
     * @param key a {@link SystemValueKey} name
     * @return the key's value for the caller
     * @throws NwException when the key is unknown, no provider supplies it, or the value cannot be resolved
     */
    public static Object get(NwContext ctx, String key) throws NwException {
        SystemValueKey systemValueKey = EnumUtils.getEnum(SystemValueKey.class, key);
        SystemValueProvider<?> provider = systemValueKey == null ? null : PROVIDERS.get(systemValueKey);
        if (provider == null) {
            throw new NwException("Unknown system value " + key);
        }
        return provider.getValue(systemValueKey, ctx);
    }

    /**
     * @param ctx the caller's context
     * @return the value of every key a provider supplies, by key name
     */
    public static Map<String, Object> getMany(NwContext ctx) throws NwException {
        Map<String, Object> values = new LinkedHashMap<>();
        for (SystemValueKey key : PROVIDERS.keySet()) {
            values.put(key.name(), get(ctx, key.name()));
        }
        return values;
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
