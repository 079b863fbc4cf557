package net.sysaza.server.models.responses;

import jakarta.ws.rs.core.Response;

import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * An API response of a status and error messages only.
 */
@NwDataEnabled
public class NwApiGenericResponse extends NwApiResponse
{
    /**
     * @param status the HTTP status.
     * @param errorMessages the error messages.
     */
    public NwApiGenericResponse(final Response.@NonNull Status status, final List<NwError> errorMessages) {
        super(status);
        setErrorMessages(errorMessages);
    }
}
