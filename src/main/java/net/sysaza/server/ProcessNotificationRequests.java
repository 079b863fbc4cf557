/*
 * Runs a Grizzly websocket endpoint that delivers notification documents to connected clients,
 * grouped by lower-cased tenant plus user name. The handshake validates the bearer token found
 * after "Bearer=" in the resource path and leaves the resulting token handler in a thread-local
 * for onConnect to read and clear. onConnect then registers the socket in three shared static
 * structures: all members, socket-to-key and key-to-sockets. It runs the lifecycle listeners and,
 * for the first socket of a key, pushes the stored Unsent rows from the Notifications table. Both
 * handleMessage and checkUnsent route documents through sendMessage, which validates them,
 * broadcasts or sends to one key's sockets, and deletes the delivered row. onClose and failed
 * sends unregister sockets through removeSocket, and closeAll shuts every socket in
 * webSocketCache.
 */
package net.sysaza.server;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.sysaza.authentication.AccessHandler;
import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.authentication.JwtVersion;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbInsertStatement;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbDeleteStatementLowLevelBuilder;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.pubsub.RedisPubHandler;
import net.sysaza.websockets.WebSocketLifecycleListener;
import net.sysaza.websockets.WebSocketMessagePayloadType;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.glassfish.grizzly.websockets.Broadcaster;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.HandShake;
import org.glassfish.grizzly.websockets.HandshakeException;
import org.glassfish.grizzly.websockets.OptimizedBroadcaster;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;

/**
 * Send messages to connected web socket clients
 */
public class ProcessNotificationRequests extends WebSocketApplication {

    /**
     * Carries the token handler from handshake to onConnect. handshake clears it before setting it
     * and onConnect clears it right after reading it, so a value set for one connection is not
     * picked up by a later one on the same thread.
     */
    private final ThreadLocal<JwtTokenHandler> tokenSave = new ThreadLocal<>();

    /**
     * Every registered socket, compared by identity, and the target of broadcast. Each access
     * synchronizes on the set itself, because the wrapper over an IdentityHashMap does no locking
     * of its own.
     */
    private static final Set<WebSocket> members = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Maps the lower-cased tenant and user, concatenated with no separator, to the sockets open
     * for that pair: tenant "Acme" with user "JDoe" gives key "acmejdoe". An entry whose set has
     * emptied stays here until the purge in removeSocket.
     */
    private static final Map<String, ConnClients> clientMap = new ConcurrentHashMap<>();
    /**
     * Reverse index from a socket to its clientMap key. removeSocket uses it to find the set a
     * closing socket belongs to, and closeAll walks it to reach every socket.
     */
    private static final Map<WebSocket, String> webSocketCache = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Tracks the timestamp of the newest notification that has been sent. Must always use with lastSync as a lock.
     */
    private static final Object lastSync = new Object();
    /**
     * Lower bound for the next checkUnsent window, held as date-time text. It is null until the
     * first scan, and that scan then has no lower bound.
     */
    private static String lastCheck = null;

    /**
     * checkUnsent leaves out rows modified in the last ten seconds: a scan at time t ms queries
     * rows older than t - 10000.
     */
    private static final int tenSeconds = 10 * 1000;
    
    // Time of last cleanup
    private static final AtomicLong lastCleanup = new AtomicLong(0L);

    // 5 min interval for cleanup
    private static final long fiveMinutes = 5L * 60L * 1000L;

    /**
     * Used only by broadcast, for the all/all case in sendMessage, to send one text to every
     * member.
     */
    private final Broadcaster broadcaster = new OptimizedBroadcaster();

    /**
     * Notifications FTM attributes used for querying database entries
     */
    private static final Map.Entry<String, BdmType> NOTIFICATIONS_TABLE_ENTRY = new AbstractMap.SimpleEntry<>("Notifications", BdmType.CLOUDTENANTADMIN);
    /**
     * Types of the fields that the queries in this class filter or sort on, passed to each query
     * builder.
     */
    private static final Map<String, NwDataFieldType> NOTIFICATIONS_FTM = Map.of("NotificationStatus", NwDataFieldType.TEXT, "TenantID", NwDataFieldType.TEXT, "UserName", NwDataFieldType.TEXT , "nwLastModifiedDate", NwDataFieldType.DATETIME);
    /**
     * checkUnsent sorts by this field, so lastCheck, which is overwritten row by row, ends on the
     * last row read.
     */
    private static final List<String> NOTIFICATIONS_SORT_ORDER = List.of("nwLastModifiedDate");

    /**
     * List of WebSocketLifecycleListeners to run afterwards
     */
    private static final Set<WebSocketLifecycleListener> LISTENERS = new HashSet<>();

    /**
     * Cache of WebSocketLifecycleListener and repsective WebSocketMessagePayloadTypes
     */
    private static final Map<WebSocketMessagePayloadType, Set<WebSocketLifecycleListener>> LISTENERS_BY_TYPE = new EnumMap<>(WebSocketMessagePayloadType.class);

    static {
        // Runs once when the class loads. Each listener found by ServiceLoader goes into LISTENERS
        // and into the set of every payload type it reports, so a listener for two types appears
        // in both sets.
        ServiceLoader.load(WebSocketLifecycleListener.class).iterator().forEachRemaining(listener -> {
            LISTENERS.add(listener);
            for (WebSocketMessagePayloadType type : listener.getTypes()) {
                // The set for a type is created when its first listener arrives.
                if (!LISTENERS_BY_TYPE.containsKey(type)) {
                    LISTENERS_BY_TYPE.put(type, new HashSet<>());
                }
                LISTENERS_BY_TYPE.get(type).add(listener);
            }
        });
    }

    /**
     * Holds the sockets of one tenant+user key in an identity-based set. Adding, removing and
     * iterating synchronize on the set itself.
     */
    private static class ConnClients {
        
        private final Set<WebSocket> clientCache = Collections.newSetFromMap(new IdentityHashMap<>());
    }
    
    /**
     * Takes everything after the last "Bearer=" in the resource path as the token:
     * "/notify?Bearer=abc" yields "Bearer abc", which goes to AccessHandler. A missing token, or
     * any exception from validation, rejects the handshake with 401.
     */
    @Override
    protected void handshake(HandShake handshake) {
        
        // Cleared first so that, if this handshake fails, onConnect cannot read a handler left by
        // an earlier one on this thread.
        tokenSave.remove();

        int num = handshake.getResourcePath().lastIndexOf("Bearer=");
        String token = null;

        // 7 is the length of "Bearer=".
        if (num != -1)
            token = handshake.getResourcePath().substring(num + 7);
        
        if (token != null) {

            // Do some validation here
            token = "Bearer " + token;
            try {
                // On success the handler is stored for onConnect, and the return skips the
                // rejection below.
                tokenSave.set(AccessHandler.instance.hasAccess(token, false, false, null, false, null,JwtVersion.SEC_TBD));
                return;
            } catch (Exception ex) {
                NwServerLogger.trace(() -> "Notify - token failed");
                throw new HandshakeException(401, "No token");
            }
        }
        
        NwServerLogger.trace(() -> "Notify - token failed");
        throw new HandshakeException(401, "No token");
    }

    /**
     * Parses the text into a Document, drops the creation and modification audit fields and the
     * tenant stripe, then routes it through sendMessage. A parse or validation failure is logged
     * rather than thrown to the caller.
     */
    public void handleMessage(String message) {

        NwServerLogger.trace(() -> "Notify handle message: " + message);

        try {
            Document doc = Document.parse(message);

            doc.remove("nwCreatedDate");
            doc.remove("nwCreatedByUser");
            doc.remove("nwLastModifiedDate");
            doc.remove("nwLastModifiedByUser");
            doc.remove("nwTenantStripe");

            sendMessage(doc);

        } catch (Exception ex) {
            NwServerLogger.error("Failed to handle message: " + ex.getMessage());
        }
    }

    /**
     * Streams the Unsent rows for one tenant and user to a single socket. onConnect passes the
     * token's tenant and user as given, not lower-cased as in the key. A failed connection or
     * query (NwException) is logged.
     */
    private static void sendUnsent(String tenant, String user, WebSocket webSocket) {

        try (NwDbConnection conn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(), BdmType.CLOUDTENANTADMIN, NwSystemContext.getSysCtx().getZoneData())) {

            Document queryDoc = new Document();
            queryDoc.put("NotificationStatus", "Unsent");
            queryDoc.put("TenantID", tenant);
            queryDoc.put("UserName", user);

            try (NwDbQueryResultSet queryResults = new NwDbQueryStatementLowLevelBuilder(
                NwSystemContext.getSysCtx(),
                NwSystemContext.getSysCtx().getZoneData(),
                NOTIFICATIONS_TABLE_ENTRY
            )
                .setSkipTenancy(true)
                .setStreamMode(true)
                .setFieldTypeMap(NOTIFICATIONS_FTM)
                .setFilterCriteria(queryDoc)
                .build()
                .execute(conn)
            ) {
                while (queryResults.hasNext()) {
                    Document doc = queryResults.next();

                    doc.remove("nwCreatedDate");
                    doc.remove("nwCreatedByUser");
                    doc.remove("nwLastModifiedDate");
                    doc.remove("nwLastModifiedByUser");
                    doc.remove("nwTenantStripe");

                    try {
                        webSocket.send(doc.toJson());
                        // The row is deleted only after send returns without throwing. A row whose
                        // send fails is logged and stays Unsent.
                        clearNotification(doc);
                    } catch (Exception ex) {
                        NwServerLogger.trace(() -> "Notify - send failed: " + ex.getMessage());
                    }
                }
            }
        } catch (NwException ex) {
            NwServerLogger.error("Notify - send unsent check failed: " + ex.getMessage());
        }
    }

    /**
     * Scans Unsent rows modified before now minus ten seconds and hands each to sendMessage. The
     * first call at time t filters only on nwLastModifiedDate $lt t-10s. Later calls add $gt
     * lastCheck, so each window starts where the previous one ended.
     */
    public void checkUnsent() {

        String nextCheck = NwDateUtils.toISODateTime((new Date().getTime()) - tenSeconds);

        Document queryDoc = new Document();
        synchronized (lastSync) {
            // lastCheck is read under the lock because another call may move it while its rows
            // stream.
            queryDoc.put("$and", lastCheck == null ? Arrays.asList(new Document("nwLastModifiedDate", new Document("$lt", nextCheck))) : Arrays.asList(new Document("nwLastModifiedDate", new Document("$gt", lastCheck)), new Document("nwLastModifiedDate", new Document("$lt", nextCheck))));
        }
        queryDoc.put("NotificationStatus", "Unsent");

        try (NwDbConnection conn = NwDbConnection.getConnection(NwSystemContext.getSysCtx(), BdmType.CLOUDTENANTADMIN, NwSystemContext.getSysCtx().getZoneData());
            NwDbQueryResultSet queryResults = new NwDbQueryStatementLowLevelBuilder(
                NwSystemContext.getSysCtx(),
                NwSystemContext.getSysCtx().getZoneData(),
                NOTIFICATIONS_TABLE_ENTRY
            )
                .setSkipTenancy(true)
                .setFilterCriteria(queryDoc)
                .setFieldTypeMap(NOTIFICATIONS_FTM)
                .setSortOrder(NOTIFICATIONS_SORT_ORDER)
                .setStreamMode(true)
                .build()
                .execute(conn)
        ) {

            synchronized (lastSync) {
                // On the first scan the window's upper bound becomes the starting point even if no
                // row comes back. Rows read below then overwrite it.
                if (lastCheck == null) {
                    lastCheck = nextCheck;
                }
            }

            while (queryResults.hasNext()) {
                Document doc = queryResults.next();

                synchronized (lastSync) {
                    // Moves the next scan's lower bound to this row's modification time.
                    lastCheck = doc.getString("nwLastModifiedDate");
                }

                doc.remove("nwCreatedDate");
                doc.remove("nwCreatedByUser");
                doc.remove("nwLastModifiedDate");
                doc.remove("nwLastModifiedByUser");

                doc.remove("nwTenantStripe");

                // An NwException from sendMessage, such as a row missing its user, leaves the loop
                // through the catch below, so the remaining rows are not sent in this call.
                sendMessage(doc);
            }
        } catch (NwException ex) {
            NwServerLogger.error("Notify - periodic check failed: " + ex.getMessage());
        }
    }

    /**
     * Requires non-empty UserName and TenantID. A PayloadType that has listeners is checked by
     * those listeners; any other message needs NotificationType, Message and Sender. User and
     * tenant both "all", in any case, broadcast to every member. Otherwise the message goes to
     * each socket under the lower-cased tenant+user key, and a key with no entry sends nothing.
     */
    public void sendMessage(Document message) throws NwException {

        String user = message.getString("UserName");
        String tenant = message.getString("TenantID");

        if (StringUtils.isAnyEmpty(user, tenant)) {
            throw new NwSysNotificationRequestException(NwSysNotificationRequestException.ErrorCode.INVALID_NOTIFICATION_MISSING_TENANT_OR_USER, message.toString());
        }

        String payloadTypeRaw = message.getString("PayloadType");
        // An unknown PayloadType name makes valueOf throw IllegalArgumentException.
        WebSocketMessagePayloadType payloadType = StringUtils.isEmpty(payloadTypeRaw) ? null : WebSocketMessagePayloadType.valueOf(payloadTypeRaw);
        // A payload type with no registered listeners falls through to the plain-notification
        // check below.
        if (payloadType != null && LISTENERS_BY_TYPE.containsKey(payloadType)) {

            for (WebSocketLifecycleListener listener : LISTENERS_BY_TYPE.get(payloadType)) {
                listener.validate(message);
            }
        } else if (StringUtils.isAnyEmpty(message.getString("NotificationType"), message.getString("Message"), message.getString("Sender"))) {
            throw new NwSysNotificationRequestException(NwSysNotificationRequestException.ErrorCode.INVALID_NOTIFICATION_MISSING_TYPE_MESSAGE_OR_SENDER, message.getString("NotificationType"), message.getString("Message"), message.getString("Sender"), message.toString());
        }

        String userLowerCase = user.toLowerCase();
        String tenantLowerCase = tenant.toLowerCase();

        if (StringUtils.equalsIgnoreCase(user, "all") && StringUtils.equalsIgnoreCase(tenant, "all")) {
            broadcast(message.toJson());
            // Only messages without a PayloadType are deleted after delivery.
            if (payloadType == null) {
                clearNotification(message);
            }
        } else {
            ConnClients connClients = clientMap.get(tenantLowerCase + userLowerCase);
            if (connClients != null) {
                // check for connections with matching user
                synchronized (connClients.clientCache) {
                    Iterator<WebSocket> iterator = connClients.clientCache.iterator();
                    while (iterator.hasNext()) {
                        WebSocket entry = iterator.next();
                        NwServerLogger.trace(() -> "Found connections for user: " + userLowerCase);

                        try {
                            entry.send(message.toJson());
                            if (payloadType == null) {
                                // With several sockets under one key, clearNotification is called
                                // after each successful send.
                                clearNotification(message);
                            }
                            NwServerLogger.trace(() -> String.format("Notification sent, tenant=%s, user=%s, msg=%s", tenant, user, message.toJson()));
                        } catch (Exception ex) {
                            NwServerLogger.error("Error in notifications: " + ex.getMessage(), ex);

                            try {
                                entry.close();
                            } catch (Exception ex2) {
                                NwServerLogger.error("Error in notifications 2: " + ex.getMessage(), ex2);
                            }

                            // Passing false drops the socket from members and webSocketCache only.
                            // Removal from this set is left to iterator.remove, so the set changes
                            // only through its own iterator during the loop.
                            removeSocket(entry, false);
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Locks members so connects and closes cannot change the set while the broadcaster walks it.
     */
    private void broadcast(String text) {

        synchronized (members) {
            broadcaster.broadcast(members, text);
        }
    }

    /**
     * Deletes and commits the Notifications row whose nwId the message carries. A message with no
     * nwId is ignored, and a database failure is only logged, so callers carry on either way.
     */
    public static void clearNotification(Document message) {
        if (StringUtils.isEmpty(message.getString("nwId"))) {
            return;
        }
        try (NwDbConnection connection = NwDbConnection.getConnection(
                NwSystemContext.getSysCtx(),
                BdmType.CLOUDTENANTADMIN,
                NwSystemContext.getSysCtx().getZoneData())
        ) {
            new NwDbDeleteStatementLowLevelBuilder(connection.getCtx(), NOTIFICATIONS_TABLE_ENTRY)
                .setNwIdFilterCriteria(message.getString("nwId"))
                .build()
                .execute(connection);

            connection.commit();
        } catch (NwException ex) {
            NwServerLogger.error("Notify - remove notify failed: " + ex.getMessage());
        }
    }

    /**
     * Leaves a notification for the context's user (e.g. the result of a late asynchronous save or of a debug job):
     * a Notifications row with NotificationStatus Unsent, which the user's first socket receives on connecting (and
     * the one-minute check re-sends). With Redis configured it is also published on nw_notify, so that the user's
     * open sockets get it at once and the row is removed.
     *
     * @param ctx the user's context (its tenant and user name the recipient).
     * @param notificationType the notification type (e.g. Success, Failed, Info, Warning).
     * @param message the text.
     * @param payload more data for the client, null for none.
     * @throws NwException when the row cannot be stored.
     */
    public static void notifyUser(NwContext ctx, String notificationType, String message, Document payload) throws NwException {
        Document row = new Document("NotificationStatus", "Unsent").append("TenantID", ctx.getTenant())
            .append("UserName", ctx.getUser()).append("NotificationType", notificationType)
            .append("Message", message).append("Sender", "System");
        if (payload != null) {
            row.append("Payload", payload);
        }
        try (NwDbConnection conn = NwDbConnection.getConnection(ctx, BdmType.CLOUDTENANTADMIN)) {
            row = new NwDbInsertStatement(ctx, NOTIFICATIONS_TABLE_ENTRY, row).execute(conn);
            conn.commit();
        }
        // Publishes the row returned by the insert. A failed publish is logged as a warning and
        // does not throw, and the publisher is closed in every case.
        if (!ConfigProperties.getSkipCache() && StringUtils.isNotEmpty(ConfigProperties.getDistCachePath())) {
            RedisPubHandler publisher = new RedisPubHandler();
            try {
                publisher.publish("nw_notify", row.toJson());
            } catch (Exception ex) {
                NwServerLogger.warning(() -> "Notify - publish failed, the row stays unsent: " + ex.getMessage());
            } finally {
                publisher.close();
            }
        }
    }

    /**
     * Reads and clears the handshake's token handler, then registers the socket. When no handler
     * was stored on this thread, connToken is null and the first getUser() throws a
     * NullPointerException, which the outer catch logs.
     */
    @Override
    public void onConnect(WebSocket websocket) {
        NwServerLogger.trace(() -> String.format("Handling new websocket connection. (websocket: %s)", websocket));

        JwtTokenHandler connToken = tokenSave.get();
        tokenSave.remove();

        try {

            // User and tenant are lower-cased for the key, so "ACME"/"JDoe" and "acme"/"jdoe"
            // share one entry. recipientId and zone go to the listeners as given.
            String user = connToken.getUser().toLowerCase();
            String recipientId = connToken.getIdUser();
            String tenant = connToken.getTenant().toLowerCase();
            String zone = connToken.getZone();

            synchronized (members) {
                members.add(websocket);
            }

            synchronized (webSocketCache) {
                webSocketCache.put(websocket, tenant + user);
            }

            // Establish new connection for a client. We may have current active connection.
            synchronized (clientMap) {
                // The clientMap lock makes the first-socket test and the put below one step, both
                // against concurrent connects for the same key and against the purge in
                // removeSocket, which takes the same lock.
                ConnClients connClients = clientMap.get(tenant + user);
                
                // An entry whose set is empty, left for the purge, counts as no connection. It is
                // replaced, and the first-connect hooks and sendUnsent run again.
                if (connClients != null && !connClients.clientCache.isEmpty()) {
                    NwServerLogger.trace(() ->  String.format("Websocket connection is secondary for client's user + tenant combination. Skipping onConnect lifecycle hooks. (websocket: %s, user: %s, tenant: %s)", websocket, user, tenant));

                    synchronized (connClients.clientCache) {
                        connClients.clientCache.add(websocket);
                    }

                } else {
                    NwServerLogger.trace(() -> String.format("Websocket connection is first for client's user + tenant combination. Will run onConnect lifecycle hooks. (websocket: %s, user: %s, tenant: %s)", websocket, user, tenant));
                    ConnClients connClient = new ConnClients();
                    connClient.clientCache.add(websocket);
                    
                    clientMap.put(tenant + user, connClient);

                    // A failing listener is logged and the remaining listeners still run.
                    for (WebSocketLifecycleListener listener : LISTENERS) {
                        try {
                            listener.onConnect(user, tenant, zone, websocket);
                        } catch (Exception e) {
                            NwServerLogger.error(() -> String.format("Websocket onConnect lifecycle listener failed. (websocket: %s, user: %s, tenant: %s, listener: %s)", websocket, user, tenant, listener), e);
                        }
                    }

                    // sends first time around only
                    sendUnsent(connToken.getTenant(), connToken.getUser(), websocket);
                }
            }

            // onEveryConnect runs for every socket, outside the clientMap lock, and also receives
            // recipientId.
            for (WebSocketLifecycleListener listener : LISTENERS) {
                try {
                    listener.onEveryConnect(user, recipientId, tenant, zone, websocket);
                } catch (Exception e) {
                    NwServerLogger.error(() -> String.format("Websocket onEveryConnect lifecycle listener failed. (websocket: %s, user: %s, tenant: %s, listener: %s)", websocket, user, tenant, listener), e);
                }
            }
        } catch (Exception e) {
            NwServerLogger.error(() -> String.format("Websocket connection failed on connect. (websocket: %s)", websocket), e);
        }
    }
    
    /**
     * Removes the socket from members and webSocketCache, then uses the removed key to find its
     * ConnClients. A socket with no webSocketCache entry stops there. With removeFromConnClients
     * false the set is left to the caller. With true the socket leaves its set, and at most once
     * per five minutes the purge runs.
     */
    private static void removeSocket(WebSocket websocket, boolean removeFromConnClients) {
        
        synchronized (members) {
            members.remove(websocket);
        }
        
        String key;
        
        synchronized (webSocketCache) {
            key = webSocketCache.remove(websocket);
        }
        
        NwServerLogger.trace(() -> "Notify: connection CLOSED, socket:  " + websocket);
        NwServerLogger.trace(() -> "Notify: connection CLOSED, key:  " + key);
        
        if (key == null) {
            return;
        }
        
        ConnClients connClients = clientMap.get(key);
        if (connClients == null) {
            return;
        }
        
        if (removeFromConnClients) {
            synchronized (connClients.clientCache) {
                connClients.clientCache.remove(websocket);
                
                if (connClients.clientCache.isEmpty()) {
                    // Empty caches stay in clientMap until the periodic purge below.
                    NwServerLogger.verbose(() -> "Notify: connection CLOSED, key empty - leaving for periodic purge:  " + key);
                }
            }

            // lastCleanup starts at 0, so the first full close purges. After a purge at time t,
            // closes before t+300000 ms skip it.
            if (System.currentTimeMillis() - lastCleanup.get() > fiveMinutes) {
                lastCleanup.set(System.currentTimeMillis());

                synchronized (clientMap) {
                    // Drops every key whose set is empty, including keys emptied by earlier
                    // closes.
                    clientMap.entrySet().removeIf(e -> e.getValue().clientCache.isEmpty());
                }
            }
        }
    }

    /**
     * Unregisters the socket completely, including from its tenant+user set.
     */
    @Override
    public void onClose(WebSocket websocket, DataFrame frame) {
        removeSocket(websocket, true);
    }

    /**
     * Binary frames are only logged at verbose level, decoded with the platform charset; nothing
     * is sent or stored.
     */
    @Override
    public void onMessage(WebSocket socket, byte[] bytes) {
        NwServerLogger.verbose(() -> "Notify - on Message: " + new String(bytes));
    }

    /**
     * Closes every socket in webSocketCache with END_POINT_GOING_DOWN, iterating over a copy so
     * removals made during a close do not disturb the loop. A failure on one socket is logged and
     * the rest still close.
     */
    public static void closeAll() {
        synchronized (webSocketCache) {
            for (Map.Entry<WebSocket, String> entry : new IdentityHashMap<>(webSocketCache).entrySet()) {
                try {
                    entry.getKey().close(WebSocket.END_POINT_GOING_DOWN);
                    NwServerLogger.trace(() -> "Closing WebSocket: " + entry.getValue());
                } catch (Exception ex) {
                    NwServerLogger.error("Failed to close WebSocket connection: " + ex.getMessage(), ex);
                    NwServerLogger.error("    exceptionType=" + ex.getClass().getName());
                }
            }
        }
    }
}
