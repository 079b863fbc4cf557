/*
 * Carries one table's description as the table describer builds it from the table's BdmProcessor,
 * each value written under its NwDataField key. The kind comes in as a parameter, so
 * TableDescriptionV1 passes TABLE_V1 and the describer passes the type it was asked for.
 */
package net.sysaza.metadata.describe;

import java.util.List;

import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * A table's description: its name, BdmType, shape, security group, and one entry per field with the attributes of
 * the categories asked for ({@link TableDescribeOptions}).
 */
@NwDataEnabled
public class TableDescription extends MetadataDescription {

    @NwDataField(key = "TableName")
    private String tableName;
    @NwDataField(key = "BdmType")
    private String bdmType;
    @NwDataField(key = "TableType")
    private String tableType;
    @NwDataField(key = "SecurityGroup")
    private String securityGroup;
    @NwDataField(key = "DetailTables")
    private List<String> detailTables;
    @NwDataField(key = "JoinTables")
    private List<String> joinTables;
    /**
     * One document per field, each with FieldName plus the FieldType, Translatable or LookupTable
     * entries whose category the options include; for v1, or with no body, all three.
     */
    @NwDataField(key = "Fields")
    private List<Document> fields;

    TableDescription(final MetadataDescribeType type, final String tableName, final String bdmType,
        final String tableType, final String securityGroup, final List<String> detailTables,
        final List<String> joinTables, final List<Document> fields) {
        super(type);
        this.tableName = tableName;
        this.bdmType = bdmType;
        this.tableType = tableType;
        this.securityGroup = securityGroup;
        this.detailTables = detailTables;
        this.joinTables = joinTables;
        this.fields = fields;
    }
}
