package com.jalverex.messaging.util;

import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.MetricsKeyMapping;
import com.jalverex.messaging.util.internal.NextGenStatType;
import com.solacesystems.jcsmp.statistics.StatType;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Interface allows monitoring of internal API state such as version, and runtime metrics.
 */
@ProviderType
public interface Manageable {

	/** 
	 * Returns {@link Manageable.ApiMetrics}
	 * 
	 * @return {@link Manageable.ApiMetrics}
	 */
	ApiMetrics metrics();

	
	/**
	 * Returns {@link Manageable.ApiInfo} 
	 * 
	 * @return {@link Manageable.ApiInfo} 
	 */
	ApiInfo info();

	
    /**
     * The {@code ApiMetrics} interface defines API operation metrics and provides method to retrieve relevant metric values.
     */
    @ProviderType
    interface ApiMetrics {
    	/**
    	 * This enum represents all the tracked metrics.
    	 */
    	enum Metric {
    		/**
    		 * Each constant is tied by this annotation to a field of the target type named by a
    		 * plain string, so renaming that field on the target side is not caught by the
    		 * compiler. Public names need not match: this one maps to
    		 * ROUTER_DISCARD_NOTIFICATIONS.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="ROUTER_DISCARD_NOTIFICATIONS")
    		BROKER_DISCARD_NOTIFICATIONS_RECEIVED,
    		/**
    		 * Backed by the total socket-level compressed byte count, not a separate receive-only
    		 * counter.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_SOCKET_COMPRESSED_BYTES_RECVED")
    		COMPRESSED_BYTES_RECEIVED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_CONNECTION_ATTEMPTS")
    		CONNECTION_ATTEMPTS,
    		/**
    		 * The DIRECT_* metrics map to the RELIABLE_DIRECT_* fields; there is no field spelled
    		 * plainly as "direct".
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_DIRECT_BYTES_RECVED")
    		DIRECT_BYTES_RECEIVED,
    		/**
    		 * Publisher rejections are counted from MESSAGES_REJECTED_BY_APPLIANCE.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="MESSAGES_REJECTED_BY_APPLIANCE")
    		PUBLISHED_MESSAGES_REJECTED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_DIRECT_BYTES_SENT")
    		DIRECT_BYTES_SENT,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_DIRECT_MSGS_RECVED")
    		DIRECT_MESSAGES_RECEIVED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_DIRECT_MSGS_SENT")
    		DIRECT_MESSAGES_SENT,
    		/**
    		 * Targets NextGenStatType rather than StatType, as do the termination and backpressure
    		 * discard metrics below. Moving an entry to the other target type requires a field of
    		 * the same name to exist there.
    		 */
    		@MetricsKeyMapping(target=NextGenStatType.class, mappedFieldName="INTERNAL_DISCARD_NOTIFICATIONS")
    		INTERNAL_DISCARD_NOTIFICATIONS,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_MSGS_DISCARDED_DUPLICATES")
    		PERSISTENT_DUPLICATE_MESSAGES_DISCARDED,
    		/**
    		 * Acknowledgements sent for received persistent messages are read from
    		 * RELIABLE_MSGS_RECVED_ACKED.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_MSGS_RECVED_ACKED")
    		PERSISTENT_ACKNOWLEDGE_SENT,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_PERSISTENT_BYTES_RECVED")
    		PERSISTENT_BYTES_RECEIVED,
    		/**
    		 * Every REDELIVERED metric, persistent or non-persistent, maps to a RESENT field.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_PERSISTENT_BYTES_RESENT")
    		PERSISTENT_BYTES_REDELIVERED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_PERSISTENT_BYTES_SENT")
    		PERSISTENT_BYTES_SENT,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_PERSISTENT_MSGS_RECVED")
    		PERSISTENT_MESSAGES_RECEIVED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_PERSISTENT_MSGS_RESENT")
    		PERSISTENT_MESSAGES_REDELIVERED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_PERSISTENT_MSGS_SENT")
    		PERSISTENT_MESSAGES_SENT,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_MSGS_DISCARDED_NO_MATCHING_FLOW")
    		PERSISTENT_NO_MATCHING_FLOW_MESSAGES_DISCARDED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_MSGS_DISCARDED_OUTOFORDER")
    		PERSISTENT_OUT_OF_ORDER_MESSAGES_DISCARDED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_ERROR_RESPONSE_CALLBACKS")
    		PUBLISH_MESSAGE_ERROR_CALLBACKS,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_OK_RESPONSE_CALLBACKS")
    		PUBLISH_MESSAGE_OK_CALLBACKS,
    		/**
    		 * Broker acknowledgements of published messages map to RELIABLE_MSGS_SENT_CONFIRMED.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_MSGS_SENT_CONFIRMED")
    		PUBLISHED_MESSAGES_ACKNOWLEDGED,
    		/**
    		 * Counts calls to the send method, not messages actually sent.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_SEND_METHOD_CALLED")
    		PUBLISH_INTERNAL_METHOD_CALLED,
    		@MetricsKeyMapping(target=NextGenStatType.class, mappedFieldName="PUBLISH_MESSAGES_TERMINATION_DISCARDED")
    		PUBLISH_MESSAGES_TERMINATION_DISCARDED,
    		@MetricsKeyMapping(target=NextGenStatType.class, mappedFieldName="PUBLISH_MESSAGES_BACKPRESSURE_DISCARDED")
    		PUBLISH_MESSAGES_BACKPRESSURE_DISCARDED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_ACK_TIMEOUT")
    		PUBLISHER_ACKNOWLEDGEMENT_TIMEOUTS,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="PUBLISHER_WINDOW_CLOSED")
    		PUBLISHER_WINDOW_CLOSED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="MESSAGES_DISCARDED_INTERNAL")
    		RECEIVED_MESSAGES_DISCARDED_INTERNAL,
    		@MetricsKeyMapping(target=NextGenStatType.class, mappedFieldName="RECEIVED_MESSAGES_TERMINATION_DISCARDED")
    		RECEIVED_MESSAGES_TERMINATION_DISCARDED,
    		@MetricsKeyMapping(target=NextGenStatType.class, mappedFieldName="RECEIVED_MESSAGES_BACKPRESSURE_DISCARDED")
    		RECEIVED_MESSAGES_BACKPRESSURE_DISCARDED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_BYTES_RECVED")
    		TOTAL_BYTES_RECEIVED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_BYTES_SENT")
    		TOTAL_BYTES_SENT,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_MSGS_RECVED")
    		TOTAL_MESSAGES_RECEIVED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="TOTAL_MSGS_SENT")
    		TOTAL_MESSAGES_SENT,
    		/**
    		 * Messages discarded for unknown parameters map to SMF_DISCARDS_UNKNOWN_ELEMENT.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="SMF_DISCARDS_UNKNOWN_ELEMENT")
    		UNKNOWN_PARAMETER_MESSAGES_DISCARDED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_NONPERSISTENT_BYTES_RECVED")
    		NONPERSISTENT_BYTES_RECEIVED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_NONPERSISTENT_MSGS_RECVED")
    		NONPERSISTENT_MESSAGES_RECEIVED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_NONPERSISTENT_BYTES_SENT")
    		NONPERSISTENT_BYTES_SENT,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_NONPERSISTENT_MSGS_SENT")
    		NONPERSISTENT_MESSAGES_SENT,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_NONPERSISTENT_MSGS_RESENT")
    		NONPERSISTENT_MESSAGES_REDELIVERED,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="RELIABLE_NONPERSISTENT_BYTES_RESENT")
    		NONPERSISTENT_BYTES_REDELIVERED,
    		/**
    		 * The request-reply metrics map to fields without the REQUEST_REPLY prefix; for
    		 * example REQUEST_REPLY_REQUESTS_TIMEOUT reads REQUESTS_TIMED_OUT.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="REQUESTS_SENT")
    		REQUEST_REPLY_REQUESTS_SENT,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="REQUESTS_TIMED_OUT")
    		REQUEST_REPLY_REQUESTS_TIMEOUT,
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="REPLIES_RECVED")
    		REQUEST_REPLY_REPLIES_RECEIVED,
    		/**
    		 * The semicolon closing the constant list follows this entry, so new metrics go before
    		 * it, each with its own mapping annotation.
    		 */
    		@MetricsKeyMapping(target=StatType.class, mappedFieldName="REPLIES_DISCARDED")
    		REQUEST_REPLY_REPLIES_DISCARDED
    		;
    	}
    	
        /**
         * Returns the current value of the specified metric.
         * 
         * @param metric to be fetched
         * @return value of the specified metric.
         */
        long getValue(Metric metric);

        /**
         * Resets metric values.
         */
        void reset();

        /**
         * Returns currently held metric values as a string.
         * 
         * @return currently held metric values.
         */
        @Override
        String toString();
    }

    /**
     * The {@code ApiMetricsCollector} interface extends {@link ApiMetrics} allowing access to change metric values.
     */
    @ProviderType
    @Internal
    interface ApiMetricsCollector extends ApiMetrics {

    	/**
    	 * Increments the value of the specified metric by 1.  
    	 */
        void incrementMetric(ApiMetrics.Metric metric);

        /**
         * Increase the value of the specified metric by the specified amount.
         * 
         * @param metric Metric that will have it's value increased;
         * @param amount Value to be added to the metric value. 
         */
        void increaseMetric(ApiMetrics.Metric metric, long amount);
    }

    /**
     * This interface provides information about the API and its environment. 
     */
    @ProviderType
    public interface ApiInfo {

    	/**
    	 * Returns API build date.
    	 * 
    	 * @return API build date.
    	 */
        String getApiBuildDate();

        /**
         * Returns API version number.
         * 
         * @return API version number.
         */
        String getApiVersion();

        /**
         * Returns API user id.
         * 
		 * @return API user id.
         */
        String getApiUserId();

        /**
         * Returns the API implementation vendor.
         * 
         * @return the API implementation vendor.
         */
        String getApiImplementationVendor();
    }
}
