package net.sysaza.server.models.responses;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Base of the API response bodies: the status and the error messages; {@link #toResponse()} writes every
 * {@link NwDataField} of the object (subclass fields too) as JSON under its key.
 */
@NwDataEnabled()
public class NwApiResponse
{
    private Response.Status status;

    @NwDataField(key = "ErrorMessages", nullable = true)
    private List<NwError> errorMessages;

    /** A response with status 200. */
    public NwApiResponse() {
        this(Response.Status.OK);
    }

    /**
     * @param status the HTTP status.
     */
    public NwApiResponse(final Response.@NonNull Status status) {
        this.status = status;
    }

    /**
     * @param responseStatus the HTTP status.
     */
    public void setResponseCode(final Response.@NonNull Status responseStatus) {
        this.status = responseStatus;
    }

    /** @return the HTTP status. */
    public Response.Status getResponseCode() {
        return status;
    }

    /** @return the error messages. */
    public List<NwError> getErrorMessages() {
        return errorMessages;
    }

    /**
     * @param errorMessages the error messages.
     * @return this response.
     */
    public NwApiResponse setErrorMessages(final List<NwError> errorMessages) {
        this.errorMessages = errorMessages;
        return this;
    }

    /**
     * @param message an error text.
     * @return the error message of this response type for the text.
     */
    protected @NonNull NwError getSingleErrorInstance(final String message) {
        return new NwError(ErrorType.ERROR, message);
    }

    /** @return the JAX-RS response: the status and the body as JSON. */
    public Response toResponse() {
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(toDocument(this).toJson()).build();
    }

    private static Document toDocument(final Object obj) {
        final Document doc = new Document();
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                final NwDataField ann = field.getAnnotation(NwDataField.class);
                if (ann == null || doc.containsKey(ann.key())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    doc.put(ann.key(), toValue(field.get(obj)));
                } catch (IllegalAccessException ex) {
                    throw new NwRuntimeException("Cannot read " + ann.key() + " of " + c.getSimpleName(), ex);
                }
            }
        }
        return doc;
    }

    private static Object toValue(final Object value) {
        if (value == null) {
            return null;
        }
        if (value.getClass().isAnnotationPresent(NwDataEnabled.class)) {
            return toDocument(value);
        }
        if (value instanceof Collection<?> values) {
            return values.stream().map(NwApiResponse::toValue).collect(Collectors.toList());
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        return value;
    }
}
