package net.sysaza.psr.performancemetrics;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.sysaza.psr.appdynamicsmetrics.AppDMetricName;

/**
 * The metric values reported by one server, by metric.
 */
public class ServerPerformanceMetrics
{
    private final Map<AppDMetricName, List<Double>> values = new EnumMap<>(AppDMetricName.class);

    /**
     * @param metric the metric.
     * @param value a reported value.
     */
    public synchronized void addMetricValue(AppDMetricName metric, double value) {
        values.computeIfAbsent(metric, m -> new ArrayList<>()).add(value);
    }

    /**
     * @param metric the metric.
     * @return a copy of the values reported so far.
     */
    public synchronized List<Double> getMetricValues(AppDMetricName metric) {
        return new ArrayList<>(values.getOrDefault(metric, List.of()));
    }

    /** @param metric the metric whose values to drop. */
    public synchronized void clearMetricValues(AppDMetricName metric) {
        values.remove(metric);
    }

    /**
     * @param metric the metric.
     * @return the number of values reported so far.
     */
    public synchronized int getMetricCount(AppDMetricName metric) {
        return values.getOrDefault(metric, List.of()).size();
    }
}
