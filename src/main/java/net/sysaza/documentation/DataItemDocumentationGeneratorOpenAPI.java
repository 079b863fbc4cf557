package net.sysaza.documentation;

import java.util.Collection;
import java.util.List;

import net.sysaza.dataaccess.schemavalidate.DataDictBuilder;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.server.models.SwaggerFormats;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * Writes the OpenAPI property schema (type, format, description) of a table's field, from its TableSchemas entry.
 */
public class DataItemDocumentationGeneratorOpenAPI {

    /**
     * Unmodifiable, so callers of getMainSystemFields cannot change it.
     */
    private static final List<String> MAIN_SYSTEM_FIELDS = List.of("nwId", "nwTenantStripe", "nwNateId",
        "nwHeaderId", "nwCreatedDate", "nwCreatedByUser", "nwLastModifiedDate", "nwLastModifiedByUser");

    private final String family;
    private final String module;
    private final String application;

    /**
     * @param family the table's family
     * @param module the table's module
     * @param application the application the documentation is for (may be empty)
     */
    public DataItemDocumentationGeneratorOpenAPI(final String family, final String module, final String application) {
        this.family = family;
        this.module = module;
        this.application = application;
    }

    /** @return the system fields every record has; the record schemas document them, the table schemas not. */
    public static Collection<String> getMainSystemFields() {
        return MAIN_SYSTEM_FIELDS;
    }

    /**
     * @param ctx the caller's context
     * @param field the field
     * @param includeExamples unused: no examples are documented
     * @param includeReadOnly unused: no field is read-only
     * @param includeRequired unused: no field is required
     * @return the field's OpenAPI property schema
     */
    public Document generateDataItemDocumentation(final NwContext ctx, final DataDictBuilder field,
        final boolean includeExamples, final boolean includeReadOnly, final boolean includeRequired)
        throws NwException {
        NwDataFieldType type = field.getType();
        // TRUEFALSE maps to boolean, SUBTABLE to array, and every other type to string.
        Document doc = new Document("type", type == NwDataFieldType.TRUEFALSE ? "boolean"
            : type == NwDataFieldType.SUBTABLE ? "array" : "string");
        // Only DATETIME and ID get a format. Sub-table items are plain objects with no listed
        // properties.
        if (type == NwDataFieldType.DATETIME) {
            doc.put("format", SwaggerFormats.DATE_TIME);
        } else if (type == NwDataFieldType.ID) {
            doc.put("format", SwaggerFormats.UUID);
        } else if (type == NwDataFieldType.SUBTABLE) {
            doc.put("items", new Document("type", "object"));
        }
        // Example: field Status looking up Customers, family F, module M, application Sales gives
        // "Status, a lookup of table Customers (F/M), application Sales".
        StringBuilder description = new StringBuilder(field.getName());
        if (field.getBdmReference() != null) {
            description.append(", a lookup of table ").append(field.getBdmReference());
        }
        if (module != null || family != null) {
            description.append(" (").append(family).append('/').append(module).append(')');
        }
        // An empty application adds nothing.
        if (application != null && !application.isEmpty()) {
            description.append(", application ").append(application);
        }
        doc.put("description", description.toString());
        return doc;
    }
}
