package net.sysaza.metadata.describe;

import java.util.List;

import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.utilities.data.NwDataEnabled;

import org.bson.Document;

/**
 * A table's description in the v1 form: as {@link TableDescription}, every attribute category included.
 */
@NwDataEnabled
public class TableDescriptionV1 extends TableDescription {

    TableDescriptionV1(final String tableName, final String bdmType, final String tableType,
        final String securityGroup, final List<String> detailTables, final List<String> joinTables,
        final List<Document> fields) {
        super(MetadataDescribeType.TABLE_V1, tableName, bdmType, tableType, securityGroup, detailTables, joinTables,
            fields);
    }
}
