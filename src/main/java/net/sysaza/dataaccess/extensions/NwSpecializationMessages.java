package net.sysaza.dataaccess.extensions;

import net.sysaza.utilities.exceptions.ErrorCodeBase;

/**
 * Message codes of a specialized part of the server: keys into the message bundle, with a log severity and a type.
 */
public interface NwSpecializationMessages extends ErrorCodeBase
{
}
