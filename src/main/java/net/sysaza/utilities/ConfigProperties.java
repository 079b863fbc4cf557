package net.sysaza.utilities;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The server's configuration, all static: the start arguments ({@link NwArgs}), the values derived from them and from
 * the server record, and the named properties (set with {@link #setProperties(Map)}, e.g. from the server record).
 */
public final class ConfigProperties
{
    /** The start arguments (KEY=value on the command line, or a system property / NW* environment variable). */
    public enum NwArgs
    {
        ALLOW_SERVICE_CALLS, API, APPGEN, APPTEST, ASYNC, ASYNCTHREADS, AUTHPWD, AUTHUSER, BLOCKGEN, DEPLOYFOLDER,
        GENBRANCH, GENLOCAL, ID, LBGENBOOTSTRAPZONE, LBGENDEBUG, LIFECYCLE, LOCAL_AUTOMATION_PATH,
        LOCAL_PDFGENERATION_PATH, LOGLEVEL, NOTIFY, NWEC2, NW_APPGEN_BRANCH, NW_AUTH_PWD, NW_AUTH_USER, NW_AWSSM_REGION,
        NW_AWS_SECRETMANAGER_KEY, NW_AWS_SECRETMANAGER_SECRET, NW_BOOTSTRAP_SECRET_NAME, NW_CLOUDAUTH_SCHEMA,
        NW_CLOUD_SCHEMA, NW_FORCE_ACTIVE_MQ_CONN, NW_FORCE_LB_TEST_GEN, NW_GEN_BRANCH, NW_GIT_BRANCH, NW_LIFECYCLE,
        NW_NUM_CPUS, NW_PORT, NW_PSR_STACK_NAME, NW_REPORTING, NW_SCAFFOLD_ZIP, NW_SCHEDULER, NW_SERVER_ID, NW_SYS_DB,
        NW_TEST, NW_TEST_MODE, NW_USE_AWSSM_BOOTSTRAP, NW_WORKFLOW, NW_WORKFLOW_DEBUG_ZONE, PORT, PWD, SEC, SELTHREADS,
        SKIPMETRICS, SYSDB, USER, WRKTHREADS
    }

    /** Arguments whose blank value means "not set" rather than "true". */
    public static final Collection<String> allowBlanksArguments = Collections.unmodifiableList(Arrays.asList(
        NwArgs.GENLOCAL.name(), NwArgs.NW_WORKFLOW_DEBUG_ZONE.name(), NwArgs.NW_PSR_STACK_NAME.name(),
        NwArgs.NW_SERVER_ID.name(), NwArgs.ID.name()));

    private static final Map<String, Object> properties = new ConcurrentHashMap<>();
    private static volatile Map<NwArgs, String> argMap = new EnumMap<>(NwArgs.class);

    private static volatile String buildInfo;
    private static volatile String cloudAuthSchema;
    private static volatile String genBranch;
    private static volatile String genLocalId = "";
    private static volatile String mqClusterName;
    private static volatile String serverId;
    private static volatile String gUser;
    private static volatile String gPwd;
    private static volatile String db;
    private static volatile String systemUser;
    private static volatile String systemZone;
    private static volatile String release;
    private static volatile String localIp;
    private static volatile String genDeployFolder;
    private static volatile String lbgenBootstrapZone;
    private static volatile String localAutomationPath;
    private static volatile String localPDFGenerationPath;
    private static volatile String localScaffoldZip;
    private static volatile String awsSecretManagerKey;
    private static volatile String awsSecretManagerSecret;
    private static volatile String awsSmRegion;
    private static volatile String bootstrapSecretName;
    private static volatile String lbSnippetChecksum;
    private static volatile boolean useAwsForBootstrap;
    private static volatile boolean isAWS;
    private static volatile boolean isTest;
    private static volatile boolean testMode;
    private static volatile boolean shutdownMode;
    private static volatile long shutdownModeModifiedTimestamp;
    private static volatile boolean detached;
    private static volatile boolean skipCache;
    private static volatile boolean skipMetrics;
    private static volatile boolean asyncServer;
    private static volatile boolean asyncJobProcessor;
    private static volatile boolean secProcessor;
    private static volatile boolean forceGenForServerInstance;
    private static volatile boolean lbgenDebug;
    private static volatile boolean startupConsoleLog;
    private static volatile boolean trackStack;
    private static volatile boolean recordLbExeTime;
    private static volatile int traceLimit;
    private static volatile int calculatedPoolSize;
    private static volatile int connectionPoolSize;
    private static volatile NwLevel logLevel = NwLevel.INFO;

    private ConfigProperties() { }

    // ---- named properties

    /**
     * Replaces the named properties (e.g. with the properties map of the server record).
     *
     * @param newProperties property name to value (numbers, booleans, strings); null clears them.
     */
    public static void setProperties(final @Nullable Map<String, Object> newProperties) {
        properties.clear();
        if (newProperties != null) {
            newProperties.forEach((k, v) -> {
                if (k != null && v != null) {
                    properties.put(k, v);
                }
            });
        }
    }

    /**
     * Returns a named property converted to the requested class (Integer, Long, Double, Boolean, String; numbers
     * and booleans are also read from strings).
     *
     * @param cls the class of the result.
     * @param key the property name.
     * @param dflt the value when the property is unset or not convertible.
     * @param <T> the result type.
     * @return the value.
     */
    public static <T> T getProperty(final @NonNull Class<T> cls, final @NonNull String key, final @Nullable T dflt) {
        final Object value = properties.get(key);
        if (value == null) {
            return dflt;
        }
        if (cls.isInstance(value)) {
            return cls.cast(value);
        }
        try {
            final Object converted = convert(cls, value);
            if (converted != null) {
                return cls.cast(converted);
            }
        } catch (NumberFormatException ex) {
            // not convertible: use the default below
        }
        NwServerLogger.warning(() -> "Property " + key + "=" + value + " is not a " + cls.getSimpleName()
            + "; using " + dflt);
        return dflt;
    }

    private static @Nullable Object convert(final Class<?> cls, final Object value) {
        final String text = value.toString().trim();
        if (cls == String.class) {
            return value.toString();
        }
        if (cls == Boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue() != 0;
            }
            return "true".equalsIgnoreCase(text) ? Boolean.TRUE : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
        }
        final Number number = value instanceof Number ? (Number) value : Double.valueOf(text);
        if (cls == Integer.class) {
            return number.intValue();
        }
        if (cls == Long.class) {
            return number.longValue();
        }
        if (cls == Double.class) {
            return number.doubleValue();
        }
        if (cls == Float.class) {
            return number.floatValue();
        }
        return null;
    }

    // ---- arguments

    /** @param map the start arguments after aliases were resolved. */
    public static void setArgMap(final @Nullable Map<NwArgs, String> map) {
        final Map<NwArgs, String> copy = new EnumMap<>(NwArgs.class);
        if (map != null) {
            copy.putAll(map);
        }
        argMap = copy;
    }

    /**
     * @param arg an argument.
     * @return its value, null when not given.
     */
    public static @Nullable String getArgValue(final @NonNull NwArgs arg) {
        return argMap.get(arg);
    }

    // ---- database and identity

    /** @return the database user (NW_AUTH_USER). */
    public static String getGUser() {
        return gUser;
    }

    /** @param value the database user. */
    public static void setGUser(final String value) {
        gUser = value;
    }

    /** @return the database password (NW_AUTH_PWD). */
    public static String getGPwd() {
        return gPwd;
    }

    /** @param value the database password. */
    public static void setGPwd(final String value) {
        gPwd = value;
    }

    /**
     * @return the JDBC URL of the database (NW_SYS_DB); a bare database name means a local PostgreSQL database.
     */
    public static @Nullable String getDb() {
        final String value = db;
        if (value == null || value.isBlank() || value.startsWith("jdbc:")) {
            return value;
        }
        return "jdbc:postgresql://localhost:5432/" + value;
    }

    /** @param value NW_SYS_DB as given. */
    public static void setDb(final String value) {
        db = value;
    }

    /** @return the system user of the server record, "System" when none was loaded. */
    public static @NonNull String getSystemUser() {
        return systemUser == null || systemUser.isEmpty() ? "System" : systemUser;
    }

    /** @param value the system user. */
    public static void setSystemUser(final String value) {
        systemUser = value;
    }

    /** @return the default zone of the server record, null when none was loaded. */
    public static @Nullable String getSystemZone() {
        return systemZone;
    }

    /** @param value the default zone. */
    public static void setSystemZone(final String value) {
        systemZone = value;
    }

    /** @return the cloud-auth schema argument. */
    public static String getCloudAuthSchema() {
        return cloudAuthSchema;
    }

    /** @param value the cloud-auth schema. */
    public static void setCloudAuthSchema(final String value) {
        cloudAuthSchema = value;
    }

    /** @return the server id (NW_SERVER_ID, or TEST... in test mode). */
    public static String getServerId() {
        return serverId;
    }

    /** @param value the server id. */
    public static void setServerId(final String value) {
        serverId = value;
    }

    /** @return the local host name. */
    public static @NonNull String getHost() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            return "localhost";
        }
    }

    /** @param value the local IP address. */
    public static void setLocalIp(final String value) {
        localIp = value;
    }

    /** @return the id of this run: the server id, else the local generation id, else the host name. */
    public static @NonNull String getLocalRunId() {
        if (serverId != null && !serverId.isEmpty()) {
            return serverId;
        }
        return getGenLocal() ? genLocalId : getHost();
    }

    // ---- build and generation

    /** @return the build text from the manifest. */
    public static String getBuildInfo() {
        return buildInfo;
    }

    /** @param value the build text. */
    public static void setBuildInfo(final String value) {
        buildInfo = value;
    }

    /** @return the generation branch. */
    public static String getGenBranch() {
        return genBranch;
    }

    /** @param value the generation branch. */
    public static void setGenBranch(final String value) {
        genBranch = value;
    }

    /** @return the local generation id ("" when generation is not local). */
    public static @NonNull String getGenLocalId() {
        return genLocalId;
    }

    /** @param value the local generation id. */
    public static void setGenLocalId(final @Nullable String value) {
        genLocalId = value == null ? "" : value;
    }

    /** @return true when generation is local (a local generation id is set). */
    public static boolean getGenLocal() {
        return !genLocalId.isEmpty();
    }

    /** @param value the generation deploy folder. */
    public static void setGenDeployFolder(final String value) {
        genDeployFolder = value;
    }

    /** @param value the bootstrap zone of LB generation. */
    public static void setLbgenBootstrapZone(final String value) {
        lbgenBootstrapZone = value;
    }

    /** @param value LB generation debugging. */
    public static void setLbgenDebug(final boolean value) {
        lbgenDebug = value;
    }

    /** @param value the local automation path. */
    public static void setLocalAutomationPath(final String value) {
        localAutomationPath = value;
    }

    /** @param value the local PDF generation path. */
    public static void setLocalPDFGenerationPath(final String value) {
        localPDFGenerationPath = value;
    }

    /** @param value the local scaffold zip. */
    public static void setLocalScaffoldZip(final String value) {
        localScaffoldZip = value;
    }

    /** @param value force generation for this server instance. */
    public static void setForceGenForServerInstance(final boolean value) {
        forceGenForServerInstance = value;
    }

    /** @param value the checksum of the LB rule snippets. */
    public static void setLbSnippetChecksum(final String value) {
        lbSnippetChecksum = value;
    }

    /** @param value the release of the server record. */
    public static void setRelease(final String value) {
        release = value;
    }

    // ---- AWS

    /** @return true when running on AWS. */
    public static boolean getIsAWS() {
        return isAWS;
    }

    /** @param value running on AWS. */
    public static void setIsAWS(final boolean value) {
        isAWS = value;
    }

    /** @return true when the bootstrap credentials come from the AWS secrets manager. */
    public static boolean isUseAwsForBootstrap() {
        return useAwsForBootstrap;
    }

    /** @param rawArg the NW_USE_AWSSM_BOOTSTRAP argument; null, blank or "false" mean no. */
    public static void setUseAwsForBootstrap(final @Nullable String rawArg) {
        useAwsForBootstrap = rawArg != null && !rawArg.isBlank() && !"false".equalsIgnoreCase(rawArg.trim());
    }

    /** @param value the secrets-manager key. */
    public static void setAwsSecretManagerKey(final String value) {
        awsSecretManagerKey = value;
    }

    /** @param value the secrets-manager secret. */
    public static void setAwsSecretManagerSecret(final String value) {
        awsSecretManagerSecret = value;
    }

    /** @param value the secrets-manager region. */
    public static void setAwsSmRegion(final String value) {
        awsSmRegion = value;
    }

    /** @param value the bootstrap secret name. */
    public static void setBootstrapSecretName(final String value) {
        bootstrapSecretName = value;
    }

    /** @return the name of the ActiveMQ cluster of the server record. */
    public static String getMQClusterName() {
        return mqClusterName;
    }

    /** @param value the ActiveMQ cluster name. */
    public static void setMQClusterName(final String value) {
        mqClusterName = value;
    }

    /** @return the Redis URI (property "DistCachePath"), null when unset. */
    public static @Nullable String getDistCachePath() {
        return getProperty(String.class, "DistCachePath", null);
    }

    // ---- modes

    /** @return true in test mode (NW_TEST). */
    public static boolean getIsTest() {
        return isTest;
    }

    /** @param value test mode. */
    public static void setIsTest(final boolean value) {
        isTest = value;
    }

    /** @param value NW_TEST_MODE given. */
    public static void setTestMode(final boolean value) {
        testMode = value;
    }

    /** @return true once the server is shutting down (no new background work). */
    public static boolean getShutdownMode() {
        return shutdownMode;
    }

    /** @param value shutdown mode; the time of the change is recorded. */
    public static void setShutdownMode(final boolean value) {
        shutdownMode = value;
        shutdownModeModifiedTimestamp = System.currentTimeMillis();
    }

    /** @return the time (ms) shutdown mode was last set. */
    public static long getShutdownModeModifiedTimestamp() {
        return shutdownModeModifiedTimestamp;
    }

    /** @return true once the instance was detached from its auto-scaling group. */
    public static boolean isDetached() {
        return detached;
    }

    /** @return true when the distributed cache (Redis) is not used. */
    public static boolean getSkipCache() {
        return skipCache;
    }

    /** @param value skip the distributed cache. */
    public static void setSkipCache(final boolean value) {
        skipCache = value;
    }

    /** @return true when metrics are skipped. */
    public static boolean getSkipMetrics() {
        return skipMetrics;
    }

    /** @param value skip metrics. */
    public static void setSkipMetrics(final boolean value) {
        skipMetrics = value;
    }

    /** @return true when this server runs async tasks. */
    public static boolean isAsyncServer() {
        return asyncServer;
    }

    /** @param value this server runs async tasks. */
    public static void setIsAsyncServer(final boolean value) {
        asyncServer = value;
    }

    /** @param value this server processes batch jobs. */
    public static void setAsyncJobProcessor(final boolean value) {
        asyncJobProcessor = value;
    }

    /** @param value this server is a security server. */
    public static void setSecProcessor(final boolean value) {
        secProcessor = value;
    }

    /** @param value log to the console at startup. */
    public static void setStartupConsoleLog(final boolean value) {
        startupConsoleLog = value;
    }

    /** @param value the trace limit of the server record. */
    public static void setTraceLimit(final int value) {
        traceLimit = value;
    }

    /** @param value track memory/stack of the server record. */
    public static void setTrackStack(final boolean value) {
        trackStack = value;
    }

    /** @param value record LB execution times. */
    public static void setRecordLbExeTime(final boolean value) {
        recordLbExeTime = value;
    }

    /** @param value the database pool size computed at start. */
    public static void setCalculatedPoolSize(final int value) {
        calculatedPoolSize = value;
    }

    /** @param value the database pool size. */
    public static void setConnectionPoolSize(final int value) {
        connectionPoolSize = value;
    }

    // ---- log level

    /** @return the server log level. */
    public static @NonNull NwLevel getLogLevel() {
        return logLevel;
    }

    /** @param level the server log level; also applied to the logger. */
    public static void setServerLogLevel(final @Nullable NwLevel level) {
        logLevel = level == null ? NwLevel.INFO : level;
        NwServerLogger.setLevel(logLevel);
    }

    /** @param level the log level given at start (LOGLEVEL); also applied to the logger. */
    public static void setStartUpLogLevel(final @Nullable NwLevel level) {
        setServerLogLevel(level);
    }
}
