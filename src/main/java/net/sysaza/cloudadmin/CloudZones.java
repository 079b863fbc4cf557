package net.sysaza.cloudadmin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A zone record (CLOUDAUTH table {@value #TABLE}, key field {@value #KEY_FIELD}), cached by zone name: what
 * {@code NwContext.getZoneData()} returns.
 */
public final class CloudZones {

    /** Table of the zone records. */
    public static final String TABLE = "znwZones";
    /** Key field of the zone records. */
    public static final String KEY_FIELD = "Zone";
    /** The seeded system zone, used when no system zone is configured. */
    public static final String SYSTEM_ZONE = "System";

    private static final Map<String, CloudZones> CACHE = new ConcurrentHashMap<>();

    private final Document record;

    private CloudZones(Document record) {
        this.record = record;
    }

    /**
     * The record of the named zone.
     *
     * @throws NwSysCloudAdminException when the zone has no record
     * @throws NwException when it cannot be read
     */
    public static @NonNull CloudZones createZone(@NonNull String zone) throws NwException {
        CloudZones cached = CACHE.get(zone);
        if (cached != null) {
            return cached;
        }
        Document record = CloudRecords.read(TABLE, KEY_FIELD, zone);
        if (record == null) {
            throw new NwSysCloudAdminException(NwSysCloudAdminException.ErrorCode.ZONE_NOT_FOUND, zone);
        }
        CloudZones zoneData = new CloudZones(record);
        CACHE.put(zone, zoneData);
        return zoneData;
    }

    /** Drops the cached zone records. */
    public static void resetCache() {
        CACHE.clear();
    }

    /** The zone's description (Description), or null. */
    public @Nullable String getDescription() {
        return record.getString("Description");
    }

    /** The lifecycles of the zone (Lifecycles); empty when the record lists none. */
    public @NonNull List<String> getLifecycles() {
        return record.getList("Lifecycles", String.class, List.of());
    }

    /** The lifecycle of a log-in that asks for none (DefaultLifecycle), or null. */
    public @Nullable String getDefaultLifecycle() {
        return record.getString("DefaultLifecycle");
    }

    /** URL of the web client serving this zone. */
    public @Nullable String getClientURL() {
        return record.getString("ClientURL");
    }

    /** Public host (scheme and host) that proxies this zone's API, if any. */
    public @Nullable String getZoneProxyHost() {
        return record.getString("ZoneProxyHost");
    }
}
