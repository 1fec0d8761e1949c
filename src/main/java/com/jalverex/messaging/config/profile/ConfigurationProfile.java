/*
 * Supplies the configuration profiles and, through the single V1 constant, one shared factory that
 * builds default settings for sessions, publishers, receivers, queue browsers and outbound
 * messages. Each create method builds a fresh property set or map on every call. Session defaults
 * go into a SolaceSessionConfiguration, and the other property sets are wrapped in
 * TypedConfigurationDefaults. The only object that outlives a call is the factory's
 * ApiInfoProviderV1. It is returned by getApiInfoProvider and also placed into every session
 * defaults map, so all sessions built from this profile reference that same provider.
 */
package com.jalverex.messaging.config.profile;

import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.config.provider.ApiInfoProvider;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.OutboundMessageTemplate;
import com.solacesystems.jcsmp.JCSMPChannelProperties;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

/**
 * Client Profile to be used for property provisioning.
 *<p>
 * Choose {@link ConfigurationProfile#V1} to use the configuration defaults of that profile.
 *</p>
 */
public enum ConfigurationProfile {

    /**
     * First configuration profile.
     */
    V1 {
        // Returns the same static factory as the base method, so callers of V1 get one instance
        // for the life of the class.
        @Override
        public ConfigurationObjectFactory getConfigurationObjectFactory() {
            return v1;
        }
    };

    /**
     * Enum constants are initialized before this field, but it is read only inside methods, so
     * class initialization has assigned it before any normal call reaches them.
     */
    private static final ConfigurationObjectFactory v1 = new ConfigurationObjectFactoryV1();

    /**
     * Gets the configuration object Factory/{@link ConfigurationObjectFactory}
     * of corresponding profile: V1, ...etc.
     * <p>
     * Produced objects with defaults for "solace java api" from
     * corresponding configuration profiles and are
     * {@link org.osgi.annotation.versioning.ConsumerType}'s
     * meaning they should be used by "solace java api" consumers
     */
    @Internal
    public ConfigurationObjectFactory getConfigurationObjectFactory() {
        // Default for every constant; a new profile that needs different defaults must override
        // this method, as V1 does, to return its own factory.
        return v1;
    }

    /**
     * Holds one ApiInfoProviderV1 per factory. Because the enum keeps a single factory, in
     * practice one provider serves all configurations from this profile.
     */
    @Internal
    static class ConfigurationObjectFactoryV1 implements ConfigurationObjectFactory {

        private final ApiInfoProvider apiInfoProvider;

        ConfigurationObjectFactoryV1() {
            this.apiInfoProvider = new ApiInfoProviderV1();
        }


        @Override
        public SolaceSessionConfiguration createSolaceSessionConfiguration() {
            // A new defaults map is built on every call, so no two session configurations are
            // handed the same map.
            return new SolaceSessionConfiguration(createSessionDefaults());
        }

        @Override
        public TypedConfiguration createDirectPublisherConfiguration() {
            // Each wrapper stores the freshly built properties by reference. Changes made through
            // getConfiguration() affect only that wrapper's set, not later ones.
            return new TypedConfigurationDefaults(createDirectPublisherDefaults());
        }

        @Override
        public TypedConfiguration createPersistentPublisherConfiguration() {
            return new TypedConfigurationDefaults(createPersistentPublisherDefaults());
        }

        @Override
        public TypedConfiguration createDirectReceiverConfiguration() {
            return new TypedConfigurationDefaults(createDirectReceiverDefaults());
        }

        @Override
        public TypedConfiguration createPersistentReceiverConfiguration() {
            return new TypedConfigurationDefaults(createPersistentReceiverDefaults());
        }

        @Override
        public TypedConfiguration createMessageQueueBrowserConfiguration() {
            return new TypedConfigurationDefaults(createMessageQueueBrowserDefaults());
        }

        @Override
        public OutboundMessageTemplate createOutboundMessageTemplate() {
            // A new template is returned per call, so setters applied by one caller do not leak
            // into another's template.
            return new SolaceOutboundMessageTemplateV1();
        }

        @Override
        public ApiInfoProvider getApiInfoProvider() {
            return apiInfoProvider;
        }

        TypedProperties createDirectPublisherDefaults() {
            TypedProperties publisherDefaults = new TypedProperties.TypedPropertiesImpl();

            // Direct publishers get only a back-pressure strategy; every other publisher setting
            // falls back to whatever the session supplies.
            publisherDefaults.setProperty("solace.messaging.publisher.back-pressure.strategy", "ELASTIC");
            return publisherDefaults;
        }

        TypedProperties createPersistentPublisherDefaults() {
            TypedProperties publisherDefaults = new TypedProperties.TypedPropertiesImpl();

            // The ack and resend values below repeat the session defaults for the same keys
            // (pub_ack_time 2000, pub_ack_window_size 255, max_resends 30); changing one map
            // without the other makes publisher and session settings disagree.
            publisherDefaults.setProperty("solace.messaging.publisher.back-pressure.strategy", "ELASTIC");

            publisherDefaults.setBooleanProperty("generate_sender_id", false);
            publisherDefaults.setBooleanProperty("generate_send_timestamps", false);
            publisherDefaults.setBooleanProperty("generate_rcv_timestamps", false);
            publisherDefaults.setBooleanProperty("generate_sequence_numbers", false);
            publisherDefaults.setBooleanProperty("calculate_message_expiration", false);
            publisherDefaults.setBooleanProperty("large_messaging", false);
            // Segment size is 9 × 1024 × 1024 = 9,437,184 bytes.
            publisherDefaults.setIntegerProperty("large_message_segment_size", 9 * 1024 * 1024);
            publisherDefaults.setIntegerProperty("large_message_consume_timeout", 100000);
            // Maximum size is 200 × 1024 × 1024 = 209,715,200 bytes, about 22 segments of the size
            // set above.
            publisherDefaults.setIntegerProperty("large_message_max_size", 200 * 1024 * 1024);
            // Built with the same arguments as the session's data channels, but as a separate
            // instance owned by this property set.
            JCSMPChannelProperties publisherDataChannelProperties = new JCSMPChannelProperties("csmp.smf.tcp", 0, 30000, 10000, 3, 3000, 3000);
            publisherDefaults.setObjectProperty("publisher_data_channel", publisherDataChannelProperties);
            publisherDefaults.setBooleanProperty("MESSAGE_CALLBACK_ON_REACTOR", false);
            publisherDefaults.setBooleanProperty("pub_multi_thread", true);
            publisherDefaults.setBooleanProperty("ad_pub_router_windowed_ack", true);
            publisherDefaults.setProperty("ACK_EVENT_MODE", "SUPPORTED_ACK_EVENT_MODE_PER_MSG");
            publisherDefaults.setIntegerProperty("pub_ack_time", 2000);
            publisherDefaults.setIntegerProperty("pub_ack_window_size", 255);
            publisherDefaults.setIntegerProperty("max_resends", 30);
            publisherDefaults.setBooleanProperty("pub_use_intermediate_direct_buf", true);
            publisherDefaults.setBooleanProperty("NO_LOCAL", false);

            return publisherDefaults;
        }

        TypedProperties createDirectReceiverDefaults() {
            TypedProperties receiverDefaults = new TypedProperties.TypedPropertiesImpl();
            // Direct receivers get only a back-pressure strategy key; all other receiver settings
            // come from the session.
            receiverDefaults.setProperty("solace.messaging.receiver.direct.back-pressure.strategy", "ELASTIC");
            return receiverDefaults;
        }

        TypedProperties createPersistentReceiverDefaults() {
            TypedProperties receiverDefaults = new TypedProperties.TypedPropertiesImpl();
            receiverDefaults.setProperty("solace.messaging.receiver.persistent.missing-resource-creation-strategy", "DO_NOT_CREATE");
            // Overrides the session-level default of auto_ack for persistent receivers, matching
            // the CLIENT_ACK strategy on the next line; the two keys should be kept consistent.
            receiverDefaults.setProperty("message_ack_mode", "client_ack");
            receiverDefaults.setProperty("solace.messaging.receiver.persistent.ack.strategy", "CLIENT_ACK");
            // Window threshold, size and time equal the session defaults (60, 255, 1000), so both
            // layers give the same acknowledgement windowing.
            receiverDefaults.setIntegerProperty("sub_ack_window_threshold", 60);
            receiverDefaults.setIntegerProperty("sub_ack_window_size", 255);
            receiverDefaults.setIntegerProperty("sub_ack_time", 1000);
            receiverDefaults.setIntegerProperty("solace.messaging.receiver.persistent.transport.reconnection-attempts", -1);
            receiverDefaults.setIntegerProperty("solace.messaging.receiver.persistent.transport.reconnection-attempts-wait-interval", 3000);
            return receiverDefaults;
        }

        TypedProperties createMessageQueueBrowserDefaults() {
            TypedProperties browserDefaults = new TypedProperties.TypedPropertiesImpl();

            // Wait interval and window size match the persistent receiver's 3000 and the session's
            // 255; all three values are stored as integers.
            browserDefaults.setIntegerProperty("solace.messaging.queue-browser.reconnection-attempts-wait-interval", 3000);
            browserDefaults.setIntegerProperty("solace.messaging.queue-browser.reconnection-attempts", -1);
            browserDefaults.setIntegerProperty("solace.messaging.queue-browser.persistent.transport-window-size", 255);

            return browserDefaults;
        }

        Map<String, Object> createSessionDefaults() {
            Map<String, Object> defaults = new HashMap<>();

            // Connection identity fields (host, username, password, VPN) default to empty strings,
            // so a caller is expected to fill them before connecting.
            defaults.put("session_name", "JCSMPSession");
            defaults.put("localhost", "");
            defaults.put("host", "");
            defaults.put("username", "");
            defaults.put("password", "");
            defaults.put("message_ack_mode", "auto_ack");
            defaults.put("sub_ack_window_size", 255);
            defaults.put("sub_ack_time", 1000);
            defaults.put("sub_ack_window_threshold", 60);
            defaults.put("pub_ack_window_size", 255);
            defaults.put("pub_ack_time", 2000);
            defaults.put("max_resends", 30);
            defaults.put("max_ad_flowctrl_retries", 15);
            defaults.put("client_mode", false);
            defaults.put("application_description", "");
            defaults.put("generate_sender_id", false);
            defaults.put("generate_send_timestamps", false);
            defaults.put("generate_rcv_timestamps", false);
            defaults.put("generate_sequence_numbers", false);
            defaults.put("calculate_message_expiration", false);
            defaults.put("vpn_name", "");
            defaults.put("vpn_name_in_use", "");
            defaults.put("VIRTUAL_ROUTER_NAME", "");
            defaults.put("subscriber_local_priority", 1);
            defaults.put("subscriber_network_priority", 1);
            defaults.put("reapply_subscriptions", true);
            defaults.put("topic_dispatch", true);
            defaults.put("topic_dispatch_optimize_direct", false);
            defaults.put("pub_multi_thread", true);
            defaults.put("pub_use_intermediate_direct_buf", true);
            defaults.put("MESSAGE_CALLBACK_ON_REACTOR", false);
            defaults.put("IGNORE_DUPLICATE_SUBSCRIPTION_ERROR", true);
            defaults.put("IGNORE_SUBSCRIPTION_NOT_FOUND_ERROR", false);
            defaults.put("NO_LOCAL", false);
            defaults.put("ad_pub_router_windowed_ack", true);
            defaults.put("ACK_EVENT_MODE", "SUPPORTED_ACK_EVENT_MODE_PER_MSG");
            defaults.put("SSL_EXCLUDED_PROTOCOLS", "");
            // Certificate, date and host validation all start enabled; the TLS strategy can later
            // turn these off per connection.
            defaults.put("SSL_VALIDATE_CERTIFICATE", true);
            defaults.put("SSL_VALIDATE_CERTIFICATE_DATE", true);
            defaults.put("SSL_VALIDATE_CERTIFICATE_HOST", true);
            // Evaluated each time the map is built, so both store formats follow the JVM's
            // configured default keystore type at that moment.
            defaults.put("SSL_TRUST_STORE_FORMAT", KeyStore.getDefaultType());
            defaults.put("SSL_KEY_STORE_FORMAT", KeyStore.getDefaultType());
            defaults.put("SSL_KEY_STORE_NORMALIZED_FORMAT", "");
            defaults.put("SSL_TRUSTED_COMMON_NAME_LIST", "");
            defaults.put("AUTHENTICATION_SCHEME", "AUTHENTICATION_SCHEME_BASIC");
            defaults.put("KRB_MUTUAL_AUTHENTICATION", true);
            defaults.put("KRB_SERVICE_NAME", "solace");
            defaults.put("large_messaging", false);
            // Same large-message limits as the persistent publisher defaults: 9,437,184-byte
            // segments and a 209,715,200-byte maximum.
            defaults.put("large_message_segment_size", 9 * 1024 * 1024);
            defaults.put("large_message_consume_timeout", 100000);
            defaults.put("large_message_max_size", 200 * 1024 * 1024);
            defaults.put("connection_type", "CONNECTION_TYPE_BASIC");
            defaults.put("SSL_CONNECTION_DOWNGRADE_TO", "");
            defaults.put("gd_reconnect_fail_action", "gd_reconnect_fail_action_auto_retry");
            defaults.put("JaasConfigFileReloadEnabled", false);
            defaults.put("JaasLoginContext", "SolaceGSS");
            defaults.put("Message_Consume_Interceptor_Class_Name", "");

            // Each channel gets its own JCSMPChannelProperties object, so tuning one channel later
            // does not change the others.
            JCSMPChannelProperties controlChannelProperties = new JCSMPChannelProperties("csmp.smf.tcp", 0, 30000, 10000, 3, 3000, 3000);
            // Only the control channel has its read timeout raised to 120000 ms after
            // construction; the other three keep the constructor's values.
            controlChannelProperties.setReadTimeoutInMillis(120000);
            defaults.put("control_channel", controlChannelProperties);
            JCSMPChannelProperties publisherDataChannelProperties = new JCSMPChannelProperties("csmp.smf.tcp", 0, 30000, 10000, 3, 3000, 3000);
            defaults.put("publisher_data_channel", publisherDataChannelProperties);
            JCSMPChannelProperties subscriberDataChannelProperties = new JCSMPChannelProperties("csmp.smf.tcp", 0, 30000, 10000, 3, 3000, 3000);
            defaults.put("subscriber_data_channel", subscriberDataChannelProperties);
            JCSMPChannelProperties clientChannelProperties = new JCSMPChannelProperties("csmp.smf.tcp", 0, 30000, 10000, 3, 3000, 3000);
            defaults.put("client_channel", clientChannelProperties);
            // Puts the factory's shared provider instance into the map, the same object returned
            // by getApiInfoProvider.
            defaults.put("client_info_provider", apiInfoProvider);
            defaults.put("PAYLOAD_COMPRESSION_LEVEL", 0);

            return defaults;
        }

    }

    /**
     * Thin holder that exposes a prebuilt property set as a TypedConfiguration; it adds no
     * defaults of its own.
     */
    @Internal
    static class TypedConfigurationDefaults implements TypedConfiguration {

        final TypedProperties configuration;

        /**
         * Private, yet reachable from the factory because both are nested in the same enum; code
         * outside the enum cannot create these wrappers directly.
         */
        private TypedConfigurationDefaults(TypedProperties configuration) {
            this.configuration = configuration;
        }

        @Override
        public TypedProperties getConfiguration() {
            return configuration;
        }
    }

    /**
     * Adds nothing beyond a fixed serialVersionUID, which keeps serialized provider instances
     * compatible across builds of this class.
     */
    private static class ApiInfoProviderV1 extends ApiInfoProvider {

        private static final long serialVersionUID = -3627958786608831907L;

    }

    @Internal
    private static class SolaceOutboundMessageTemplateV1 extends OutboundMessageTemplate {

        /**
         * Passed to the superclass as false, so templates from this profile do not use direct
         * ByteBuffers by default.
         */
        private static final boolean WITH_DIRECT_BUFFERS = false;

        private SolaceOutboundMessageTemplateV1() {
            super(4096, WITH_DIRECT_BUFFERS); // avoiding nio ByteBuffer use as default
            // Set after the superclass constructor, so every template from this profile starts
            // with DMQ eligibility on and immediate acknowledgement off.
            setDMQEligible(true);
            setAckImmediately(false);
        }
    }
}
