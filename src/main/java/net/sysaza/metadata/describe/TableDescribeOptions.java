package net.sysaza.metadata.describe;

import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.EnumUtils;

/**
 * The body of POST /v2/data/{table}:describe: the attribute categories of each field to include (all when none
 * is named) and the caller's application.
 */
@NwDataEnabled
public class TableDescribeOptions {

    /** The attribute categories of a field's description. */
    public enum AttributeCategory {
        /** FieldType. */
        TYPE,
        /** Translatable. */
        TRANSLATION,
        /** LookupTable. */
        LOOKUP
    }

    @NwDataField(key = "AttributeCategoriesToInclude")
    private List<String> attributeCategoriesToInclude = List.of();
    @NwDataField(key = "Application")
    private String application;

    /**
     * @param ctx the caller's context
     * @return whether every category named is a known {@link AttributeCategory}
     */
    public boolean validate(final NwContext ctx) {
        return attributeCategoriesToInclude.stream().allMatch(c -> EnumUtils.isValidEnum(AttributeCategory.class, c));
    }

    /** @return whether the category is to be included. */
    boolean includes(final AttributeCategory category) {
        return attributeCategoriesToInclude.isEmpty() || attributeCategoriesToInclude.contains(category.name());
    }
}
