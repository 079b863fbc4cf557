package net.sysaza.server;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.nate.NateRecordType;
import net.sysaza.metadata.tables.NwGenericObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwSystemContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.NwDbQueryResultSet;
import net.sysaza.nwdb.nwdbimpl.NwDbQueryStatementLowLevelBuilder;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataFieldType;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * This class works as an interface class to retrieve the system messages from
 * the cloud authentication database.
 */
@NwDataEnabled
public class SystemMessageProcessor extends NwGenericObject
{
    public static final String SYSTEM_MESSAGES_TABLE = "SystemMessages";
    public static final BdmType MESSAGES_BDM_TYPE = BdmType.CLOUDAUTH;
    // ********************* Field Keys ***********************
    static final Map<String, NwDataFieldType> MESSAGE_FIELD_TYPE_MAP = NwDataUtils.getFieldsTypeMap(
        SystemMessageProcessor.class);
    /**
     * Pairs the table name with its database type for the query builder.
     */
    public static final Map.Entry<String, BdmType> MESSAGE_TABLE_ENTRY
        = new AbstractMap.SimpleEntry<>(SYSTEM_MESSAGES_TABLE, MESSAGES_BDM_TYPE);

    @NwDataField(key = "SystemMessage", type = NwDataFieldType.TEXTAREA)
    private String message;
    @NwDataField(key = "SystemMessageType", type = NwDataFieldType.TEXT)
    private String type;
    @NwDataField(key = "SystemMessageSeverity", type = NwDataFieldType.TEXT)
    private String severity;
    /**
     * This field has no data-field key, so it is never read from stored data; postDeserialize
     * computes it, and the builder constructor leaves it null.
     */
    private String clientKey;
    @NwDataField(key = "SystemMessageZones", type = NwDataFieldType.SUBTABLE)
    private List<ZoneDefinition> zones;
    @NwDataField(key = "SystemMessageTenants", type = NwDataFieldType.SUBTABLE)
    private List<TenantDefinition> tenants;
    @NwDataField(key = "ActiveSystemMessage", type = NwDataFieldType.TRUEFALSE)
    private boolean isActive;
    @NwDataField(key = "SystemMessageUser", type = NwDataFieldType.TEXT)
    private String userName;
    @NwDataField(key = "SystemMessageEffectiveFrom", type = NwDataFieldType.DATETIME)
    private String effectiveFrom;
    @NwDataField(key = "SystemMessageEffectiveThrough", type = NwDataFieldType.DATETIME)
    private String effectiveThrough;
    @NwDataField(key = "SystemMessageTitle", type = NwDataFieldType.TEXT)
    private String title;

    /** Default Constructor. For Deserialization. */
    public SystemMessageProcessor()
    {
    }

    /**
     * Post deserialization step.
     * Compute the local client key for this message.
     */
    @NwDataPostDeserialization
    private void postDeserialize()
    {
        // The key joins the record id and its raw last-modified value, so it changes whenever that
        // value changes. For example, id "abc" and raw value "123" give "abc123".
        clientKey = getNwId().concat(getLastModifiedDateRaw());
    }

    /**
     * Private Constructor.
     *
     * @param inBuilder System Message Builder
     */
    private SystemMessageProcessor(final SystemMessageBuilder inBuilder)
        throws NwSysSystemMessageException
    {
        // set the active flag
        this.isActive = inBuilder.isActive;

        // set the message
        if (StringUtils.isEmpty(inBuilder.message))
        {
            // Required fields are checked in this order: message, effective from, effective
            // through, type, severity. The first empty or null one decides the error code, and
            // nothing is built.
            throw new NwSysSystemMessageException(
                NwSysSystemMessageException.ErrorCode.SYSTEM_MESSAGE_MESSAGE_MISSING);
        }
        this.message = inBuilder.message;

        // set from date
        if (StringUtils.isEmpty(inBuilder.effectiveFrom))
        {
            throw new NwSysSystemMessageException(
                NwSysSystemMessageException.ErrorCode.EFFECTIVE_FROM_DATE_MISSING);
        }
        this.effectiveFrom = inBuilder.effectiveFrom;

        // set through date
        if (StringUtils.isEmpty(inBuilder.effectiveThrough))
        {
            throw new NwSysSystemMessageException(
                NwSysSystemMessageException.ErrorCode.EFFECTIVE_THROUGH_DATE_MISSING);
        }
        this.effectiveThrough = inBuilder.effectiveThrough;

        // set message type
        if (StringUtils.isEmpty(inBuilder.type))
        {
            throw new NwSysSystemMessageException(
                NwSysSystemMessageException.ErrorCode.MESSAGE_TYPE_MISSING);
        }
        this.type = inBuilder.type;

        // set message severity
        if (StringUtils.isEmpty(inBuilder.severity))
        {
            throw new NwSysSystemMessageException(
                NwSysSystemMessageException.ErrorCode.MESSAGE_SEVERITY_MISSING);
        }
        this.severity = inBuilder.severity;

        // set zones
        if (!CollectionUtils.isEmpty(inBuilder.zones)
            || (inBuilder.zones != null))
        {
            // Any non-null list is kept, including an empty one, which getMessages treats as all
            // zones. A null list leaves the message without a zone restriction.
            this.zones = inBuilder.zones;
        }

        // set tenants
        if (!CollectionUtils.isEmpty(inBuilder.tenants)
            || (inBuilder.tenants != null))
        {
            // Any non-null list is kept, including an empty one, which getMessages treats as all
            // tenants.
            this.tenants = inBuilder.tenants;
        }

        // set the user
        if (!StringUtils.isEmpty(inBuilder.userName)
            || (inBuilder.userName != null))
        {
            // Any non-null user is kept, including an empty string.
            this.userName = inBuilder.userName;
        }
    }

    /**
     * This method is used to get all system messages from the DB. i.e. the
     * SystemMessages table in the Cloud Auth database for this particular
     * tenant.
     *
     * @param inTenant   Tenant ID.
     * @param inZone     Zone in which work is to be done.
     * @param inUserName Id of the user logged in
     * @return Combined list of system messages that can be displayed to this
     * user.
     */
    public static List<SystemMessageProcessor> getMessages(
        final String inTenant,
        final String inZone,
        final String inUserName)
        throws NwException
    {
        List<SystemMessageProcessor> allRetrieved;
        try
        {
            // get messages from the DB, user is an optional parameter
            allRetrieved = retrieveMessagesFromDB(inTenant, inUserName);
        }
        catch (NwException ex)
        {
            // The failure is logged here and rethrown; RetrieveSystemMessage turns it into an
            // empty list.
            NwServerLogger.warning(() ->
                String.format("Retrieval of messages from the SystemMessages "
                    + "table failed. %s", ex.toString()));
            // propagate the exception to the calling method
            throw ex;
        }

        /* Keep the messages whose zone and tenant lists, when defined and
           non-empty, contain the given zone and tenant. */
        List<SystemMessageProcessor> messages = new ArrayList<>();
        // For both zones and tenants, a null or empty list puts no limit on the message. A
        // non-empty list needs a case-insensitive match, so zones [EU, US] match inZone "us".
        // Tenants are only checked once the zone has matched.
        for (SystemMessageProcessor msg : allRetrieved)
        {
            // exclude it if the zone does not match
            boolean found = true;

            // check if the zones to which this message should be displayed
            // has been defined
            if (msg.zones != null)
            {
                // displays to all zones, if empty array is specified
                if (!msg.zones.isEmpty())
                {
                    // A non-empty list starts as not found; any matching entry sets it back to
                    // found.
                    found = false;
                }
                for (ZoneDefinition msgZone : msg.zones)
                {
                    if (StringUtils.equalsIgnoreCase(inZone, msgZone.getZone()))
                    {
                        found = true;
                    }
                }
            }

            /* Exclude it if the tenant does not match,
               but include it, if the tenant list has not been defined  */
            if ((msg.tenants != null) && found)
            {
                if (!msg.tenants.isEmpty())
                {
                    // Same rule as zones: a non-empty list needs some entry to match the given
                    // tenant.
                    found = false;
                }

                for (TenantDefinition msgTenant : msg.tenants)
                {
                    if (StringUtils.equalsIgnoreCase(inTenant, msgTenant.getTenant()))
                    {
                        found = true;
                    }
                }
            }

            // include it, if it matched and is not already in the list
            if (found && !messages.contains(msg))
            {
                // Messages that are equal by equals are added only once.
                messages.add(msg);
            }
        }

        // return the retrieved messages back to the caller
        return messages;
    }

    /**
     * Helper method that retrieves messages by querying the database.
     *
     * @param inTenant ID for tenant
     * @param inUserName User ID
     * @return List of messages
     * @throws NwException when unable to access database
     */
    protected static List<SystemMessageProcessor> retrieveMessagesFromDB(
        final String inTenant,
        final String inUserName)
        throws NwException
    {
        // The system context supplies the connection and the base tenant, not the caller's
        // context.
        NwContext nwCtx = NwSystemContext.getSysCtx();
        try (
            NwDbConnection conn = NwDbConnection.getConnection(nwCtx,
                MESSAGES_BDM_TYPE))
        {
            // stores all system messages that are currently effective
            List<SystemMessageProcessor> fetchedMessages = new ArrayList<>();

            // The effective window is inclusive at both ends: from <= now <= through.
            Document fromFilter = new Document("$lte",
                NwDateUtils.toISODateTimeNow());
            Document throughFilter = new Document("$gte",
                NwDateUtils.toISODateTimeNow());
            // Messages stored under the base tenant reach every tenant; others only reach the
            // tenant passed in.
            Document tenantBaseFilter = new Document("nwTenantStripe",
                nwCtx.getTenantData().getBaseTenant());
            Document tenantFilter = new Document("nwTenantStripe",
                inTenant);
            // A message with no target user goes to everyone; otherwise it only goes to the named
            // user.
            Document userEmptyFilter = new Document("SystemMessageUser",
                new Document("$empty", ""));
            Document userEqualsFilter = new Document("SystemMessageUser",
                inUserName);

            // live, active messages of the base or given tenant that are
            // effective now, for all users or for the given user
            Document filterCriteria = new Document("$and",
                List.of(
                    new Document("$or", List.of(
                        tenantBaseFilter,
                        tenantFilter)),
                    new Document("nwNateId",
                        NateRecordType.LIVE_NATE_ID),
                    new Document("ActiveSystemMessage", true),
                    new Document("SystemMessageEffectiveFrom", fromFilter),
                    new Document("SystemMessageEffectiveThrough", throughFilter),
                    new Document("$or", List.of(
                        userEmptyFilter,
                        userEqualsFilter))));

            // Tenancy and record-state processing are switched off because the filter itself sets
            // the tenant stripe and the live record id. Stream mode reads rows one at a time.
            try (NwDbQueryResultSet queryResults =
                     new NwDbQueryStatementLowLevelBuilder(nwCtx,
                         MESSAGE_TABLE_ENTRY)
                         .setFieldTypeMap(MESSAGE_FIELD_TYPE_MAP)
                         .setStreamMode(true)
                         .setSkipTenancy(true)
                         .setSkipNateProcessing(true)
                         .setFilterCriteria(filterCriteria)
                         .build().execute(conn))
            {
                // transfer each of the successive system messages retrieved
                // into the array list.
                while (queryResults.hasNext())
                {
                    // for every new message entry retrieved,  create a
                    // processor and store in the list.
                    SystemMessageProcessor message =
                        NwDataUtils.documentToObject(
                            SystemMessageProcessor.class,
                            queryResults.next());

                    fetchedMessages.add(message);
                }
            }

            return fetchedMessages;
        }
    }

    /**
     * Returns the message.
     *
     * @return message Returns Message.
     */
    public String getMessageContent()
    {
        return this.message;
    }

    /**
     * Returns the severity.
     *
     * @return severity Returns Severity.
     */
    public String getMessageSeverity()
    {
        return this.severity;
    }

    /**
     * Returns the message type.
     *
     * @return message type Returns Type.
     */
    public String getMessageType()
    {
        return this.type;
    }

    /**
     * Returns the client's local key for this system message.
     *
     * @return Client Local Key
     */
    public String getClientKey()
    {
        return this.clientKey;
    }

    /**
     * Returns the user id to whom this message has to be displayed.
     *
     * @return User id Name.
     */
    String getUserName()
    {
        return this.userName;
    }

    /**
     * Returns the timestamp from which this message is effective.
     *
     * @return Effective From
     */
    String getEffectiveFrom()
    {
        return this.effectiveFrom;
    }

    /**
     * Returns the timestamp till which this message is effective.
     *
     * @return Effective Through
     */
    String getEffectiveThrough()
    {
        return this.effectiveThrough;
    }

    /** Builder for System Message. */
    public static class SystemMessageBuilder
    {
        private String message;
        private boolean isActive;
        private List<ZoneDefinition> zones;
        private List<TenantDefinition> tenants;
        private String userName;
        private String effectiveFrom;
        private String effectiveThrough;
        private String type;
        private String severity;

        /**
         * setMessage.
         *
         * @param inMessage Message
         * @return Builder
         */
        public SystemMessageBuilder setMessage(@NonNull final String inMessage)
        {
            // A null value throws NullPointerException at once. An empty string passes here but is
            // rejected by build.
            Objects.requireNonNull(inMessage,
                "System Message cannot have a null message content.");
            this.message = inMessage;
            return this;
        }

        /**
         * setIsActive.
         *
         * @param inIsActive True or false to indicate whether the system
         *                   message is active or not.
         * @return Builder
         */
        public SystemMessageBuilder setIsActive(@NonNull final boolean inIsActive)
        {
            Objects.requireNonNull(inIsActive,
                "System Message must have either true or false indicating the "
                    + "active status. Cannot be null.");
            this.isActive = inIsActive;
            return this;
        }

        /**
         * setEffectiveFrom.
         *
         * @param inEffectiveFrom DateTime value
         * @return Builder
         */
        public SystemMessageBuilder setEffectiveFrom(@NonNull final String inEffectiveFrom)
        {
            // Only null is rejected here; an empty date is caught by build.
            Objects.requireNonNull(inEffectiveFrom,
                "System Message must have a start date.");
            this.effectiveFrom = inEffectiveFrom;
            return this;
        }

        /**
         * setEffectiveThrough.
         *
         * @param inEffectiveThrough DateTime value
         * @return Builder
         */
        public SystemMessageBuilder setEffectiveThrough(
            @NonNull final String inEffectiveThrough)
        {
            Objects.requireNonNull(inEffectiveThrough,
                "System Message must have an end date.");
            this.effectiveThrough = inEffectiveThrough;
            return this;
        }

        /**
         * setMessageType.
         *
         * @param inMessageType Type of message.
         * @return Builder
         */
        public SystemMessageBuilder setMessageType(@NonNull final String inMessageType)
        {
            Objects.requireNonNull(inMessageType,
                "System Message must have a message type.");
            this.type = inMessageType;
            return this;
        }

        /**
         * setMessageSeverity.
         *
         * @param inMessageSeverity Severity of message.
         * @return Builder
         */
        public SystemMessageBuilder setMessageSeverity(
            @NonNull final String inMessageSeverity)
        {
            Objects.requireNonNull(inMessageSeverity,
                "System Message must have a message severity.");
            this.severity = inMessageSeverity;
            return this;
        }

        /**
         * setZones.
         *
         * @param inZones List of zones
         * @return Builder
         */
        public SystemMessageBuilder setZones(final List<ZoneDefinition> inZones)
        {
            // Null is allowed and means the message is not limited by zone; an empty list means
            // all zones.
            this.zones = inZones;
            return this;
        }

        /**
         * setTenants.
         *
         * @param inTenants List of tenants
         * @return Builder
         */
        public SystemMessageBuilder setTenants(final List<TenantDefinition> inTenants)
        {
            // Null is allowed and means the message is not limited by tenant; an empty list means
            // all tenants.
            this.tenants = inTenants;
            return this;
        }

        /**
         * setUser.
         *
         * @param inUser User Id
         * @return Builder
         */
        public SystemMessageBuilder setUser(final String inUser)
        {
            // Null or empty leaves the message for all users.
            this.userName = inUser;
            return this;
        }

        /**
         * Constructs the system message.
         *
         * @return Constructed message.
         * @throws NwSysSystemMessageException If the message cannot be
         *                                     constructed.
         */
        public SystemMessageProcessor build() throws NwSysSystemMessageException
        {
            // Throws for the first missing required field, in the order the constructor checks
            // them.
            return new SystemMessageProcessor(this);
        }
    }

    /** Tenant definition within a system message. */
    @NwDataEnabled
    public static class TenantDefinition extends NwGenericObject
    {
        @NwDataField(key = "TenantID", type = NwDataFieldType.TEXT)
        private String tenant;

        /** Default Constructor. For Deserialization */
        public TenantDefinition()
        {
        }

        /**
         * Private Constructor.
         *
         * @param inBuilder Builder
         */
        private TenantDefinition(final TenantDefBuilder inBuilder)
        {
            // set the tenant value
            if (!StringUtils.isEmpty(inBuilder.tenant) && (inBuilder.tenant != null))
            {
                // An empty or null value leaves the tenant null. Such an entry only matches when
                // the requested tenant is also null.
                this.tenant = inBuilder.tenant;
            }
        }

        /**
         * Returns the value of the tenant field.
         *
         * @return tenant ID
         */
        public String getTenant()
        {
            return this.tenant;
        }

        /** Builder for TenantDefinition. */
        public static class TenantDefBuilder
        {
            private String tenant;

            /**
             * setTenant.
             *
             * @param inTenant Exact Tenant ID
             * @return Builder
             */
            public TenantDefBuilder setTenant(final String inTenant)
            {
                this.tenant = inTenant;
                return this;
            }

            /**
             * Constructs the tenant definition.
             *
             * @return Constructed definition.
             */
            public TenantDefinition build()
            {
                return new TenantDefinition(this);
            }
        }
    }

    /** Zone definition within a system message. */
    @NwDataEnabled
    public static class ZoneDefinition extends NwGenericObject
    {
        @NwDataField(key = "Zone", type = NwDataFieldType.TEXT)
        private String zone;

        /** Default Constructor. For Deserialization */
        public ZoneDefinition()
        {
        }

        /**
         * Private constructor.
         *
         * @param inBuilder Builder
         */
        private ZoneDefinition(final ZoneDefBuilder inBuilder)
        {
            // set the zone value
            if (!StringUtils.isEmpty(inBuilder.zone) && (inBuilder.zone != null))
            {
                // An empty or null value leaves the zone null. Such an entry only matches when the
                // requested zone is also null.
                this.zone = inBuilder.zone;
            }
        }

        /**
         * Returns the value of the zone field.
         *
         * @return exact zone.
         */
        public String getZone()
        {
            return this.zone;
        }

        /** Builder for ZoneDefinition. */
        public static class ZoneDefBuilder
        {
            private String zone;

            /**
             * setZone.
             *
             * @param inZone Exact zone
             * @return Builder
             */
            public ZoneDefBuilder setZone(final String inZone)
            {
                this.zone = inZone;
                return this;
            }

            /**
             * Construct the Zone Definition.
             *
             * @return Constructed definition.
             */
            public ZoneDefinition build()
            {
                return new ZoneDefinition(this);
            }
        }
    }
}
