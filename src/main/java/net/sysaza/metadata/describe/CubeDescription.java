/*
 * Carries one cube's description as the cube describer builds it from the cube's Cubes record,
 * each value written under its NwDataField key. The constructor sets the kind to CUBE through the
 * base class.
 */
package net.sysaza.metadata.describe;

import java.util.List;

import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A cube's description, from its Cubes record: the table it summarizes, its dimensions and measures.
 */
@NwDataEnabled
public class CubeDescription extends MetadataDescription {

    @NwDataField(key = "CubeName")
    private String cubeName;
    @NwDataField(key = "Table")
    private String table;
    /**
     * The describer passes an empty list when the record has no Dimensions or Measures entry.
     */
    @NwDataField(key = "Dimensions")
    private List<String> dimensions;
    @NwDataField(key = "Measures")
    private List<String> measures;

    CubeDescription(final String cubeName, final String table, final List<String> dimensions,
        final List<String> measures) {
        super(MetadataDescribeType.CUBE);
        this.cubeName = cubeName;
        this.table = table;
        this.dimensions = dimensions;
        this.measures = measures;
    }
}
