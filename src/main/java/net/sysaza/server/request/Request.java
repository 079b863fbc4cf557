/*
 * Narrow, read-only view of an incoming HTTP request, used by application code.
 */
package net.sysaza.server.request;

import java.util.Locale;

public interface Request {

    Locale getLocale();

    String getHeader(String name);

    String getRemoteAddr();

    int getServerPort();
}
