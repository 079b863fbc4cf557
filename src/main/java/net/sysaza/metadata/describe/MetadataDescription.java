package net.sysaza.metadata.describe;

import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The description of one metadata object, written under the key MetadataDescribeType with its kind.
 */
@NwDataEnabled
public abstract class MetadataDescription {

    @NwDataField(key = "MetadataDescribeType")
    private final MetadataDescribeType metadataDescribeType;

    /** @param type the kind of description. */
    protected MetadataDescription(final @NonNull MetadataDescribeType type) {
        this.metadataDescribeType = type;
    }

    /** @return the kind of description. */
    public @NonNull MetadataDescribeType getMetadataDescribeType() {
        return metadataDescribeType;
    }
}
