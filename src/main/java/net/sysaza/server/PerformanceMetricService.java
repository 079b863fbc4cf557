/*
 * Collects a memory metric from server instances over Redis publish/subscribe. Creating the
 * singleton subscribes a request listener and a response listener. A server that receives a
 * request for its own PSR stack measures the metric and publishes its server id and value on the
 * response channel, and each response is stored in a static map keyed by server id. A caller
 * publishes a request, waits with waitForExpectedMetricCounts until every expected server has
 * reported, then reads and clears the values with aggregateResponses.
 */
package net.sysaza.server;

import io.lettuce.core.pubsub.RedisPubSubAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.sysaza.psr.appdynamicsmetrics.AppDMetricName;
import net.sysaza.psr.performancemetrics.ServerPerformanceMetrics;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.pubsub.RedisPubHandler;
import net.sysaza.utilities.pubsub.RedisSubHandler;

import org.awaitility.Awaitility;
import org.bson.Document;

public class PerformanceMetricService implements AutoCloseable
{
  /**
   * Created eagerly when the class loads, so subscriptions open as soon as the class is first
   * used; the request listener publishes through this same instance.
   */
  private static final PerformanceMetricService INSTANCE = new PerformanceMetricService();
  private static final String PERFORMANCE_METRIC_CACHE_CHANNEL_BASE = "nw_performance_";
  public static final String PERFORMANCE_METRIC_REQUEST_CACHE_CHANNEL =
      PERFORMANCE_METRIC_CACHE_CHANNEL_BASE + "request";
  public static final String PERFORMANCE_METRIC_RESPONSE_CACHE_CHANNEL =
      PERFORMANCE_METRIC_CACHE_CHANNEL_BASE + "response";
  RedisSubHandler requestSubHandler = new RedisSubHandler();
  RedisSubHandler responseSubHandler = new RedisSubHandler();
  RedisPubHandler performancePubHandler = new RedisPubHandler();

  /**
   * Static and concurrent because the listener callbacks write to it while callers poll and clear
   * it.
   */
  static Map<String, ServerPerformanceMetrics> serverMetricsMap = new ConcurrentHashMap<>();

  public static PerformanceMetricService getInstance() {
    return INSTANCE;
  }

  private PerformanceMetricService() {
    // Subscribe to the request and response channels, each handled by its own listener
    this.requestSubHandler.subscribe(PERFORMANCE_METRIC_REQUEST_CACHE_CHANNEL, new PerformanceMetricRequestListener());
    this.responseSubHandler.subscribe(PERFORMANCE_METRIC_RESPONSE_CACHE_CHANNEL, new PerformanceMetricResponseListener());
  }

  public void publish(String channel, String message) {
    this.performancePubHandler.publish(channel, message);
  }

  /**
   * Each server's values are cleared right after being added, so the next request round starts
   * from an empty collection for that metric.
   */
  public Document aggregateResponses(AppDMetricName requestedMetric) {
    Document metricValuesByServer = new Document();
    for (Map.Entry<String, ServerPerformanceMetrics> serverMetric : serverMetricsMap.entrySet()) {
      metricValuesByServer.append(
          serverMetric.getKey(), serverMetric.getValue().getMetricValues(requestedMetric));

      // Clear that server's metric values after adding it to the document
      serverMetric.getValue().clearMetricValues(requestedMetric);
    }
    return metricValuesByServer;
  }

  /**
   * Polls every 2 seconds for up to 1 minute; Awaitility throws ConditionTimeoutException if the
   * counts are not met. Counts must match exactly, so with 3 API, 1 auth and 2 gen instances, a
   * fourth API response keeps the condition false until timeout.
   */
  public void waitForExpectedMetricCounts(
      AppDMetricName requestedMetric,
      String apiServerId,
      int apiInstanceCount,
      String authServerId,
      int authInstanceCount,
      String genServerId,
      int genInstanceCount) {
    // If there aren't entries in serverPerformanceMetrics, create them so that
    // there aren't NPE when Awaitility runs their until() lambda
    serverMetricsMap.putIfAbsent(apiServerId, new ServerPerformanceMetrics());
    serverMetricsMap.putIfAbsent(authServerId, new ServerPerformanceMetrics());
    serverMetricsMap.putIfAbsent(genServerId, new ServerPerformanceMetrics());

    Awaitility.await()
        .pollInterval(2, TimeUnit.SECONDS)
        .timeout(1, TimeUnit.MINUTES)
        .until(
            () ->
                (serverMetricsMap.get(apiServerId).getMetricCount(requestedMetric) == apiInstanceCount
                    && serverMetricsMap.get(genServerId).getMetricCount(requestedMetric) == genInstanceCount
                    && serverMetricsMap.get(authServerId).getMetricCount(requestedMetric)
                    == authInstanceCount));
  }

  @Override
  public void close() throws Exception {
    // Nulls each handle after closing it, so the instance cannot publish or receive afterwards.
    this.requestSubHandler.close();
    this.requestSubHandler = null;
    this.responseSubHandler.close();
    this.responseSubHandler = null;
    this.performancePubHandler.close();
    this.performancePubHandler = null;
  }

  private static class PerformanceMetricRequestListener extends RedisPubSubAdapter<String, String> {
    @Override
    public void message( String channel, String message) {

      NwServerLogger.trace(() -> "Performance metric request received: " + message + " Channel: " + channel);
      // Any failure, including bad JSON or an unknown metric name, is logged here and no response
      // is sent.
      try {
        handleRequestMessage(message);
      } catch (Exception ex) {
        NwServerLogger.error("Error processing performance metric message: " + ex.getMessage(), ex);
        NwException.logError(ex);
      }
    }

    private static void handleRequestMessage(String message) {
      Document doc = Document.parse(message);
      String psrStackInstance = doc.getString("PSRStackInstanceName");

      // Only handle messages that belong to your PSR stack
      if (psrStackInstance != null && ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_PSR_STACK_NAME).equals(psrStackInstance)) {
        // Responses carry the stack name so the response listener's own stack filter accepts them.
        Document response =
            new Document()
                .append("PSRStackInstanceName", psrStackInstance)
                .append("ServerId", ConfigProperties.getServerId());

        // valueOf throws IllegalArgumentException for a name that is not a constant, and a missing
        // RequestedMetric fails too.
        AppDMetricName requestedMetric = AppDMetricName.valueOf(doc.getString("RequestedMetric"));
        switch (requestedMetric) {
          case Pinned_Memory:
            // Collects garbage first so used memory is measured after collection. Used bytes are
            // total minus free; for example, 512 MiB total and 200 MiB free give 312 MiB.
            System.gc();
            Runtime runtime = Runtime.getRuntime();
            long totalMem = runtime.totalMemory();
            long freeMem = runtime.freeMemory();
            double pinnedMem = totalMem - freeMem;
            response.append("RequestedMetric", requestedMetric.name());
            response.append("MetricValue", pinnedMem);
            break;
          // Other metrics still publish a response, but without RequestedMetric and MetricValue.
          default:
            break;
        }

        // Publish the response on the response channel
        PerformanceMetricService.getInstance()
            .publish(PERFORMANCE_METRIC_RESPONSE_CACHE_CHANNEL, response.toJson());
      }
    }
  }

  private static class PerformanceMetricResponseListener extends RedisPubSubAdapter<String, String> {
    @Override
    public void message( String channel, String message) {
      NwServerLogger.trace(() -> "Performance metric request received: " + message + " Channel: " + channel);
      try {
        // Failures are logged and swallowed, so one bad response does not affect later ones.
        handleResponseMessage(message);
      } catch (Exception ex) {
        NwServerLogger.error("Error processing performance metric message: " + ex.getMessage(), ex);
        NwException.logError(ex);
      }
    }

    private static void handleResponseMessage(String message) {
      Document doc = Document.parse(message);
      String psrStackInstance = doc.getString("PSRStackInstanceName");

      // Only handle messages that belong to your PSR stack
      if (psrStackInstance != null && ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_PSR_STACK_NAME).equals(psrStackInstance)) {
        String serverId = doc.getString("ServerId");
        // MetricValue is read as a Double and unboxed, so it must be present and stored as a
        // double.
        double value = doc.getDouble("MetricValue");

        // Creates the server's entry on its first response; waitForExpectedMetricCounts
        // pre-creates entries only for the three servers it waits on.
        serverMetricsMap.putIfAbsent(serverId, new ServerPerformanceMetrics());
        serverMetricsMap.get(serverId).addMetricValue(AppDMetricName.valueOf(doc.getString("RequestedMetric")), value);
      }
    }
  }
}
