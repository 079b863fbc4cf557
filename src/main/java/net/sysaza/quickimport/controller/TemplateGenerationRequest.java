package net.sysaza.quickimport.controller;

import java.util.List;

import net.sysaza.quickimport.exceptions.QuickImportException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataUtils;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * A request for an import template: {@code {"Fields": [..]}}, the columns wanted in that order (none: all fields
 * of the table).
 */
@NwDataEnabled
public class TemplateGenerationRequest
{
    @NwDataField(key = "Fields", type = NwDataFieldType.SUBTABLE)
    private List<String> fields = List.of();

    /**
     * @param body the request's JSON body (empty: all fields).
     * @return the request.
     * @throws QuickImportException INVALID_REQUEST when the body is no such JSON object.
     */
    public static TemplateGenerationRequest fromString(final String body) {
        try {
            return NwDataUtils.documentToObject(TemplateGenerationRequest.class,
                    StringUtils.isBlank(body) ? new Document() : Document.parse(body));
        } catch (Exception ex) {
            throw new QuickImportException(ex, QuickImportException.ErrorCode.INVALID_REQUEST, body);
        }
    }

    /** @return the columns wanted, in order (empty: all fields of the table). */
    public List<String> getFields() {
        return fields;
    }
}
