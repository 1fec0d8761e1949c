package com.jalverex.messaging.config.profile;

import com.jalverex.messaging.util.internal.Internal;
import com.solacesystems.jcsmp.JCSMPProperties;

import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This class is meant to be used for Solace Session properties provisioning:
 * It must be injected to the solace session object creation or to its configuration update calls.
 * It provides client with effective values for its defaults: those effective for last api profile used by client
 * provided to {@link com.jalverex.messaging.MessagingService.Builder}
 * and according indicating {@link ConfigurationProfile}.
 *
 * <p>Note: do not use chain calls for setting several properties by names:
 * this is not efficient due to underlying objects construction,
 * as of example in following code:
 * <pre>
 * {@code
 *      SolaceSessionConfiguration solaceSessionConfiguration =
 *                      ConfigurationProfile.V1.getConfigurationObjectFactory().createSolaceSessionConfiguration()
 * }
 * </pre>
 */
@Internal
@ProviderType
public class SolaceSessionConfiguration extends JCSMPProperties {

    private static final long serialVersionUID = 7052052844320400643L;

    /**
     * Initialize properties with factory provided {@link ConfigurationProfile} profile defaults.
     *
     * @param defaults configuration object
     */
    SolaceSessionConfiguration(Map<String, Object> defaults) {
        // The removals must run after super has loaded the defaults, so these two keys end up
        // absent even if the map or the parent supplied them.
        super(defaults);
        remove("SSL_PROTOCOL");
        remove("SSL_CIPHER_SUITES");
    }

    @SuppressWarnings("WeakerAccess")
    public void remove(String key) {
        _properties.remove(key);
    }

}
