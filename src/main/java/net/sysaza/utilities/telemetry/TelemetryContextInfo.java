package net.sysaza.utilities.telemetry;

/**
 * The telemetry (performance tracking) session a request belongs to, kept as a context property.
 */
public class TelemetryContextInfo
{
}
