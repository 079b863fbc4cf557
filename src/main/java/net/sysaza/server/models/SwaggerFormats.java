package net.sysaza.server.models;

/**
 * These values are OpenAPI format names, so they must keep these exact spellings.
 */
public class SwaggerFormats {

	/* Utility class; no public constructor */
	private SwaggerFormats() {}

	public static final String UUID = "uuid";

	public static final String DATE_TIME = "date-time";

}
