/*
 * Boots and shuts down the server process, either from main or through the Apache Commons Daemon
 * lifecycle (init, start, stop, destroy). commonInit turns command-line arguments, then
 * environment or system values, into one static argument map and folds alias keys into canonical
 * NW_* keys. It then reads an optional server record and sets the role flags (API, security,
 * workflow, notification, async jobs and others). startup() must run after that: it sizes thread
 * pools from the CPU count, binds a Grizzly/Jersey HTTP server with retries and sizes the database
 * pool from the roles. It then starts Redis subscriptions, scheduled executors and batch or
 * async-task services for the enabled roles. stop() switches ConfigProperties into shutdown mode
 * first, then cancels the scheduled work, drains each executor with a timeout and shuts the HTTP
 * listener down. Listeners found through ServiceLoader are told of the transitions
 * START→INITIALIZING, INITIALIZING→ACTIVE and ACTIVE→STOPPING.
 */
package net.sysaza.server;

import io.lettuce.core.pubsub.RedisPubSubAdapter;
import io.lettuce.core.pubsub.RedisPubSubListener;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.sysaza.asynctasks.AsyncTaskScalingService;
import net.sysaza.asynctasks.AsyncTaskService;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.autoscaling.AutoScalingManager;
import net.sysaza.autoscaling.AutoScalingProtectionManager;
import net.sysaza.batch.BatchAutoScalingService;
import net.sysaza.batch.BatchJobManager;
import net.sysaza.batch.BatchJobScheduler;
import net.sysaza.batch.BatchJobType;
import net.sysaza.batch.BatchRuntime;
import net.sysaza.batch.BatchServerType;
import net.sysaza.cloudadmin.CloudDatabases;
import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.composer.JobComposerEngine;
import net.sysaza.dataaccess.CacheManagement;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockExecutor;
import net.sysaza.dataaccess.nate.CompensatingTransactionProcessor;
import net.sysaza.dataaccess.nate.executor.NateSaveExecutor;
import net.sysaza.dataaccess.utilities.PurgeHandler;
import net.sysaza.dataaccess.workflow.autohandler.WorkflowAutoHandler;
import net.sysaza.dataaccess.workflow.autohandler.WorkflowAutoScalingService;
import net.sysaza.debugging.DebugMessageHandler;
import net.sysaza.generationhandler.RulesSnippetLoader;
import net.sysaza.grizzly.WorkQueue;
import net.sysaza.managedStructures.NwQueueBuilder;
import net.sysaza.managedStructures.activeMQ.NwActiveMQConnectionPool;
import net.sysaza.managedStructures.activeMQ.NwActiveMQConnectionPoolConfig;
import net.sysaza.metadata.ActiveMQCluster;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.server.endpoints.NwApiRestEndpoint;
import net.sysaza.server.lifecycle.ServerLifecycleListener;
import net.sysaza.server.lifecycle.ServerLifecycleState;
import net.sysaza.server.request.Request;
import net.sysaza.server.request.RequestFactory;
import net.sysaza.systemvalues.SystemValueManager;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.EncryptData;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwDebugUtils;
import net.sysaza.utilities.NwJarUtils;
import net.sysaza.utilities.NwLevel;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.aws.AwsUtils;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.pubsub.RedisSubHandler;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.strategies.WorkerThreadIOStrategy;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.EncodingFilter;

/**
 * Implements Daemon so a service wrapper can call init/start/stop/destroy. main drives the same
 * commonInit/startup sequence directly. Most configuration is pushed into ConfigProperties
 * statics, so one JVM holds one effective server configuration.
 */
public class Startup implements Daemon {
	private static final String NW_NOTIFY = "Notify";
	private static final String NW_LOG_CHECKER = "LogChecker";
	/**
	 * Set only by main, so tests running in the same JVM can reach the instance that main built.
	 */
	private static Startup testInstance;
	/**
	 * Used both as the flag and as the monitor for waitForShutdown: the waiting thread leaves only
	 * after the value is true and it has been woken through notify on this object.
	 */
	private final AtomicBoolean shutdown = new AtomicBoolean(false);
	/**
	 * Non-null means a bind succeeded. startup() refuses to run while it is set, and stop() and
	 * main's finally block shut it down.
	 */
	private HttpServer server = null;
	/**
	 * The role flags below start from the command line in setServerType and can only be switched
	 * on, never off, by loadServerConfig. startup() can also force asyncJobProcessor on for
	 * generation and app-test roles.
	 */
	private boolean secProcessor = false;
	private boolean apiProcessor = false;
	private boolean blockGenProcessor = false;
	private boolean appGenProcessor = false;
	private boolean notificationProcessor = false;
	private boolean asyncJobProcessor = false;
	private boolean appTestProcessor = false;
	private boolean workflowProcessor = false;
	private boolean schedulerProcessor = false;
	private boolean reportingProcessor = false;
	/**
	 * True only when launched through main; commonInit then enables startup console logging.
	 */
	private boolean withMain = false;
	private ScheduledFuture<?> schedulerHandle = null;
	private ScheduledFuture<?> workflowHandle = null;
	private ScheduledFuture<?> noteHandle = null;
	private ScheduledFuture<?> secHandle = null;
	private ScheduledFuture<?> logCheckerHandle = null;
	/**
	 * Holds the futures scheduled on asyncScheduler so that stop() can cancel them before the
	 * executor is drained.
	 */
	private final List<ScheduledFuture<?>> asyncHandleList = new ArrayList<>();
	/**
	 * Each executor below is created by startup() only when its role is enabled, so null means
	 * "not running". stop() and waitForExecutorTasks skip null entries.
	 */
	private ScheduledExecutorService noteScheduler = null;
	private ScheduledExecutorService logCheckerScheduler = null;
	private ScheduledExecutorService workflowScheduler = null;
	private ScheduledExecutorService schedulerScheduler = null;
	private ScheduledExecutorService secScheduler = null;
	private ScheduledExecutorService asyncScheduler = null;
	/**
	 * Redis pub/sub subscriptions for the cache, debug and notification channels. Each stays null
	 * when its role is off, when the cache is skipped, or when no cache path is configured.
	 */
	private RedisSubHandler cacheHandler = null;
	private RedisSubHandler debugHandler = null;
	private RedisSubHandler notifyHandler = null;
	private PerformanceMetricService performanceMetricService = null;
	/**
	 * Port text from the arguments or the server record. getBaseUri overwrites it with the port
	 * number actually chosen, so a bind retry starts from the last probed port.
	 */
	private String port = null;
	/**
	 * Zero means "derive from CPU count in startup()". setServerType also turns out-of-range
	 * argument values into zero.
	 */
	private int gselThread = 0;
	private int gwrkThread = 0;
	private int asyncThreads = 0;
	/**
	 * Loaded through ServiceLoader when the instance is constructed, so every provider on the
	 * class path is instantiated before any lifecycle event fires.
	 */
	private final Collection<ServerLifecycleListener> lifecycleListeners
		= loadServices(ServerLifecycleListener.class);
	/**
	 * Shared static map filled once per JVM by loadArguments. Later calls see the first call's
	 * values, and getBaseUri writes the chosen port back into it.
	 */
	private static Map<ConfigProperties.NwArgs, String> argMap = null;
	private static final String NW_LOG_DIR;
	private static final String NW_LOCAL_IP = "http://0.0.0.0";
	/**
	 * Assigned by the daemon start() only after startup() returns, so terminate() does nothing
	 * when startup failed or the process ran through main.
	 */
	private static Startup startupInstance = null;

	static {
		NW_LOG_DIR = NwUtilities.setLogPath();
	}

	public Startup() {
	}

	/**
	 * Stops and destroys the daemon-started instance. stop() runs first so destroy's farewell log
	 * follows a completed shutdown.
	 */
	public static void terminate() throws Exception {
		if (startupInstance != null) {
			startupInstance.stop();
			startupInstance.destroy();
		}
	}

	/**
	 * Probes a port by briefly binding a ServerSocket to it. Any IOException, not only "address in
	 * use", is reported as busy.
	 */
	private static boolean isLocalPortInUse(int portIn) {
		try {
			// ServerSocket try to open a LOCAL port
			new ServerSocket(portIn).close();
			// local port can be opened, it's available
			return false;
		} catch(IOException e) {
			// local port cannot be opened, it's in use
			return true;
		}
	}

	// Base URI the Grizzly HTTP server will listen on
	private URI getBaseUri(String portIn) throws NwException{
		port = portIn;
		int portNumber = getPort(port);
		if (ConfigProperties.getIsTest()) {
			while (isLocalPortInUse(portNumber)) {
				// The ceiling check runs after each increment, so a start port above 9200 fails as
				// soon as that port is busy. For example, a busy 9500 gives 9501 > 9200, which
				// throws CANNOT_FIND_AVAIL_PORT.
				if (++portNumber > 9200) {
					NwServerLogger.startup("Unable to find available port.");
					throw new NwSysStartupException(
						NwSysStartupException.ErrorCode.CANNOT_FIND_AVAIL_PORT);
				}
			}
		}
		port = String.valueOf(portNumber);
		argMap.put(ConfigProperties.NwArgs.NW_PORT, String.valueOf(portNumber));
		return UriBuilder.fromUri(NW_LOCAL_IP).port(portNumber).build();
	}

	/**
	 * Maps the port argument to a number, falling back to 8089 for null or non-numeric text.
	 * "BUILD_BASED" derives a per-build port: BUILD_NUMBER=1234 gives 1234 % 1000 = 234, so 8234.
	 * An unset BUILD_NUMBER makes parseInt(null) throw NumberFormatException, which also lands on
	 * 8089.
	 */
	private static int getPort(String port) {
		if (StringUtils.equals(port, "BUILD_BASED")) {
			String build = System.getenv("BUILD_NUMBER");
			try {
				int num = Integer.parseInt(build) % 1000;
				return 8000 + num;
			} catch (NumberFormatException ex) {
				return 8089;
			}
		} else if (null != port) {
			try {
				return Integer.parseInt(port);
			} catch (NumberFormatException e) {
				return 8089;
			}
		} else {
			return 8089;
		}
	}

	/**
	 * Writes the effective role flags and sizing to the startup log. Selector and worker thread
	 * counts go through info with lambdas, so they are built only when info logging is enabled.
	 */
	private void dumpDetailstoConsole(int cpus, int lbThread, int nateThreads) {
		if (appGenProcessor) {
			NwServerLogger.startup("App Gen Server:       true");
		}
		if (blockGenProcessor) {
			NwServerLogger.startup("Block Gen Server:     true");
		}
		if (apiProcessor) {
			NwServerLogger.startup("API Server:           true");
		}
		if (reportingProcessor) {
			NwServerLogger.startup("Reporting API:        true");
		}
		if (notificationProcessor) {
			NwServerLogger.startup("Notification Server:  true");
		}
		if (asyncJobProcessor) {
			NwServerLogger.startup("AsyncJobProcessor:    true");
		}
		if (appTestProcessor) {
			NwServerLogger.startup("AppTester:            true");
		}
		if (workflowProcessor) {
			NwServerLogger.startup("Workflow:             true");
		}
		if (schedulerProcessor) {
			NwServerLogger.startup("Scheduler:            true");
		}
		NwServerLogger.startup("Async Threads:        " + asyncThreads);
		NwServerLogger.startup("Server ID:            " + ConfigProperties.getServerId());
		if (ConfigProperties.getIsTest()) {
			NwServerLogger.startup("TestMode:             true");
		}
		if (!StringUtils.isEmpty(ConfigProperties.getGenLocalId())) {
			NwServerLogger.startup("GenLocalID:           " + ConfigProperties.getGenLocalId());
		}
		if (!StringUtils.isEmpty(ConfigProperties.getGenBranch())) {
			NwServerLogger.startup("GenerationBranch:     " + ConfigProperties.getGenBranch());
		}
		NwServerLogger.startup("Source Git Branch:    " +
			ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_GIT_BRANCH));
		NwServerLogger.startup("Available CPU:        " + cpus);
		NwServerLogger.info(() -> "SelThreads:           " + gselThread);
		NwServerLogger.info(() -> "WrkThreads:           " + gwrkThread);
		NwServerLogger.startup("LBThreads:            " + lbThread);
		NwServerLogger.startup("AsyncSaveThreads:     " + nateThreads);
	}

	/**
	 * Brings the server up after commonInit has filled argMap and the role flags. The order is
	 * thread sizing, HTTP bind (up to 20 tries), executor pools, database pool sizing, ActiveMQ,
	 * Redis subscriptions, then role-specific schedulers. Synchronized with the server-null guard
	 * so that two concurrent calls cannot both bind.
	 */
	public synchronized void startup() throws NwException {
		//
		// Start listener.
		//
		if (server != null) {
			String serverAlreadyStartedMsg = "Nextworld http listener already started - error.";
			NwServerLogger.fatal(serverAlreadyStartedMsg);
			NwServerLogger.startup(serverAlreadyStartedMsg);
			throw new NwSysStartupException(
				NwSysStartupException.ErrorCode.SERVER_ALREADY_STARTED);
		}
		// adjust threads based on cpus
		int cpus;
		// On AWS the JVM's processor count is used. Elsewhere NW_NUM_CPUS wins if given, and a
		// non-numeric value throws NumberFormatException out of startup(). Without it the count is
		// 2.
		if (ConfigProperties.getIsAWS()) {
			cpus = Runtime.getRuntime().availableProcessors();
		} else if (argMap.get(ConfigProperties.NwArgs.NW_NUM_CPUS) != null) {
			// allow the user to set the number of cpus when running outside of AWS.
			cpus = Integer.parseInt(argMap.get(ConfigProperties.NwArgs.NW_NUM_CPUS));
		} else {
			// otherwise if running outside of AWS and no argument is set, use a reasonably standard value of 2 cpus.
			cpus = 2;
		}
		if (gselThread == 0) {
			gselThread = cpus;
		}
		// Worker threads for web-facing roles (API, notification, security) come from
		// WorkerThreadsCore × cpus when it is 1..19, else WorkerThreads when it is 1..99, else 2 ×
		// cpus. With 4 cpus and WorkerThreadsCore=3 that gives 12. Other roles use one thread per
		// CPU with a floor of 4, so 2 cpus still get 4.
		if (gwrkThread == 0) {
			if (apiProcessor || notificationProcessor || secProcessor) {
				int perCpu = ConfigProperties.getProperty(Integer.class,"WorkerThreadsCore", 0);
				int hardWrk = ConfigProperties.getProperty(Integer.class,"WorkerThreads", 0);
				if (perCpu > 0 && perCpu < 20) {
					gwrkThread = cpus * perCpu;
					NwServerLogger.startup("Startup WorkerThreads assigned from property at per core multiplier: " + perCpu);
				} else if (hardWrk > 0 && hardWrk < 100){
					gwrkThread = hardWrk;
					NwServerLogger.startup("Startup WorkerThreads assigned from property at fixed value: " + hardWrk);
				} else {
					gwrkThread = cpus * 2;
				}
			}  else {
				gwrkThread = cpus;
				// make sure at least 4 threads for single use always-on instances.
				if (gwrkThread < 4) {
					gwrkThread = 4;
				}
			}
		}
		if (asyncThreads == 0) {
			asyncThreads = cpus;
		}

		// Test mode pins async threads to 1, overriding both the argument and the CPU default.
		if (ConfigProperties.getIsTest()) {
			asyncThreads = 1;
		}
		// set nate and lb threads to be sum of work and async
		int lbThread = gwrkThread + asyncThreads;
		int nateThread = lbThread;

		Logger netLogger = Logger.getLogger("org.glassfish.grizzly.http.server.NetworkListener");
		Logger serverLogger = Logger.getLogger("org.glassfish.grizzly.http.server.HttpServer");
		// Off AWS, Grizzly's listener and server loggers are cut to SEVERE and detached from
		// parent handlers. One shared ConsoleHandler is attached so only errors reach the console.
		if (!ConfigProperties.getIsAWS()) {
			netLogger.setLevel(Level.SEVERE);
			netLogger.setUseParentHandlers(false);
			ConsoleHandler ch = new ConsoleHandler();
			ch.setLevel( Level.SEVERE );
			netLogger.addHandler(ch);
			serverLogger.setLevel(Level.SEVERE);
			serverLogger.setUseParentHandlers(false);
			serverLogger.addHandler(ch);
		}

		dumpDetailstoConsole(cpus,lbThread, nateThread);

		// Async job servers are marked as security processors too, so JwtTokenHandler runs in its
		// server-side mode for them as well.
		if (secProcessor || asyncJobProcessor) {
			ConfigProperties.setSecProcessor(true);
			JwtTokenHandler.setSecServer();
		}
		// Jersey resource classes. The health check is registered for every role. API servers add
		// request processing plus every NwApiRestEndpoint provider, and security servers add the
		// security endpoint.
		Set<Class<?>> listenerClass = new HashSet<>();
		if (apiProcessor){
			listenerClass.add(ProcessIncomingRequests.class);
			listenerClass.addAll(loadServiceClasses());
		}

		if (secProcessor) {
			listenerClass.add(ProcessSecurityRequests.class);
		}
		listenerClass.add(ProcessHealthCheck.class);

		// create a resource config with the listener classes and the multipart package
		final ResourceConfig rc = new ResourceConfig(listenerClass).
			packages("org.glassfish.jersey.examples.multipart").
			register(MultiPartFeature.class);

		// register CORS filter
		rc.register(CorsResponseFilter.class);
		// Besides CORS, every request passes through RequestFilter.
		rc.register(RequestFilter.class);
		// register a binder to configure dependency injection
		rc.register(new AbstractBinder() {
			@Override
			protected void configure() {
				bindFactory(RequestFactory.class).to(Request.class);
			}
		});
		// Enable gzip compression. User can switch-off compression using property
		if (ConfigProperties.getProperty(Boolean.class,"EnableGZipCompression", true)) {
			EncodingFilter.enableFor(rc, GZipEncoder.class);
		}

		// Create mapping between lb model id and LB snippets
		ConfigProperties.setLbSnippetChecksum(RulesSnippetLoader.getLbSnippetHash(
			RulesSnippetLoader.generateRulesSnippets()));

		// Setup the binding, retrying up to MAX_BIND_ATTEMPTS times when the port cannot be bound.
		int MAX_BIND_ATTEMPTS = 20;
		boolean bindSuccessful = false;
		int bindAttempts = 0;
		// bindAttempts is post-incremented, so inside the body it counts 1..20. After the 20th
		// failure it equals MAX_BIND_ATTEMPTS and the catch throws instead of continuing.
		while (bindAttempts++ < MAX_BIND_ATTEMPTS && !bindSuccessful) {
			// A new URI and server instance are built on every attempt. In test mode getBaseUri
			// probes again from the last stored port.
			URI baseUri = getBaseUri(port);
			// guarantee that server doesn't auto-start and try to bind to port
			HttpServer grizzlyServer = GrizzlyHttpServerFactory.createHttpServer(baseUri, rc, false);

			// Notification servers get a WebSocket add-on on every listener and a notification
			// application registered with the global WebSocketEngine under the /API context.
			if (notificationProcessor) {
				final WebSocketAddOn addon = new WebSocketAddOn();
				for (final NetworkListener listener : grizzlyServer.getListeners()) {
					listener.registerAddOn(addon);
				}
				final WebSocketApplication notifyServer = new ProcessNotificationRequests();
				WebSocketEngine.getEngine().register("/API", "/Nextbot/Notification/*", notifyServer);
			}
			// The worker pool uses the shared WorkQueue with a fixed size (core equals max) and a
			// queue limit of -1. Load therefore queues rather than adding threads.
			Queue<Runnable> queue = WorkQueue.getQueue();
			NwServerLogger.startup("Grizzly thread pool:  " + gwrkThread);

			// create custom grizzly thread pool
			ThreadPoolConfig threadPoolConfig = ThreadPoolConfig.defaultConfig().setPoolName("workerthread")
				.setCorePoolSize(gwrkThread)
				.setMaxPoolSize(gwrkThread)
				.setQueueLimit(-1)
				.setQueue(queue);

			// set pool keep alive
			int keepAlive = ConfigProperties.getProperty(Integer.class,"GrizzlyKeepAlive", 0);
			// A keep-alive is applied only for 1..120 seconds. Other values leave Grizzly's
			// default.
			if (keepAlive > 0 && keepAlive <= 120) {
				threadPoolConfig.setKeepAliveTime(keepAlive, TimeUnit.SECONDS);
				NwServerLogger.startup("Setting Grizzly keep alive to: " + keepAlive);
			}

			// Set max threads at the TCPNIO transport.
			TCPNIOTransport transport =
				grizzlyServer.getListener("grizzly").getTransport();

			// Non-blocking NIO with gselThread selector runners. WorkerThreadIOStrategy hands I/O
			// events to the worker pool configured above, and TCP_NODELAY disables Nagle's
			// algorithm for low-latency small responses.
			transport.configureBlocking(false);
			transport.setSelectorRunnersCount(gselThread);
			transport.setWorkerThreadPoolConfig(threadPoolConfig);
			transport.setIOStrategy(WorkerThreadIOStrategy.getInstance());
			transport.setTcpNoDelay(true); // nagle off

			// change in state - activating
			notifyStateChange(ServerLifecycleState.INITIALIZING, ServerLifecycleState.ACTIVE);

			// start server
			try {
				grizzlyServer.start();
				// JMX monitoring is turned on after a successful start unless
				// EnableGrizzlyJmxAgent is false.
				if (ConfigProperties.getProperty(Boolean.class,"EnableGrizzlyJmxAgent", true)) {
					// enable JMX
					grizzlyServer.getServerConfiguration().setJmxEnabled(true);
				}
				// keep a reference to the Grizzly web server so that we can stop it on app destroy
				server = grizzlyServer;
				bindSuccessful = true;
			} catch (BindException ex) {
				NwServerLogger.startup("Failed to bind server to network port: " + baseUri.getPort());
				if (bindAttempts < MAX_BIND_ATTEMPTS) {
					continue;
				}

				String startupFailMsg = String.format("HTTP Server startup on %s failed: %s", baseUri, ex.getMessage());
				NwServerLogger.fatal(startupFailMsg);
				NwServerLogger.startup(startupFailMsg);
				throw new NwSysStartupException(ex, true,
					NwSysStartupException.ErrorCode.SERVER_STARTUP_FAILED, baseUri.toString());
			} catch (IOException ex) {
				String startupFailMsg = String.format("HTTP Server startup on %s failed: %s", baseUri, ex.getMessage());
				NwServerLogger.fatal(startupFailMsg);
				NwServerLogger.startup(startupFailMsg);
				throw new NwSysStartupException(ex, true,
					NwSysStartupException.ErrorCode.SERVER_STARTUP_FAILED, baseUri.toString());
			}
			NwServerLogger.startup("Network Port:         " + baseUri.getPort());
			NwServerLogger.info(() -> "Blocking Transport:   " + transport.isBlocking());
			NwServerLogger.info(() -> "Num SelectorRunners:  " + transport.getSelectorRunnersCount());
			NwServerLogger.info(() -> "Num WorkerThreads:    " + transport.getWorkerThreadPoolConfig().getCorePoolSize());
		}

		// Database pool sizing is additive per role. For example, async jobs with 4 async threads
		// add 40, an API server with 12 workers adds 60 (5 per worker), and that totals 100.
		// Notification adds 1, workflow 2, scheduler or security 2, and test mode pads 15. Non-API
		// servers add 2 per worker instead of 5.
		int dbConnPoolSize = 0;
		List<BatchJobType> batchJobTypes = new ArrayList<>();

		// Batch job types this server will adopt. Types contributed by different roles are
		// appended in order and passed to initScheduler unchanged.
		if (blockGenProcessor) {
			batchJobTypes.add(BatchJobType.V2_LBGEN);
			batchJobTypes.add(BatchJobType.V2_GENALLLB);
		}

		if (appGenProcessor) {
			batchJobTypes.add(BatchJobType.V2_APPGEN);
			batchJobTypes.add(BatchJobType.V2_GENALLAPP);
		}

		if(asyncJobProcessor) {
			batchJobTypes.addAll(Arrays.stream(BatchJobType.values())
				.filter(jt -> jt.getServerType() == BatchServerType.GEN)
				.toList());
		}

		if(appTestProcessor) {
			batchJobTypes.addAll(Arrays.stream(BatchJobType.values())
				.filter(jt -> jt.getServerType() == BatchServerType.APPTEST)
				.toList());
		}

		// Evaluated before the next block switches asyncJobProcessor on for generation and
		// app-test roles. Only explicit async or workflow servers set the async-server flag here,
		// and that flag gates the async task service further down.
		if (asyncJobProcessor || workflowProcessor) {
			ConfigProperties.setIsAsyncServer(true);
		}

		// Any generation or app-test role turns this instance into an async job processor. That
		// drives the batch manager and scheduler start below, and it also makes the daemon start()
		// stagger its delay.
		if (blockGenProcessor || appGenProcessor || asyncJobProcessor || appTestProcessor) {
			asyncJobProcessor = true;
			ConfigProperties.setAsyncJobProcessor(true);
			dbConnPoolSize = dbConnPoolSize + (asyncThreads * 10);
		}

		if (notificationProcessor) {
			dbConnPoolSize++;
		}

		// The workflow increments happen before both executors are initialized below, so the extra
		// thread takes effect.
		if (workflowProcessor) {
			dbConnPoolSize = dbConnPoolSize + 2;
			// need more LB Async than worker for this type
			lbThread++;
			nateThread++;
		}

		if (schedulerProcessor || secProcessor) {
			dbConnPoolSize = dbConnPoolSize + 2;
		}

		// start up thread pool
		if (lbThread > 0) {
			LogicBlockExecutor.initialize(lbThread);
		}

		if (nateThread > 0) {
			NateSaveExecutor.initialize(nateThread);
		}

		if (apiProcessor) {
			dbConnPoolSize = dbConnPoolSize + (gwrkThread * 5);
		} else {
			dbConnPoolSize = dbConnPoolSize + (gwrkThread * 2);
		}
		// pad connection pool in test mode
		if (ConfigProperties.getIsTest()) {
			dbConnPoolSize = dbConnPoolSize + 15;
		}
		// minimum idle
		int minIdle = asyncJobProcessor ? 1 : 2;

		ConfigProperties.setCalculatedPoolSize(dbConnPoolSize);
		ConfigProperties.setConnectionPoolSize(dbConnPoolSize);

		NwDbConnection.setConnectionPool(dbConnPoolSize, minIdle);

		NwServerLogger.startup("Connection Pool:      " + dbConnPoolSize
			+ " min idle: " + minIdle);

		NwServerLogger.startup(SystemValueManager.getDebugString());

		NwServerLogger.startup(AsyncTaskService.getDebugString());
		NwServerLogger.startup(NwUtilities.memoryDetails());

		// Enter shutdown mode if the auto-scaling group is tagged for shutdown (not for local generation).
		if (!ConfigProperties.getGenLocal() && AutoScalingProtectionManager.getInstance().getShutdownModeTag()) {
			ConfigProperties.setShutdownMode(true);
    	}
		boolean mqForceConnAttempt = Boolean.parseBoolean(
			ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_FORCE_ACTIVE_MQ_CONN));
		// ActiveMQ is used only on AWS or when NW_FORCE_ACTIVE_MQ_CONN is true, and only with a
		// cluster name, which comes from the server record. Otherwise a null pool is handed to
		// NwQueueBuilder.
		boolean mqConnAttemptAllowed = mqForceConnAttempt || ConfigProperties.getIsAWS();
		String mqClusterName = ConfigProperties.getMQClusterName();
		NwActiveMQConnectionPool mqConnPool = null;

		if (mqConnAttemptAllowed && StringUtils.isNotEmpty(mqClusterName)) {
			// The system context is closed by try-with-resources once the cluster definition has
			// been read. An NwException from the load propagates out of startup().
			try (NwContext sysCtx = NwSystemContext.getSysCtxStartup()) {
				ActiveMQCluster mqClusterDef = ActiveMQCluster.loadViaName(sysCtx, mqClusterName);
				NwActiveMQConnectionPoolConfig mqConnConfig = mqClusterDef.generateConnectionPoolConfig();
				// AMQMaxConnections defaults to a single pooled connection.
				int mqMaxConns = ConfigProperties.getProperty(Integer.class, "AMQMaxConnections", 1);

				mqConnPool = new NwActiveMQConnectionPool.Builder(mqConnConfig, mqMaxConns).build();
			}
		} else {
			NwServerLogger.warning(
				"Skipping connection to the Active MQ cluster."
					+ " (Hint: Is this server instance running outside of the AWS VPC?"
					+ " Or does this server's znwServer configuration possibly not have an Active"
					+ " MQ cluster specified?)");
		}

		// %-22s left-pads the label to the same 22-column layout as the other startup log lines.
		NwServerLogger.startup(String.format("%-22s%s", "Active MQ Cluster:",
			mqConnPool == null ? "inactive (see logs for more details)"
				: String.format("active (%s)", mqClusterName)));

		NwQueueBuilder.setDefaultActiveMQConnectionPool(mqConnPool);

		// Debug messages on the nw_debug channel are handled on API and async job servers.
		// Subscription failures are logged and startup continues without the channel.
		if ((apiProcessor || asyncJobProcessor) && !ConfigProperties.getSkipCache()) {
			// start up a debug listener
			try {
				// guarantee not blank
				if (!StringUtils.isEmpty(ConfigProperties.getDistCachePath())) {
					debugHandler = new RedisSubHandler();

					RedisPubSubListener<String, String> listener = new RedisPubSubAdapter<String, String>() {

						@Override
						public void message(String channel, String message) {
							// Each message sets the logging context. Any Throwable from the
							// handler is logged here and not thrown back to the caller of message.
							NwServerLogger.trace(() -> "Debug received message: " + message + " Channel: " + channel);
							NwServerLogger.setContext("Debug", "Debug");
							try {
								DebugMessageHandler.handleMessage(message);
							} catch(Throwable ex) {
								NwServerLogger.error("Error processing debug message : " + ex.getMessage(), ex);
								NwException.logError(ex);
							}
						}
					};
					NwServerLogger.info(() -> "Debug connect success: " + ConfigProperties.getDistCachePath());
					debugHandler.subscribe("nw_debug", listener);
				}
			} catch (Throwable ex) {
				NwServerLogger.fatal("Debug connect failed: " + ConfigProperties.getServerId(), ex);
				NwException.logError(ex);
			}
		}

		// Security servers process queued keys every 60 seconds, first after 2 seconds. Throwables
		// are caught because a ScheduledExecutorService suppresses all later runs of a task whose
		// run throws.
		if (secProcessor) {
			// queue up key processing
			secScheduler = Executors.newScheduledThreadPool(1);
			secHandle = secScheduler.scheduleAtFixedRate(
				() -> {
					try {
						NwServerLogger.setContext("Sec", "Sec");
						JwtTokenHandler.queuedUpKey();
					} catch(Throwable ex) {
						NwServerLogger.error("Scheduled thread for 'Security' error.", ex);
						NwException.logError(ex);
					}
				}, 2, 60,TimeUnit.SECONDS);
		}

		if (workflowProcessor) {
			workflowScheduler = Executors.newScheduledThreadPool(1);
			// Workflow processing runs with a 5-minute delay between the end of one run and the
			// start of the next, first after 5 seconds. Each run exits early in shutdown mode.
			// NW_WORKFLOW_DEBUG_ZONE narrows a run to that one zone.
			workflowHandle = workflowScheduler.scheduleWithFixedDelay(
				() -> {
					try {
						NwServerLogger.setContext("Workflow", "Workflow");
						if (ConfigProperties.getShutdownMode()) {
							return;
						}

						WorkflowAutoHandler work = new WorkflowAutoHandler();
						// process only a single zone when the debug zone argument is set.
						String zoneToDebug = ConfigProperties.getArgValue(
							ConfigProperties.NwArgs.NW_WORKFLOW_DEBUG_ZONE);
						if (StringUtils.isNotEmpty(zoneToDebug)) {
							work.processAsynchronouslyForSingleZone(zoneToDebug);
						} else {
							work.processAsynchronously();
						}
					} catch(Throwable ex){
						NwServerLogger.fatal("Workflow Auto Handler critically failed during processing.",
							ex );
					}
				}, 5, 5 * 60, TimeUnit.SECONDS
			);
		}

		// Registered for every role, before AutoScalingManager.initInstance reads the service list
		// further down.
		AutoScalingProtectionManager.getInstance().addService(WorkflowAutoScalingService.getInstance());

		// Starts the async task service from properties with defaults: 2 threads, processing every
		// 1000 ms after 5000 ms, and recovery every 300000 ms after 300000 ms. Servers in shutdown
		// mode skip it and do not register its scaling service.
		if (ConfigProperties.isAsyncServer() && ! ConfigProperties.getShutdownMode()) {
			int asyncTaskProcessorThreads = ConfigProperties.getProperty(Integer.class,
				"AsyncTaskProcessorThreads", 2);
			long asyncTaskProcessorInitialMillis = ConfigProperties.getProperty(Long.class,
				"AsyncTaskProcessorInitialMillis", 5000L);
			long asyncTaskProcessorIntervalMillis = ConfigProperties.getProperty(Long.class,
				"AsyncTaskProcessorIntervalMillis", 1000L);
			long asyncTaskRecoveryInitialMillis = ConfigProperties.getProperty(Long.class,
				"AsyncTaskRecoveryInitialMillis", 300000L);
			long asyncTaskRecoveryIntervalMillis = ConfigProperties.getProperty(Long.class,
				"AsyncTaskRecoveryIntervalMillis", 300000L);
			String asyncTaskLocalIdentifier = ConfigProperties.getLocalRunId();

			NwServerLogger.startup(String.format("%-22s%s", "ATS Local Identifier:", asyncTaskLocalIdentifier));
			NwServerLogger.startup(String.format("%-22s%d %s", "ATS Threads:",
				asyncTaskProcessorThreads, asyncTaskProcessorThreads > 0 ? "+ 1" : ""));
			NwServerLogger.startup(String.format("%-22s%d ms (will be staggered)", "ATS Proc. Initial:",
				asyncTaskProcessorInitialMillis));
			NwServerLogger.startup(String.format("%-22s%d ms ", "ATS Proc. Interval:",
				asyncTaskProcessorIntervalMillis));
			NwServerLogger.startup(String.format("%-22s%d ms (will be staggered)", "ATS Rec. Initial:",
				asyncTaskRecoveryInitialMillis));
			NwServerLogger.startup(String.format("%-22s%d ms ", "ATS Rec. Interval:",
				asyncTaskRecoveryIntervalMillis));

			AsyncTaskService.getExecutionInstance().start(asyncTaskProcessorThreads, asyncTaskProcessorInitialMillis,
				asyncTaskProcessorIntervalMillis, asyncTaskRecoveryInitialMillis, asyncTaskRecoveryIntervalMillis,
				asyncTaskLocalIdentifier);

			AutoScalingProtectionManager.getInstance().addService(AsyncTaskScalingService.getInstance());

			NwServerLogger.startup(String.format("%-22s%s", "ATS Has Started:",
				AsyncTaskService.getExecutionInstance().isStarted()));
		}

		// Notification servers subscribe to nw_notify and build a new ProcessNotificationRequests
		// per message, ignoring messages in shutdown mode. The unsent-check scheduler is created
		// outside the try, so it runs even when the Redis subscription fails.
		if (notificationProcessor && !ConfigProperties.getSkipCache()) {
			try {
				// guarantee not blank
				if (! StringUtils.isEmpty(ConfigProperties.getDistCachePath())) {
					notifyHandler = new RedisSubHandler();

					RedisPubSubListener<String, String> listener = new RedisPubSubAdapter<String, String>() {
						@Override
						public void message(String channel, String message) {
							if (ConfigProperties.getShutdownMode()) {
								return;
							}
							NwServerLogger.setContext(NW_NOTIFY, NW_NOTIFY);

							ProcessNotificationRequests notify = new ProcessNotificationRequests();
							notify.handleMessage(message);
						}
					};
					NwServerLogger.info(() -> "Notify connect success: " + ConfigProperties.getDistCachePath());
					notifyHandler.subscribe("nw_notify", listener);
				}
			} catch (Throwable ex) {
				NwServerLogger.error("Cache connect failed: " + ConfigProperties.getServerId(), ex);
				NwException.logError(ex);
			}
			noteScheduler = Executors.newScheduledThreadPool(1);
			// Retries unsent notifications every minute, first after one minute. Errors are logged
			// so the schedule keeps running.
			noteHandle = noteScheduler.scheduleWithFixedDelay(
				() ->  {
					try {
						if (ConfigProperties.getShutdownMode()) {
							return;
						}
						NwServerLogger.setContext(NW_NOTIFY, NW_NOTIFY);
						ProcessNotificationRequests note = new ProcessNotificationRequests();
						note.checkUnsent();
					} catch(Throwable ex) {
						NwServerLogger.error("Scheduled thread error.", ex);
						NwException.logError(ex);
					}
				}, 1, 1 ,TimeUnit.MINUTES);
		}

		// Every role subscribes to cache invalidation on nw_cache unless the cache is skipped,
		// which onEc2Check sets off AWS.
		if (!ConfigProperties.getSkipCache()) {
			try {
				// guarantee not blank
				if (! StringUtils.isEmpty(ConfigProperties.getDistCachePath())) {
					cacheHandler = new RedisSubHandler();

					RedisPubSubListener<String, String> listener = new RedisPubSubAdapter<String, String>() {
						@Override
						public void message(String channel, String message) {
							NwServerLogger.setContext("Cache", "Cache");
							CacheManagement.handleMessage(message);
						}
					};
					NwServerLogger.info(() -> "Cache connect success: " + ConfigProperties.getDistCachePath());
					cacheHandler.subscribe("nw_cache", listener);
				}
			} catch (Throwable ex) {
				NwServerLogger.fatal("Cache connect failed: " + ConfigProperties.getServerId(), ex);
				NwException.logError(ex);
   		}
		}

		// Performance metrics are collected only when a PSR stack name argument is present. stop()
		// closes the service.
		if (StringUtils.isNotEmpty(ConfigProperties.getArgValue(ConfigProperties.NwArgs.NW_PSR_STACK_NAME))) {
			performanceMetricService = PerformanceMetricService.getInstance();
		}

		// The batch manager always starts, with a default delay of 2. The job adopter waits 300 on
		// real servers but 2 for local generation or tests. The scheduler and the
		// compensating-transaction processor are not started in shutdown mode, while the batch
		// scaling service is still registered.
		if (asyncJobProcessor) {

			// Create job manager
			BatchJobManager batchJobManager = BatchRuntime.getServices().initManager(
				ConfigProperties.getProperty(Integer.class, "BatchJobManagerDelay", 2));
			batchJobManager.start();
			// Create job scheduler
			int jobAdopterDelay = ConfigProperties.getProperty(Integer.class,
				"BatchJobAdopterDelay", !ConfigProperties.getGenLocal() && !ConfigProperties.getIsTest() ? 300 : 2);
			BatchJobScheduler batchJobScheduler = BatchRuntime.getServices().initScheduler(
				batchJobTypes,
				ConfigProperties.getProperty(Integer.class, "BatchJobSchedulerDelay", 2),
				jobAdopterDelay,
				asyncThreads);
			if (!ConfigProperties.getShutdownMode()) {
				batchJobScheduler.start();
			}
			AutoScalingProtectionManager.getInstance().addService(BatchAutoScalingService.getInstance());

			if (!ConfigProperties.getShutdownMode()) {
				// queue manager
				CompensatingTransactionProcessor.getInstance().start();
			}

			// Auto-scaling management runs only on real AWS servers. initInstance takes every
			// service registered so far, so registrations must happen before this point to be
			// included.
			if (ConfigProperties.getIsAWS() && !ConfigProperties.getGenLocal() && !ConfigProperties.getIsTest()) {

				AutoScalingManager autoScalingManager = AutoScalingManager.initInstance(
					AutoScalingProtectionManager.getInstance().getServices(),
					ConfigProperties.getProperty(Integer.class, "AutoScalingManagerDelay", 30));
				if (autoScalingManager != null) {
					autoScalingManager.start();
				}

				// Single named thread for hourly data purging. The purge is scheduled only when
				// this async server is also a workflow server, and it starts immediately.
				asyncScheduler = Executors.newSingleThreadScheduledExecutor(
					new NamedThreadFactory("AsyncJobScheduler-"));
				if (workflowProcessor) {
					asyncHandleList.add(asyncScheduler.scheduleWithFixedDelay(
						new AsyncScheduledRunnable(PurgeHandler::purgeData),
						0, 1, TimeUnit.HOURS));

				}
			}
		}

		// test scheduler
		if (schedulerProcessor) {
			JobComposerEngine.getInstance().start();

		}

		// start longer running logger checker process
		if (ConfigProperties.getIsAWS()) {
			logCheckerScheduler = Executors.newScheduledThreadPool(1);
			logCheckerHandle = logCheckerScheduler.scheduleWithFixedDelay(
				() -> {
					try {
						if (ConfigProperties.getShutdownMode()) {
							return;
						}
						NwServerLogger.setContext(NW_LOG_CHECKER, NW_LOG_CHECKER);
						LogCheckerHandler.checkLogLevel();
					} catch (Exception ex) {
						NwServerLogger.error("Scheduled thread for log checker error.", ex);
						NwException.logError(ex);
					}
				}, 0, 1, TimeUnit.HOURS );
		}
		NwServerLogger.startup("------------ Startup complete 56.0: " + new Date());
	}

	/**
	 * Launch path outside the daemon wrapper: initialize, start, then block until shutdown except
	 * in test mode, where control returns to the caller. The finally block shuts the HTTP server
	 * down on non-test exits, including failures after a bind.
	 */
	public static void main(String[] args) throws Exception {
		try {
			testInstance = new Startup();
			testInstance.withMain = true;

			if (!testInstance.commonInit(args)) {
				NwServerLogger.info(()-> "*** Local generation EXITING ***");
				System.exit(0);
			}

			testInstance.startup();
			if (!ConfigProperties.getIsTest()) {
				testInstance.waitForShutdown();
			}
		} catch (Exception ex) {
			NwServerLogger.fatal("Nextworld Server Startup Exception - " + ex.getMessage() );
			throw ex;
		}finally {
			if (!ConfigProperties.getIsTest() && (testInstance != null) && (testInstance.server != null)){
				testInstance.server.shutdown();
			}
		}
	}

	//Used for Test only
	public static Startup getTestInstance() {
		return testInstance;
	}

	/**
	 * The loop re-checks the flag after each wake-up so spurious wake-ups do not end the wait. An
	 * interrupt restores the thread's interrupt status and the wait continues.
	 */
	private void waitForShutdown() {
		synchronized (shutdown) {
			while (!shutdown.get()) {
				try {
					shutdown.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Copies legacy alias values into the canonical NW_* keys, only when the canonical key is
	 * empty, so explicit NW_* values always win. AUTHUSER is tried before USER and AUTHPWD before
	 * PWD. NW_APPGEN_BRANCH comes last so it can inherit a branch that GENBRANCH has just filled.
	 * Running it twice gives the same map.
	 */
	private static void removeDups() {

		// Collapse any duplications into the NW_* values to simplify code
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_SYS_DB))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.SYSDB))) {
				argMap.put(ConfigProperties.NwArgs.NW_SYS_DB, argMap.get(ConfigProperties.NwArgs.SYSDB));
			}
		}
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_AUTH_USER))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.AUTHUSER))) {
				argMap.put(ConfigProperties.NwArgs.NW_AUTH_USER, argMap.get(ConfigProperties.NwArgs.AUTHUSER));
			}
		}
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_AUTH_USER))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.USER))) {
				argMap.put(ConfigProperties.NwArgs.NW_AUTH_USER, argMap.get(ConfigProperties.NwArgs.USER));
			}
		}
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_AUTH_PWD))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.AUTHPWD))) {
				argMap.put(ConfigProperties.NwArgs.NW_AUTH_PWD, argMap.get(ConfigProperties.NwArgs.AUTHPWD));
			}
		}
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_AUTH_PWD))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.PWD))) {
				argMap.put(ConfigProperties.NwArgs.NW_AUTH_PWD, argMap.get(ConfigProperties.NwArgs.PWD));
			}
		}
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_LIFECYCLE))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.LIFECYCLE))) {
				argMap.put(ConfigProperties.NwArgs.NW_LIFECYCLE, argMap.get(ConfigProperties.NwArgs.LIFECYCLE));
			}
		}
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_GEN_BRANCH))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.GENBRANCH))) {
				argMap.put(ConfigProperties.NwArgs.NW_GEN_BRANCH, argMap.get(ConfigProperties.NwArgs.GENBRANCH));
			}
		}
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_SERVER_ID))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.ID))) {
				argMap.put(ConfigProperties.NwArgs.NW_SERVER_ID, argMap.get(ConfigProperties.NwArgs.ID));
			}
		}
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_PORT))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.PORT))) {
				argMap.put(ConfigProperties.NwArgs.NW_PORT, argMap.get(ConfigProperties.NwArgs.PORT));
			}
		}
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_APPGEN_BRANCH))) {
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_GEN_BRANCH))) {
				argMap.put(ConfigProperties.NwArgs.NW_APPGEN_BRANCH, argMap.get(ConfigProperties.NwArgs.NW_GEN_BRANCH));
			}
		}
	}

	/**
	 * Runs once per JVM: a second call returns immediately, and its args are ignored.
	 * processArguments fills the map and folds aliases first. The secrets-manager and schema
	 * settings are pushed to ConfigProperties next, then user, password and database.
	 */
	private static synchronized void loadArguments(String[] args) {
		// Do nothing if already populated
		if (argMap != null) {
			return;
		}
		argMap = new EnumMap<>(ConfigProperties.NwArgs.class);
		// parameters to the instance first.
		processArguments(args);

		ConfigProperties.setAwsSecretManagerKey(argMap.get(ConfigProperties.NwArgs.NW_AWS_SECRETMANAGER_KEY));
		ConfigProperties.setAwsSecretManagerSecret(argMap.get(ConfigProperties.NwArgs.NW_AWS_SECRETMANAGER_SECRET));
		ConfigProperties.setUseAwsForBootstrap(argMap.get(ConfigProperties.NwArgs.NW_USE_AWSSM_BOOTSTRAP));
		ConfigProperties.setBootstrapSecretName(argMap.get(ConfigProperties.NwArgs.NW_BOOTSTRAP_SECRET_NAME));
		ConfigProperties.setAwsSmRegion(argMap.get(ConfigProperties.NwArgs.NW_AWSSM_REGION));

		// When bootstrapping from the secrets manager, user and password are replaced by the enum
		// constant's name as a marker. This also satisfies the non-blank check in commonInit.
		if (ConfigProperties.isUseAwsForBootstrap()) {
			argMap.put(ConfigProperties.NwArgs.NW_AUTH_PWD, ConfigProperties.NwArgs.NW_USE_AWSSM_BOOTSTRAP.name());
			argMap.put(ConfigProperties.NwArgs.NW_AUTH_USER, ConfigProperties.NwArgs.NW_USE_AWSSM_BOOTSTRAP.name());
		}
		ConfigProperties.setCloudAuthSchema(argMap.get(ConfigProperties.NwArgs.NW_CLOUDAUTH_SCHEMA));

		// fall back to the cloud schema argument
		if (StringUtils.isEmpty(ConfigProperties.getCloudAuthSchema())) {
			ConfigProperties.setCloudAuthSchema(argMap.get(ConfigProperties.NwArgs.NW_CLOUD_SCHEMA));
		}

		NwServerLogger.startup("Cloud Auth Schema: " + ConfigProperties.getCloudAuthSchema());
		NwServerLogger.startup("Use Bootstrap Secret: " + argMap.get(ConfigProperties.NwArgs.NW_USE_AWSSM_BOOTSTRAP));
		NwServerLogger.startup("Use Bootstrap: " + argMap.get(ConfigProperties.NwArgs.NW_BOOTSTRAP_SECRET_NAME));
		NwServerLogger.startup("Use Bootstrap SM Region: " + argMap.get(ConfigProperties.NwArgs.NW_AWSSM_REGION));

		// Aliases were already folded by processArguments, so these setters see values given as
		// PWD, USER or SYSDB too.
		ConfigProperties.setGPwd(argMap.get(ConfigProperties.NwArgs.NW_AUTH_PWD));

		ConfigProperties.setGUser(argMap.get(ConfigProperties.NwArgs.NW_AUTH_USER));
		ConfigProperties.setDb(argMap.get(ConfigProperties.NwArgs.NW_SYS_DB));
		removeDups();
		ConfigProperties.setArgMap(argMap);
	}

	/**
	 * Prepares everything startup() needs: DNS cache TTL, local IP, logging, build info, then
	 * arguments, role flags, the AWS check and server configuration. It ends with credential and
	 * driver validation. Every failure inside the argument block is rethrown as STARTUP_FAILED,
	 * and that includes the MISSING_CRITICAL_ARGS exception raised there.
	 */
	private boolean commonInit(String[] args) throws NwException {
		try {
			NwServerLogger.startup("DNS TTL: " + Security.getProperty("networkaddress.cache.ttl"));
			// The JVM's DNS cache TTL is set to JVMDNSTTL seconds (default 60) unless the property
			// is "skip". Failures are only logged.
			if (! StringUtils.equals(ConfigProperties.getProperty(String.class,"JVMDNSTTL", "60"),"skip")) {
				Security.setProperty("networkaddress.cache.ttl",
					ConfigProperties.getProperty(String.class,"JVMDNSTTL", "60"));
			}
		} catch (Exception e) {
			NwServerLogger.error(e.getMessage(), e);
		}
		try {
			// The local IP is best-effort. Lookup failures leave the previous value in place.
			InetAddress ipAddr = InetAddress.getLocalHost();
			ConfigProperties.setLocalIp(ipAddr.getHostAddress());
		} catch (Exception e) {
			// ignore at this point.
		}

		if (withMain || ConfigProperties.getIsTest()) {
			ConfigProperties.setStartupConsoleLog(true);
		}

		// initialize logger for system-level log statements, including bootstrapping(!)
		NwServerLogger.setLevel(NwLevel.INFO);
		ConfigProperties.setServerLogLevel(NwLevel.INFO);
		NwServerLogger.setContext("System", "System");

		NwServerLogger.startup("------------ NW Server - Startup initiated 56: " + new Date());
		NwServerLogger.startup("Server Log Path:      " + Startup.NW_LOG_DIR);
		logVersionInfo();
		NwServerLogger.startup(NwUtilities.getVmArgs());
		NwServerLogger.info(() -> "java.class.path=" + System.getProperty("java.class.path"));

		// obtain version of code
		loadManifestData();

		try {
			loadArguments(args);
			if (ConfigProperties.getIsTest() && StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_SERVER_ID))) {
				argMap.put(ConfigProperties.NwArgs.NW_SERVER_ID, "Test20191");
			}
			setServerType();
			ConfigProperties.setSkipMetrics(StringUtils.equalsIgnoreCase (
				argMap.get(ConfigProperties.NwArgs.SKIPMETRICS), "true"));
			if (ConfigProperties.getSkipMetrics()) {
				NwServerLogger.startup("Skipping Metrics:     true");
			}
			ConfigProperties.setLbgenDebug(StringUtils.equalsIgnoreCase (
				argMap.get(ConfigProperties.NwArgs.LBGENDEBUG), "true"));
			ConfigProperties.setIsTest(StringUtils.equalsIgnoreCase (argMap.get(ConfigProperties.NwArgs.NW_TEST), "true"));
			ConfigProperties.setGenDeployFolder(argMap.get(ConfigProperties.NwArgs.DEPLOYFOLDER));
			ConfigProperties.setLocalScaffoldZip(argMap.get(ConfigProperties.NwArgs.NW_SCAFFOLD_ZIP));
			ConfigProperties.setLbgenBootstrapZone(argMap.get(ConfigProperties.NwArgs.LBGENBOOTSTRAPZONE));
			if (ConfigProperties.getIsTest()) {
				ConfigProperties.setServerId("TEST" + new Date().getTime());
			}
			ConfigProperties.setLocalAutomationPath(argMap.get(ConfigProperties.NwArgs.LOCAL_AUTOMATION_PATH));
			ConfigProperties.setTestMode(!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_TEST_MODE)));
			ConfigProperties.setLocalPDFGenerationPath(argMap.get(ConfigProperties.NwArgs.LOCAL_PDFGENERATION_PATH));

			// determine ec2
			onEc2Check();
			forceLbGenCheck();
			// With a server id, roles, port and log level are merged from the server record.
			// Without one, only the command-line flags and port apply.
			if (! StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.NW_SERVER_ID))){
				// load server config
				ConfigProperties.setServerId(argMap.get(ConfigProperties.NwArgs.NW_SERVER_ID));
				loadServerConfig(argMap.get(ConfigProperties.NwArgs.NW_SERVER_ID), argMap.get(ConfigProperties.NwArgs.NW_PORT));
			} else {
				NwServerLogger.startup("Server ID missing:    Using arguments as instructions.");
				port = argMap.get(ConfigProperties.NwArgs.NW_PORT);
			}
			setGenLocal();
			ConfigProperties.setGenBranch(argMap.get(ConfigProperties.NwArgs.NW_GEN_BRANCH));
			// User and password are always required, while a system database is required only when
			// not generating locally. isAnyBlank treats whitespace-only values as missing.
			if (StringUtils.isAnyBlank(argMap.get(ConfigProperties.NwArgs.NW_AUTH_USER),
				argMap.get(ConfigProperties.NwArgs.NW_AUTH_PWD))
				|| ((! ConfigProperties.getGenLocal()) && StringUtils.isEmpty
				(argMap.get(ConfigProperties.NwArgs.NW_SYS_DB)))) {
				NwServerLogger.fatal("Missing Auth User / Pwd / Db: " +
					argMap.get(ConfigProperties.NwArgs.NW_AUTH_USER)
					+ " DB: " + argMap.get(ConfigProperties.NwArgs.NW_SYS_DB));
				throw new NwSysStartupException(NwSysStartupException.ErrorCode.MISSING_CRITICAL_ARGS,
					argMap.get(ConfigProperties.NwArgs.NW_AUTH_USER), argMap.get(ConfigProperties.NwArgs.NW_SYS_DB));
			}
			// Loads the PostgreSQL JDBC driver class up front so a missing driver fails
			// initialization rather than the first connection.
			try {
				// validate DB Driver
				Class.forName("org.postgresql.Driver");
			} catch (ClassNotFoundException ex) {
				NwServerLogger.fatal("Failed - unknown error at startup: " + ex.getMessage());
				throw new NwSysStartupException(ex, true, NwSysStartupException.ErrorCode.STARTUP_FAILED);
			}

			NwServerLogger.startup("AuthUser: " + argMap.get(ConfigProperties.NwArgs.NW_AUTH_USER));
			NwServerLogger.startup("SysDB: " + argMap.get(ConfigProperties.NwArgs.NW_SYS_DB));

			// parse and set the startup log level
			if (!StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.LOGLEVEL))) {
				ConfigProperties.setStartUpLogLevel(NwLevel.parse(argMap.get(ConfigProperties.NwArgs.LOGLEVEL)));
				NwServerLogger.startup("Startup log level: " + argMap.get(ConfigProperties.NwArgs.LOGLEVEL));
			}
		} catch (Exception ex) {
			NwServerLogger.fatal("Failed - unknown error at startup: " + ex.getMessage(), ex);
			throw new NwSysStartupException(ex, true, NwSysStartupException.ErrorCode.STARTUP_FAILED);
		}

		// change in state
		notifyStateChange(ServerLifecycleState.START, ServerLifecycleState.INITIALIZING);

		// prime the public key
		JwtTokenHandler.getPublicKeys(true);
		return true;
	}

	/**
	 * Resolves the local generation id. A GENLOCAL value other than "none" is used verbatim, and
	 * "none" yields an empty id. Without the argument, a non-test server that has no server record
	 * or is outside an auto-scaling group gets "user@host" from the JVM user name. A recognised
	 * scaled server gets an empty id.
	 */
	private static void setGenLocal() throws NwException {
		//If GenLocal has already been set, use it and do not load from Cloud Db
		String genLocalArg = argMap.get(ConfigProperties.NwArgs.GENLOCAL);
		if (StringUtils.isEmpty(genLocalArg) || genLocalArg.equals("none")) {
			CloudServers cloudServers = CloudServers.createSvrDetails(ConfigProperties.getServerId());
			if(! ConfigProperties.getIsTest() && (cloudServers == null || ! AutoScalingProtectionManager.getInstance().isInAutoScalingGroup())
				&& ! StringUtils.equals(genLocalArg, "none")) {
				//Note Generation here defaults to username@host
				//If a different "scaffold deploy" host or namespace is used, set genLocal property via the command line
				ConfigProperties.setGenLocalId(System.getProperty("user.name") + "@" + ConfigProperties.getHost());
			} else {
				ConfigProperties.setGenLocalId("");
			}
		} else {
			ConfigProperties.setGenLocalId(genLocalArg);
		}
	}

	/**
	 * Each role is on only for a case-insensitive "true". Thread arguments are capped: async 0..8,
	 * worker and selector 0..20. Anything outside that, such as WRKTHREADS=30, becomes 0 and
	 * startup() derives it from the CPU count.
	 */
	private void setServerType(){
		apiProcessor = StringUtils.equalsIgnoreCase (argMap.get(ConfigProperties.NwArgs.API),"true");
		secProcessor = StringUtils.equalsIgnoreCase (argMap.get(ConfigProperties.NwArgs.SEC),"true");
		workflowProcessor = StringUtils.equalsIgnoreCase (argMap.get(ConfigProperties.NwArgs.NW_WORKFLOW), "true");
		schedulerProcessor = StringUtils.equalsIgnoreCase(argMap.get(ConfigProperties.NwArgs.NW_SCHEDULER), "true");
		notificationProcessor = StringUtils.equalsIgnoreCase (argMap.get(ConfigProperties.NwArgs.NOTIFY),"true");
		asyncJobProcessor = StringUtils.equalsIgnoreCase(argMap.get(ConfigProperties.NwArgs.ASYNC), "true");
		appTestProcessor = StringUtils.equalsIgnoreCase(argMap.get(ConfigProperties.NwArgs.APPTEST), "true");
		appGenProcessor = StringUtils.equalsIgnoreCase(argMap.get(ConfigProperties.NwArgs.APPGEN), "true");
		blockGenProcessor = StringUtils.equalsIgnoreCase(argMap.get(ConfigProperties.NwArgs.BLOCKGEN), "true");
		reportingProcessor = StringUtils.equalsIgnoreCase(argMap.get(ConfigProperties.NwArgs.NW_REPORTING), "true");
		asyncThreads = getArgNumber(argMap.get(ConfigProperties.NwArgs.ASYNCTHREADS), 8);
		gwrkThread = getArgNumber(argMap.get(ConfigProperties.NwArgs.WRKTHREADS), 20);
		gselThread = getArgNumber(argMap.get(ConfigProperties.NwArgs.SELTHREADS), 20);
	}

	/**
	 * Reads arguments as "key=value", "-key=value" or a bare "key" meaning true. split with limit
	 * 2 keeps later '=' in the value, so "a=b=c" stores "b=c". An empty value becomes "true"
	 * unless the raw key is listed in allowBlanksArguments. Unknown keys make valueOf throw
	 * IllegalArgumentException and are logged and skipped.
	 */
	private static void processArguments(String[] args) {
		// as CLI parameter
		for(String arg: args) {
			if (arg.contains("=")){
				String param[] = arg.split("=",2);
				try {
					String value = param[1];
					if (StringUtils.isEmpty(value)) {
						if (!ConfigProperties.allowBlanksArguments.contains(param[0])) {
							value = "true";
						}
					}
					argMap.put(ConfigProperties.NwArgs.valueOf(getArgKey(param[0])), value);
				} catch (IllegalArgumentException ex) {
					NwServerLogger.startup("Invalid argument - ignoring: "+ getArgKey(param[0]));
				}
			} else {
				// Bare arguments listed as blank-allowed are not stored at all.
				if (!ConfigProperties.allowBlanksArguments.contains(arg)) {
					try {
						argMap.put(ConfigProperties.NwArgs.valueOf(getArgKey(arg)), "true");
					} catch (IllegalArgumentException ex) {
						NwServerLogger.startup("Invalid argument - ignoring: " + getArgKey(arg));
					}
				}
			}
		}

		// as Environment or sys Property
		for (ConfigProperties.NwArgs entry : ConfigProperties.NwArgs.values()) {
			String value = NwUtilities.checkSysValue(entry);
			if (value != null){
				// CLI value always has priority
				if (!argMap.containsKey(entry)) {
					if (StringUtils.isEmpty(value)) {
						if (!ConfigProperties.allowBlanksArguments.contains(entry.name())) {
							value = "true";
							argMap.put(entry, value);
						}
					} else {
						argMap.put(entry, value);
					}
				} else {
					NwServerLogger.startup("Skipping property / environment -passed: " + entry);
				}
			}
		}
		removeDups();
	}

	/**
	 * Reads build details from the manifest of the jar holding this class. A class URL like
	 * jar:file:/srv/app.jar!/net/.../Startup.class is cut just after '!' and joined with
	 * /META-INF/MANIFEST.MF. Outside a jar, or on any failure, the build info is "-".
	 */
	private static void loadManifestData() {

		String buildDetails = null;
		String value;

		try {
			// build details from manifest file
			String className = Startup.class.getSimpleName() + ".class";
			String classPath = Objects.requireNonNull(Startup.class.getResource(className)).toString();
			NwServerLogger.startup("Class path: " + classPath);

			if (!classPath.startsWith("jar")) {
				// Class not found within a JAR
				value = "-";
			} else {
				String manifestPath = classPath.substring(
					0, classPath.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
				NwServerLogger.startup("Manifest path: " + manifestPath);

				Manifest manifest;
				try (InputStream manifestStream = new URL(manifestPath).openStream()) {
					manifest = new Manifest(manifestStream);
				}
				Attributes attr = manifest.getMainAttributes();
				NwServerLogger.startup("Manifest includes nw-build-number: " + attr.containsKey("nw-build-number"));
				// add in build id
				value = attr.getValue("nw-build-number") + " / " + attr.getValue("nw-branch");

				buildDetails = " / " + attr.getValue("nw-commit")
					+ " / " + attr.getValue("nw-build-time");
			}

		} catch (Exception ex) {
			value = "-";
		}

		if (StringUtils.isEmpty(value)) {
			value = "-";
		}

		NwServerLogger.startup("Server build details: " + value + (StringUtils.isEmpty(buildDetails) ? "" : buildDetails));
		ConfigProperties.setBuildInfo(value);
	}

	/**
	 * Loads the named server record and copies its settings into ConfigProperties, then resets the
	 * context, server, database and tenant caches. Role flags are additive: a flag already on from
	 * the command line stays on. A null record fails requireNonNull with a NullPointerException,
	 * which is not caught here and surfaces through commonInit as STARTUP_FAILED.
	 */
	private void loadServerConfig(String serverName, String portArg) throws NwException {
		CloudServers svr;
		NwServerLogger.info(() -> "Loading server instructions: " + serverName);
		try {
			svr = CloudServers.createSvrDetails(serverName);
			String systemUser = Objects.requireNonNull(svr).getSystemUser();
			ConfigProperties.setSystemUser(systemUser);
			ConfigProperties.setSystemZone(svr.getDefaultZone());
			ConfigProperties.setTraceLimit(svr.getTraceLimit());
			ConfigProperties.setRelease(svr.getRelease());
			ConfigProperties.setMQClusterName(svr.getMQClusterName());
			svr.setCacheProperties();
			NwContext.resetCache();
			CloudServers.resetCache();
			CloudDatabases.resetCache();
			CloudTenants.resetCache();
			NwServerLogger.startup("Trace Limit:          " + svr.getTraceLimit());
		} catch (NwException ex) {
			NwServerLogger.fatal("Failed to load server instructions: " + serverName + " TERMINATING. ", ex);
			throw ex;
		}
		// dump to logs
		NwServerLogger.startup("Audit Buffer:         " +  svr.getAuditBuffer());
		NwServerLogger.startup("Allowed Zones:        " +  svr.getServerZones());
		NwServerLogger.startup("Using Auth Server:    " +  svr.getAuthServer());
		NwServerLogger.info(() -> "Using System User:    " +  svr.getSystemUser());
		// Additive - flags already set from the CLI stay set
		if (!appTestProcessor) {
			appTestProcessor = svr.getAppTest();
		}
		if (!asyncJobProcessor) {
			asyncJobProcessor = svr.getAsyncJobProcessor();
		}
		if (!workflowProcessor) {
			workflowProcessor = svr.getWorkflowServer();
		}
		if (!notificationProcessor) {
			notificationProcessor = svr.getNotificationServer();
		}
		if (!secProcessor) {
			secProcessor = svr.getAuthenticationServer();
		}
		if (!appGenProcessor) {
			appGenProcessor = svr.getGenServer();
		}
		// The single generation-server setting on the record switches on both app and block
		// generation.
		if (!blockGenProcessor) {
			blockGenProcessor = svr.getGenServer();
		}
		if (asyncThreads <= 0) {
			asyncThreads = svr.getGeThreads();
		}
		if (!apiProcessor) {
			apiProcessor = svr.getApiServer();
		}
		// Reporting stays on if already set. Otherwise an API server always reports, and a non-API
		// server takes the record's reporting setting.
		reportingProcessor = reportingProcessor || (apiProcessor ? apiProcessor : svr.isReportingServer());
		if (!schedulerProcessor) {
			schedulerProcessor = svr.getSchedulerServer();
		}

		// A port argument overrides the record's internal port.
		if(StringUtils.isEmpty(portArg)) {
			port = svr.getInternalPort();
		} else {
			port = portArg;
		}

		ConfigProperties.setTrackStack(svr.getTrackMemory());
		ConfigProperties.setRecordLbExeTime(svr.getRecordLbExeTime());

		// An explicit LOGLEVEL argument takes precedence over the record's log level.
		if (StringUtils.isEmpty(argMap.get(ConfigProperties.NwArgs.LOGLEVEL))) {
			ConfigProperties.setServerLogLevel(NwLevel.parse(svr.getLogLevel()));
			NwServerLogger.info(() -> "Server log level: " + svr.getLogLevel());
		} else {
			ConfigProperties.setServerLogLevel(NwLevel.parse(argMap.get(ConfigProperties.NwArgs.LOGLEVEL)));
			NwServerLogger.info(() -> "Server log level: " + argMap.get(ConfigProperties.NwArgs.LOGLEVEL));
		}
	}

	private static void forceLbGenCheck() {
		if (StringUtils.equalsIgnoreCase(argMap.get(ConfigProperties.NwArgs.NW_FORCE_LB_TEST_GEN), "true")) {
			ConfigProperties.setForceGenForServerInstance(true);
		}
	}

	/**
	 * Runs the encryption check first, then decides AWS mode. NWEC2=false or no detectable region
	 * means not AWS and also sets skip-cache, which disables every Redis subscription in
	 * startup().
	 */
	private static void onEc2Check() throws NwException {
		checkEncryption();
		if (StringUtils.equalsIgnoreCase (argMap.get(ConfigProperties.NwArgs.NWEC2), "false")
			|| AwsUtils.getRegion() == null) {
			ConfigProperties.setIsAWS(false);
			NwServerLogger.info(() -> "Not running on AWS - disabling cache processing.");
			NwServerLogger.testTrace(() -> "Not on EC2");
			ConfigProperties.setSkipCache(true);
		} else {
			NwServerLogger.testTrace(() -> "On EC2");
			ConfigProperties.setIsAWS(true);
		}
	}

	/**
	 * Encrypts a fixed sample value to confirm the JVM's crypto policy supports it. Any failure
	 * aborts startup with INCORRECT_SECURITY_POLICY.
	 */
	private static void checkEncryption() throws NwException{
		try {
			EncryptData.genEncryptedValue("Startup", "Startup");
		} catch (Exception ex) {
			NwServerLogger.fatal("Failed to startup due to incorrect security policy: "
				+ ex.getMessage() + ", CHECK JDK VERSION");
			throw new NwSysStartupException(ex, true, NwSysStartupException.ErrorCode.INCORRECT_SECURITY_POLICY);
		}
	}

	/**
	 * Normalizes an argument name to the enum constant form: "-port" becomes "PORT". Only one
	 * leading dash is removed, so "--port" becomes "-PORT", which valueOf rejects.
	 */
	private static String getArgKey(String arg) {
		if (arg == null) {
			return "unknown";
		}
		if (arg.length() > 0 && arg.charAt(0) == '-') {
			return arg.substring(1).toUpperCase();
		}
		return arg.toUpperCase();
	}

	/**
	 * Parses a bounded count, where 0 means "not given". For example, "12" with max 20 gives 12,
	 * while "25", "-1" and "abc" all give 0.
	 */
	private static int getArgNumber(String arg, int max) {
		if (StringUtils.isEmpty(arg)) {
			return 0;
		}
		try {
			int value = Integer.parseInt(arg);
			if (value < 0 || value > max) {
				value = 0;
			}
			return value;
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Daemon init: argument and configuration failures reported as NwException are logged with
	 * their translated message and converted to DaemonInitException. Other exception types
	 * propagate unchanged.
	 */
	@Override
	public void init(DaemonContext daemonContext) throws Exception {
		//Parse command line arguments and handle any potential exceptions.
		try {
			commonInit(daemonContext.getArguments());
		} catch (NwException ex) {
			NwServerLogger.fatal("Failed to start: " +  ex.getTranslatedMessage(Locale.getDefault()));
			throw new DaemonInitException("Startup - fatal failure.");
		}
	}

	/**
	 * Async job servers wait a random 0..MaxStartupDelay-1 ms (default 3000) before binding,
	 * spreading out instances launched together. The instance is recorded for terminate() only
	 * after startup() returns.
	 */
	@Override
	public void start() throws Exception {
		if (asyncJobProcessor) {
			int delay = (new Random()).nextInt(ConfigProperties.getProperty(Integer.class, "MaxStartupDelay", 3000));
			NwServerLogger.startup(String.format("Staggered start delay %d ms", delay));
			Thread.sleep(delay);
		}
		startup();
		startupInstance = this;
	}

	/**
	 * Shutdown order matters. Shutdown mode is set first so scheduled tasks and Redis listeners
	 * stop taking new work. Futures are cancelled without interrupting running tasks, and services
	 * are stopped before executors are drained. The lifecycle STOPPING event fires before the HTTP
	 * listener closes, and the cache subscription is closed last, after CacheManagement.terminate.
	 */
	@Override
	public void stop() throws Exception {
		NwServerLogger.setContext("Shutdown", "Shutdown");
		NwServerLogger.info(() -> "Shutting down Nextworld services.   ");
		// The same timeout in seconds (default 60) bounds the async task service stop and each
		// executor drain.
		int timeout = ConfigProperties.getProperty(Integer.class, "ServiceTerminationTimeout", 60);
		// Set shutdown mode to avoid spooling up any other work
		ConfigProperties.setShutdownMode(true);

		if (notificationProcessor) {
			ProcessNotificationRequests.closeAll();
		}
		// notify service
		if (notifyHandler != null) {
			notifyHandler.close();
			notifyHandler = null;
		}

		if (secHandle != null) {
			secHandle.cancel(false);
			secHandle = null;
		}
		if (logCheckerHandle != null) {
			logCheckerHandle.cancel(false);
			logCheckerHandle = null;
		}
		// nextworld workflow engine
		if (workflowHandle != null) {
			workflowHandle.cancel(false);
			workflowHandle = null;
		}
		if (schedulerHandle != null) {
			schedulerHandle.cancel(false);
			schedulerHandle = null;
		}

		// clear out async handlers.
		for(ScheduledFuture<?> entry: asyncHandleList) {
			if (entry != null) {
				entry.cancel(false);
			}
		}
		asyncHandleList.clear();

		BatchJobScheduler batchJobScheduler = BatchRuntime.getServices().getScheduler();
		batchJobScheduler.stop();

		AsyncTaskService.getExecutionInstance().stop(ConfigProperties.getIsTest(), timeout);

		CompensatingTransactionProcessor.getInstance().stop();
		JobComposerEngine.getInstance().stop();
		// nextworld notification engine
		if (noteHandle != null) {
			noteHandle.cancel(false);
			noteHandle = null;
		}
		// debug service
		if (debugHandler != null) {
			debugHandler.close();
			debugHandler = null;
		}
		// performance metric service
		if (performanceMetricService != null) {
			performanceMetricService.close();
			performanceMetricService = null;
		}

		NwServerLogger.info(() -> "Shutting down schedulers.");
		stopSchedulers();

		// Auto-scaling gets only 5 seconds, while the batch scheduler and manager get 10 each.
		AutoScalingManager autoScalingManager = AutoScalingManager.getInstance();
		if (autoScalingManager != null) {
			// short wait - fast shutdown
			autoScalingManager.shutdown(5, TimeUnit.SECONDS);
		}
		batchJobScheduler.shutdown(10, TimeUnit.SECONDS);
		BatchJobManager batchJobManager = BatchRuntime.getServices().getManager();
		batchJobManager.shutdown(10, TimeUnit.SECONDS);

		// The drains run one after another, so six executors stuck past the default 60-second
		// timeout can hold up stop() for about six minutes.
		waitForExecutorTasks(logCheckerScheduler, "Log", timeout);
		waitForExecutorTasks(secScheduler, "Auth", timeout);
		waitForExecutorTasks(noteScheduler, "Notify", timeout);
		waitForExecutorTasks(workflowScheduler, "Workflow", timeout);
		waitForExecutorTasks(schedulerScheduler, "Scheduler", timeout);
		waitForExecutorTasks(asyncScheduler, "NATE Async", timeout);

		// When work is complete terminate thread pool
		LogicBlockExecutor.shutdown();

		logCheckerScheduler = null;
		asyncScheduler = null;
		schedulerScheduler = null;
		workflowScheduler = null;
		noteScheduler = null;
		secScheduler = null;

		// change in state - stopping
		notifyStateChange(ServerLifecycleState.ACTIVE, ServerLifecycleState.STOPPING);

		NwServerLogger.info(() ->"Shutting down Grizzly.");
		// stop listener
		if (server != null) {
			server.shutdown();
			server = null;
		}
		NwQueueBuilder.cleanup();
		CacheManagement.terminate();

		if (cacheHandler != null) {
			cacheHandler.close();
			cacheHandler = null;
		}

		NwServerLogger.info(() ->"Nextworld - terminated.");
	}

	/**
	 * Calls shutdown on each pool without waiting, so all of them stop accepting tasks before the
	 * sequential drains. The log checker pool is shut later, inside waitForExecutorTasks.
	 */
	private void stopSchedulers() {
		// terminate thread pool handlers.
		terminateExecutor(secScheduler, "Auth");
		terminateExecutor(noteScheduler, "Notify");
		terminateExecutor(workflowScheduler, "Workflow");
		terminateExecutor(schedulerScheduler, "Scheduler");
		terminateExecutor(asyncScheduler, "NATE Async");
	}

	private static void terminateExecutor(ExecutorService executor, String desc) {
		if (executor != null) {
			NwServerLogger.info(() -> desc + " - terminating.   ");
			executor.shutdown();
		}
	}

	/**
	 * Calls shutdown, waits up to timeout seconds, then falls back to shutdownNow, which
	 * interrupts running tasks, if the pool has not terminated. An interrupt while waiting is
	 * logged, re-asserted on the thread, and still followed by the forced shutdown. A blank desc
	 * fails the requireNonEmpty check before anything else.
	 */
	private static void waitForExecutorTasks(@Nullable ExecutorService executor, @NonNull String desc,
		int timeout) {

		NwDebugUtils.requireNonEmpty(desc, "A service description must be provided.");
		if (executor == null) {
			return;
		}

		NwServerLogger.info(() -> String.format("Terminating %s service. Will wait up to %d seconds for any current work to complete...",
			desc, timeout));

		executor.shutdown();
		try {
			if (!executor.awaitTermination(timeout, TimeUnit.SECONDS)) {
				 NwServerLogger.fatal(() -> String.format("...%s service failed to terminate within the allotted timeout! "
					+ "(Hint: Is work is still being processed?)...",
				 	desc));
			}
		} catch (InterruptedException ex ) {
			NwServerLogger.fatal(() -> String.format("...Main thread was interrupted while waiting for %s service to terminate...",
				desc), ex);
			Thread.currentThread().interrupt();
		}

		if (executor.isTerminated()) {
			NwServerLogger.info(() -> String.format("...%s service successfully terminated on its own...", desc));
		} else {
			NwServerLogger.fatal(() -> String.format("...%s failed to terminate on its own. Attempting to force terminate (no guarantees)...",
				desc));
			executor.shutdownNow();
		}

		NwServerLogger.info(() -> String.format("...Done attempting to terminate %s service. (terminated = %s, shutdown = %s)",
			desc, executor.isTerminated(), executor.isShutdown()));
	}

	/**
	 * Only logs: all resources are released in stop().
	 */
	@Override
	public void destroy() {
		NwServerLogger.setContext("Shutdown", "Shutdown");
		NwServerLogger.info(() ->"Nextworld - goodbye.");
	}

	/**
	 * ServiceLoader instantiates each endpoint provider, but only its class is kept, because
	 * Jersey is given classes and creates resource instances itself.
	 */
	private static <T> Set<Class<?>> loadServiceClasses() {
		Set<Class<?>> serviceClasses = new HashSet<>();
		loadServices(NwApiRestEndpoint.class).forEach(service ->
			serviceClasses.add(service.getClass())
		);
		return serviceClasses;
	}

	// uses ServiceLoader to scan for classes implementing the given service class
	private static <T> Set<T> loadServices(Class<T> type) {
		final ServiceLoader<T> loader = ServiceLoader.load(type);
		final Set<T> services = new HashSet<>();
		loader.forEach(services::add);
		return services;
	}

	/**
	 * Logs the Java version and every system module's name and version. Build branch, project,
	 * number and time come from the jar whose name starts with the given prefix, and an
	 * NwException means that jar was not found.
	 */
	private static void logVersionInfo() {
		NwServerLogger.startup("Java Version:         " + System.getProperty("java.version"));
		NwServerLogger.startup("Java Modules:         "
			+ ModuleFinder.ofSystem().findAll().stream()
			.map(ModuleReference::descriptor)
			.map(ModuleDescriptor::toNameAndVersion)
			.collect(Collectors.joining(",", "[", "]")));

		String VERSION_JAR = "nw-apiserver-";
		try {
			NwServerLogger.startup("NwBuildBranch:        " + NwJarUtils.getBuildBranch(VERSION_JAR));
			NwServerLogger.startup("NwBuildProject:        " + NwJarUtils.getBuildProject(VERSION_JAR));
			NwServerLogger.startup("NwBuildNumber:        " + NwJarUtils.getBuildNumber(VERSION_JAR));
			NwServerLogger.startup("NwBuildTime:          " + NwJarUtils.getBuildTime(VERSION_JAR));
		} catch (NwException ex) {
			NwServerLogger.startup("Version jar not found");
		}
	}

	/**
	 * Listeners run in load order on the calling thread. The first listener that throws stops the
	 * rest and propagates, which aborts commonInit, startup() or stop() at that point.
	 */
	private void notifyStateChange(ServerLifecycleState oldState, ServerLifecycleState newState)
		throws NwException {
		for(final ServerLifecycleListener listener : lifecycleListeners) {
				listener.transition(oldState, newState);
		}
	}
}
