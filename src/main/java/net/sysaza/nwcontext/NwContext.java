package net.sysaza.nwcontext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.cloudadmin.CloudTenants;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.context.NwRestRequest;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.InterfaceHints;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;
import net.sysaza.utilities.exceptions.NwRuntimeException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The context of one unit of work (a request, a job, a system task): who runs it (user, tenant, zone, lifecycle,
 * locale, token), what it works on (application, object, NATE container), its database transaction, the error and
 * UI-hint lists it collects, and free-form properties. Built by {@link NwUserContextBuilder} or
 * {@link NwSystemContext}; closing it releases its transaction (what is not committed is rolled back).
 */
public class NwContext implements AutoCloseable {

    JwtTokenHandler token;
    String user;
    String userId;
    String tenant;
    String zone;
    String lifecycle;
    Locale locale = NwConstants.DEFAULT_LOCALE;
    String application;
    String detailApplication;
    String object;
    String nateId;
    String requestId;
    String name;
    String performanceTrackingSessionId;
    boolean skipAllSecurity;
    boolean skipMaskEncryptedFields;
    boolean asyncType;
    boolean cancelLongRunningLb = true;

    private final String transactionId = UUID.randomUUID().toString();
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private List<FormattedErrorMessage> errorDoc = new ArrayList<>();
    private final List<InterfaceHints> uiHintsDoc = new ArrayList<>();
    private final NwPermRole permRole = new NwPermRole(this);
    private NwDbConnection dbConnection;

    NwContext() {
    }

    /** Clears the context-level caches: zone records and the shared system context. */
    public static void resetCache() {
        CloudZones.resetCache();
        NwSystemContext.resetShared();
    }

    // ------------------------------------------------------------------ transaction

    /**
     * The context's own transaction, opened on first use (BdmType TENANT connection, autocommit off) and kept until
     * {@link #close()}. Callers never close it.
     */
    public NwDbConnection getDbConnection() throws NwException {
        if (dbConnection == null) {
            dbConnection = NwDbConnection.getConnection(this, BdmType.TENANT);
        }
        return dbConnection;
    }

    /** Commits the context's transaction, if one is open. */
    public void commit() throws NwException {
        if (dbConnection != null) {
            dbConnection.commit();
        }
    }

    /** Rolls back the context's transaction, if one is open. */
    public void rollback(String reason) throws NwException {
        NwServerLogger.trace(() -> "Rollback of transaction " + transactionId + ": " + reason);
        if (dbConnection != null) {
            dbConnection.rollback();
        }
    }

    /** Sets a save point in the context's transaction (opening it if needed). */
    public void setSavePoint(String savePointName) throws NwException {
        getDbConnection().setSavePoint(savePointName);
    }

    /** Rolls the context's transaction back to its save point, if a transaction is open. */
    public void rollbackSavePoint() throws NwException {
        if (dbConnection != null) {
            dbConnection.rollbackSavePoint();
        }
    }

    /** Releases the transaction: what is not committed is rolled back. */
    @Override
    public void close() throws NwException {
        NwDbConnection conn = dbConnection;
        dbConnection = null;
        if (conn != null) {
            conn.close();
        }
    }

    /**
     * A copy of this context for committing its NATE container on another thread: same identity, request data and
     * properties, its own (not yet opened) transaction and empty error and hint lists.
     */
    public NwContext cloneForAsyncCommit() {
        NwContext clone = new NwContext();
        clone.token = token;
        clone.user = user;
        clone.userId = userId;
        clone.tenant = tenant;
        clone.zone = zone;
        clone.lifecycle = lifecycle;
        clone.locale = locale;
        clone.application = application;
        clone.detailApplication = detailApplication;
        clone.object = object;
        clone.nateId = nateId;
        clone.requestId = requestId;
        clone.name = name;
        clone.performanceTrackingSessionId = performanceTrackingSessionId;
        clone.skipAllSecurity = skipAllSecurity;
        clone.skipMaskEncryptedFields = skipMaskEncryptedFields;
        clone.asyncType = asyncType;
        clone.cancelLongRunningLb = cancelLongRunningLb;
        clone.properties.putAll(properties);
        return clone;
    }

    // ------------------------------------------------------------------ errors, hints, return data

    /** The error messages collected so far (modifiable). */
    public List<FormattedErrorMessage> getErrorDoc() {
        return errorDoc;
    }

    /** Replaces the collected error messages. */
    public void setErrorDoc(List<FormattedErrorMessage> errors) {
        this.errorDoc = new ArrayList<>(errors);
    }

    /** The collected error messages without repeats (same endpoint document), in their order. */
    public List<FormattedErrorMessage> getDedupErrorDoc() {
        return dedup(errorDoc);
    }

    /** The UI hints collected so far (modifiable). */
    public List<InterfaceHints> getUiHintsDoc() {
        return uiHintsDoc;
    }

    /**
     * The response envelope {@code {"Data": data, "ErrorMessages": [...], "UserInterfaceHints": [...]}}: "Data" only
     * when data is given, "UserInterfaceHints" only when there are hints; the error messages are those of
     * {@code ex} followed by the context's own, without repeats.
     */
    public Document buildReturnData(@Nullable Document data, @Nullable NwException ex) {
        Document result = new Document();
        if (data != null) {
            result.put("Data", data);
        }
        List<FormattedErrorMessage> errors = new ArrayList<>();
        if (ex != null) {
            errors.addAll(ex.getMessageList(getLocale()));
        }
        errors.addAll(errorDoc);
        result.put("ErrorMessages", dedup(errors).stream()
            .map(FormattedErrorMessage::toEndpointContractDocument)
            .collect(Collectors.toList()));
        if (!uiHintsDoc.isEmpty()) {
            result.put("UserInterfaceHints", InterfaceHints.getDocumentList(uiHintsDoc));
        }
        return result;
    }

    private static List<FormattedErrorMessage> dedup(List<FormattedErrorMessage> errors) {
        Map<Document, FormattedErrorMessage> seen = new LinkedHashMap<>();
        for (FormattedErrorMessage error : errors) {
            seen.putIfAbsent(error.toEndpointContractDocument(), error);
        }
        return new ArrayList<>(seen.values());
    }

    // ------------------------------------------------------------------ properties

    /** The property's value, or null. */
    public <T> T getProperty(Class<T> type, String key) {
        return type.cast(properties.get(key));
    }

    /** The property's value, or {@code dflt} when it is not set. */
    public <T> T getProperty(Class<T> type, String key, T dflt) {
        Object value = properties.get(key);
        return value == null ? dflt : type.cast(value);
    }

    /** Sets a property; a null value removes it. */
    public void setProperty(String key, @Nullable Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /** Whether the property is set. */
    public boolean hasProperty(String key) {
        return properties.containsKey(key);
    }

    // ------------------------------------------------------------------ identity and request data

    /** The token the context was built from, or null (system and named-user contexts). */
    public @Nullable JwtTokenHandler getToken() {
        return token;
    }

    /** The permission checks of the context's user. */
    public NwPermRole getPermRole() {
        return permRole;
    }

    /**
     * The record of the context's tenant (of the system tenant for a context without a tenant).
     *
     * @throws NwRuntimeException when the record is missing or cannot be read
     */
    public @NonNull CloudTenants getTenantData() {
        try {
            return CloudTenants.createTenants(StringUtils.isEmpty(tenant) ? CloudTenants.SYSTEM_TENANT : tenant);
        } catch (NwException ex) {
            throw new NwRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * The record of the context's zone.
     *
     * @throws NwRuntimeException when the context has no zone or its record is missing or cannot be read
     */
    public @NonNull CloudZones getZoneData() {
        if (StringUtils.isEmpty(zone)) {
            throw new NwRuntimeException("The context of user " + user + " has no zone.");
        }
        try {
            return CloudZones.createZone(zone);
        } catch (NwException ex) {
            throw new NwRuntimeException(ex.getMessage(), ex);
        }
    }

    /** The user name. */
    public String getUser() {
        return user;
    }

    /** The user's record id (nwId), when built from a token. */
    public @Nullable String getUserId() {
        return userId;
    }

    /** The tenant (nwTenantStripe); null for system contexts. */
    public @Nullable String getTenant() {
        return tenant;
    }

    /** The zone. */
    public String getZone() {
        return zone;
    }

    /** The lifecycle. */
    public @Nullable String getLifecycle() {
        return lifecycle;
    }

    /** The user's locale (the default locale when the token names no language). */
    public @NonNull Locale getLocale() {
        return locale;
    }

    /** The application named by the request. */
    public @Nullable String getApplication() {
        return application;
    }

    /** The detail application named by the request. */
    public @Nullable String getDetailApplicationName() {
        return detailApplication;
    }

    /** The object (table) the context works on. */
    public @Nullable String getObject() {
        return object;
    }

    /** Sets the object (table) the context works on. */
    public void setObject(String object) {
        this.object = object;
    }

    /** The NATE container id (or the live id). */
    public @Nullable String getNateId() {
        return nateId;
    }

    /** Sets the NATE container id. */
    public void setNateId(String nateId) {
        this.nateId = nateId;
    }

    /** Whether the context works in a NATE container (a NATE id other than the live one). */
    public boolean hasNateContainer() {
        return StringUtils.isNotEmpty(nateId) && !NateRecordType.LIVE_NATE_ID.equals(nateId);
    }

    /** The request id: the one given to the builder, else the one of the REST request stored in the context. */
    public @Nullable String getRequestId() {
        if (requestId != null) {
            return requestId;
        }
        NwRestRequest request = NwRestRequest.getRequest(this);
        return request == null ? null : request.getRequestId();
    }

    /** The context's transaction id (a UUID per context). */
    public String getTransactionId() {
        return transactionId;
    }

    /** The context's name (set by the builder), or null. */
    public @Nullable String getName() {
        return name;
    }

    /** The client's performance-tracking session id (header NwPerformanceTrackingSessionId), or null. */
    public @Nullable String getPerformanceTrackingSessionId() {
        return performanceTrackingSessionId;
    }

    /** Whether all security checks are skipped. */
    public boolean shouldSkipAllSecurity() {
        return skipAllSecurity;
    }

    /** Sets whether all security checks are skipped. */
    public void setSkipAllSecurity(boolean skipAllSecurity) {
        this.skipAllSecurity = skipAllSecurity;
    }

    /** Whether encrypted fields are returned unmasked. */
    public boolean isSkipMaskEncryptedFields() {
        return skipMaskEncryptedFields;
    }

    /** Whether the context runs an asynchronous job rather than a request. */
    public boolean isAsyncType() {
        return asyncType;
    }

    /** Whether logic blocks that run too long are cancelled (LogicBlockService). */
    public boolean isCancelLongRunningLb() {
        return cancelLongRunningLb;
    }
}
