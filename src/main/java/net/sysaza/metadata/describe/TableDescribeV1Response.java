/*
 * Response model whose Data field holds a version-one table description. setDescribeData stores a
 * description only when its type is TABLE_V1, and getDescribeData returns that same stored value,
 * which is null until it is set.
 */
package net.sysaza.metadata.describe;

import io.swagger.v3.oas.annotations.media.Schema;

import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class TableDescribeV1Response extends DescribeApiResponse {
  @NwDataField(key = "Data")
  private TableDescriptionV1 tableDescribe;

  @Override
  public MetadataDescription getDescribeData() {
    return getTableDescribe();
  }

  @Override
  public void setDescribeData(@NonNull MetadataDescription desc) {
    // A mismatch throws with TABLE_V1 as the expected type and the actual type as the second
    // argument, leaving the field unchanged and guarding the cast below.
    if (desc.getMetadataDescribeType() != MetadataDescribeType.TABLE_V1)
      throw new NwMetadataRuntimeException(
              NwMetadataRuntimeException.ErrorCode.ERROR_DESCRIBE_AND_API_RESPONSE_DO_NOT_MATCH,
              String.valueOf(MetadataDescribeType.TABLE_V1), String.valueOf(desc.getMetadataDescribeType()));
    this.tableDescribe = (TableDescriptionV1)desc;
  }

  @Schema(implementation = TableDescriptionV1.class)
  public TableDescriptionV1 getTableDescribe() {
    return tableDescribe;
  }
}
