package net.sysaza.utilities.collections;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Reads request parameters by name from a multi-valued source, e.g. {@code ParamsHelper helper = queryParams::get}.
 */
@FunctionalInterface
public interface ParamsHelper {

    /**
     * @param name the parameter name
     * @return the parameter's values, null when it is absent
     */
    List<String> get(String name);

    /** The first value of the parameter, if any. */
    default Optional<String> getFirst(String name) {
        List<String> values = get(name);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.ofNullable(values.get(0));
    }

    /** The first value of the parameter split at commas, if any. */
    default Optional<List<String>> splitFirst(String name) {
        return getFirst(name).map(value -> Arrays.asList(value.split(",")));
    }

    /** Every value of the parameter, each split at commas. */
    default Stream<String> splitAll(String name) {
        List<String> values = get(name);
        return values == null ? Stream.empty() : values.stream().flatMap(value -> Arrays.stream(value.split(",")));
    }
}
