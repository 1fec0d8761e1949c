package com.jalverex.messaging.util;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface defines information of a publisher that provides information about publisher state. {@link DirectPublisherInfo} and {@link PersistentPublisherInfo} define specific information for 
 * direct and persistence publisher.
 * 
 * @see DirectPublisherInfo
 * @see PersistentPublisherInfo
 */
@ProviderType
public interface ManageablePublisher {

	 /**
	  * Returns the basic publisher information.
	  * 
	  * @return the {@link ManageablePublisher.PublisherInfo}
	  */
    PublisherInfo publisherInfo();

    /**
     * This interface defines basic information about the publisher.
     */
    @ProviderType
    interface PublisherInfo extends Identifiable {
    	  /**
         * Returns the publisher instance name.
         * 
         * @return publisher instance name.
         */
        public String getInstanceName();
    }

    /**
     * This interface defines information about a direct publisher.
     */
    @ProviderType
    interface DirectPublisherInfo extends PublisherInfo {}

    /**
     * This interface defines information about a persistence publisher.
     */
    @ProviderType
    interface PersistentPublisherInfo extends PublisherInfo {}
}
