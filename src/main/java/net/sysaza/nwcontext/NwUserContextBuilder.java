package net.sysaza.nwcontext;

import java.util.Locale;

import net.sysaza.authentication.JwtTokenHandler;
import net.sysaza.cloudadmin.CloudZones;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Builds the {@link NwContext} of a user: from a validated token (user, user id, tenant, zone, lifecycle and locale
 * come from it) or for a named user (tenant and zone set explicitly; the zone defaults to the system zone).
 */
public class NwUserContextBuilder {

    private final @Nullable JwtTokenHandler token;
    private final String user;
    private final @Nullable String userId;
    private String tenant;
    private String zone;
    private @Nullable String lifecycle;
    private final Locale locale;
    private String application;
    private String detailApplication;
    private String object;
    private String nateId;
    private String requestId;
    private String name;
    private String performanceTrackingSessionId;
    private boolean skipAllSecurity;
    private boolean skipMaskEncryptedFields;
    private boolean asyncType;
    private boolean cancelLongRunningLb = true;

    /** A builder for the user of the given token. */
    public NwUserContextBuilder(@Nullable JwtTokenHandler token) {
        this.token = token;
        this.user = token == null ? null : token.getUser();
        this.userId = token == null ? null : token.getIdUser();
        this.tenant = token == null ? null : token.getTenant();
        this.zone = token == null ? null : token.getZone();
        this.lifecycle = token == null ? null : token.getLifecycle();
        String languageTag = token == null ? null : token.getLanguageTag();
        this.locale = StringUtils.isEmpty(languageTag) ? NwConstants.DEFAULT_LOCALE : Locale.forLanguageTag(languageTag);
    }

    /** A builder for the named user, without token, tenant or lifecycle, in the system zone. */
    public NwUserContextBuilder(String user) {
        this.token = null;
        this.user = user;
        this.userId = null;
        this.zone = StringUtils.defaultIfEmpty(ConfigProperties.getSystemZone(), CloudZones.SYSTEM_ZONE);
        this.lifecycle = null;
        this.locale = NwConstants.DEFAULT_LOCALE;
    }

    /** Sets the tenant. */
    public NwUserContextBuilder setTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    /** Sets the zone. */
    public NwUserContextBuilder setZone(String zone) {
        this.zone = zone;
        return this;
    }

    /** Sets the application. */
    public NwUserContextBuilder setApplication(String application) {
        this.application = application;
        return this;
    }

    /** Sets the detail application. */
    public NwUserContextBuilder setDetailApplication(String detailApplication) {
        this.detailApplication = detailApplication;
        return this;
    }

    /** Sets the object (table). */
    public NwUserContextBuilder setObject(String object) {
        this.object = object;
        return this;
    }

    /** Sets the NATE container id. */
    public NwUserContextBuilder setNateId(String nateId) {
        this.nateId = nateId;
        return this;
    }

    /** Sets the request id (NwRequestId). */
    public NwUserContextBuilder setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /** Sets the client's performance-tracking session id. */
    public NwUserContextBuilder setPerformanceTrackingSessionId(String performanceTrackingSessionId) {
        this.performanceTrackingSessionId = performanceTrackingSessionId;
        return this;
    }

    /** Sets the context's name. */
    public NwUserContextBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /** Sets whether all security checks are skipped. */
    public NwUserContextBuilder setSkipAllSecurity(boolean skipAllSecurity) {
        this.skipAllSecurity = skipAllSecurity;
        return this;
    }

    /** Sets whether encrypted fields are returned unmasked. */
    public NwUserContextBuilder setSkipMaskEncryptedFields(boolean skipMaskEncryptedFields) {
        this.skipMaskEncryptedFields = skipMaskEncryptedFields;
        return this;
    }

    /** Sets the lifecycle. */
    public NwUserContextBuilder setLifecycle(String lifecycle) {
        this.lifecycle = lifecycle;
        return this;
    }

    /** Sets whether the context runs an asynchronous job. */
    public NwUserContextBuilder setAsyncType(boolean asyncType) {
        this.asyncType = asyncType;
        return this;
    }

    /** Sets whether logic blocks that run too long are cancelled (default true). */
    public NwUserContextBuilder cancelLongRunningLb(boolean cancel) {
        this.cancelLongRunningLb = cancel;
        return this;
    }

    /**
     * The context.
     *
     * @throws NwException when there is no user (no token, or a token without a user)
     */
    public NwContext build() throws NwException {
        if (StringUtils.isEmpty(user)) {
            throw new NwException("Cannot build a user context without a user (missing or invalid token).");
        }
        NwContext ctx = new NwContext();
        ctx.token = token;
        ctx.user = user;
        ctx.userId = userId;
        ctx.tenant = tenant;
        ctx.zone = zone;
        ctx.lifecycle = lifecycle;
        ctx.locale = locale;
        ctx.application = application;
        ctx.detailApplication = detailApplication;
        ctx.object = object;
        ctx.nateId = nateId;
        ctx.requestId = requestId;
        ctx.name = name;
        ctx.performanceTrackingSessionId = performanceTrackingSessionId;
        ctx.skipAllSecurity = skipAllSecurity;
        ctx.skipMaskEncryptedFields = skipMaskEncryptedFields;
        ctx.asyncType = asyncType;
        ctx.cancelLongRunningLb = cancelLongRunningLb;
        return ctx;
    }
}
