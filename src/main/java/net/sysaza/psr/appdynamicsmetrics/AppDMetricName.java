package net.sysaza.psr.appdynamicsmetrics;

/**
 * The metrics a PSR (performance) run can collect from the servers.
 */
public enum AppDMetricName
{
    /** Memory in use (total minus free) after a garbage collection. */
    Pinned_Memory
}
