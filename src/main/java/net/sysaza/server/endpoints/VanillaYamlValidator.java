package net.sysaza.server.endpoints;

import java.util.function.Function;

import net.sysaza.documentation.NwSysDocGenException;
import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Provides an ability to execute lightweight validation on the data submitted to the Vanilla Yaml Import endpoint.
 */
public class VanillaYamlValidator {

    private VanillaYamlValidator() {
        // Defined to restrict instantiation
    }

    /**
     * Adds a data validation to the Vanilla Yaml process. This method applies the provided validation function against the
     * provided object and validates that an invalid response is not sent. If this occurs, then the reason will be recorded
     * as an application issue.
     *
     * @param errorReason Error to flag in the case where an invalid response is present
     * @param value Object on which to perform validation
     * @param validationFn Validation which will be run against the provided object
     * @throws NwException if the data is invalid
     */
    public static void addValidation(@NonNull String errorReason, @NonNull Object value, @NonNull Function<Object, Boolean> validationFn) throws NwException {

        // The function returns Boolean, so a null result throws NullPointerException on unboxing
        // instead of counting as invalid.
        boolean isValid = validationFn.apply(value);

        if (!isValid) {
            // writeToLog runs on the exception before it is thrown, so every failed validation is
            // also logged, reported as an internal server error carrying errorReason.
            throw new NwSysDocGenException(NwSysDocGenException.ErrorCode.INTERNAL_SERVER_ERROR, errorReason)
                .writeToLog();
        }
    }
}
