package net.sysaza.metadata.describe;

import java.util.List;

import net.sysaza.metadata.MetadataDescribeType;
import net.sysaza.metadata.exceptions.NwMetadataRuntimeException;
import net.sysaza.server.models.responses.NwApiResponse;
import net.sysaza.server.models.responses.NwError;
import net.sysaza.utilities.ErrorType;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataImplementationClassSupplier;

import org.apache.commons.lang3.EnumUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The base describe API response model. This abstraction is used to ensure the proper API response
 * body is returned to the client.
 */
@NwDataEnabled
public abstract class DescribeApiResponse extends NwApiResponse {

  /**
   * Abstraction to return the MetadataDescription object from the API response model.
   */
  public abstract MetadataDescription getDescribeData();

  /**
   * Abstraction to set the MetadataDescription object into the API response model.
   */
  public abstract void setDescribeData(@NonNull MetadataDescription desc);

  /**
   * Used by data libraries to supply the implementation class.
   * @param doc the response document, whose Data block holds the MetadataDescribeType
   * @return the response class for the describe type
   * @throws NwMetadataRuntimeException if the describe type is not supported
   */
  @NwDataImplementationClassSupplier
  public static Class<? extends DescribeApiResponse> supplyImplementationClass(Document doc) throws NwMetadataRuntimeException {
    // Expects a Data sub-document, and the type name must match an enum constant exactly, case
    // included.
    String strType = doc.get("Data", Document.class).getString("MetadataDescribeType");
    // Checked first because valueOf would throw IllegalArgumentException instead of the metadata
    // error; a null type also fails here.
    if (!EnumUtils.isValidEnum(MetadataDescribeType.class, strType)) {
      throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNSUPPORTED_METADATA_TYPE);
    }
    MetadataDescribeType type = MetadataDescribeType.valueOf(strType);
    switch (type) {
      case CUBE:
          return CubeDescribeResponse.class;
      case TABLE_V1:
          return TableDescribeV1Response.class;
      case TABLE:
        return TableDescribeResponse.class;
      // Reached for any enum constant that has no response class.
      default:
          throw new NwMetadataRuntimeException(NwMetadataRuntimeException.ErrorCode.DESCRIBE_ERROR_UNSUPPORTED_METADATA_TYPE);
    }
  }

  @Override
  public DescribeApiResponse setErrorMessages(List<NwError> errorMessages) {
    // Overridden only to return this type, so calls can be chained.
    super.setErrorMessages(errorMessages);
    return this;
  }

  @Override
  protected @NonNull NwError getSingleErrorInstance(String message) {
    return new NwError(ErrorType.ERROR, message);
  }

}
