package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.util.internal.Internal;

import java.util.Properties;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Simplify creation of basic client-PS+ connectivity to Solace PS+ running in default mode
 * on default port locally
 */
@Internal
@ProviderType
public class LocalConfigurationProvider extends ServicePropertiesConfigurationProvider {
    private LocalConfigurationProvider(Properties configurationSource) {
        super(configurationSource);
    }

    /**
     * Construct configuration provider to connect to Solace PS+ on default plain port:55555
     *
     * @return Service properties provider containing predefined configuration
     */
    public static LocalConfigurationProvider of() {
        // Every shorter factory routes to of(int, String) or ofSecure(int, String), so the
        // defaults live only in those two methods.
        return of(55555, "");
    }

    /**
     * Construct configuration provider to connect to Solace PS+ on specified port and default VPN
     *
     * @param port plain port number where Solace PS+ is listening for connections
     * @return Service properties provider containing predefined configuration
     */
    public static LocalConfigurationProvider of(int port) {
        return of(port, "");
    }

    /**
     * Construct configuration provider to connect to Solace PS+ on default port 55555 and vpnName
     *
     * @return Service properties provider containing predefined configuration
     */
    public static LocalConfigurationProvider of(String vpnName) {
        return of(55555, vpnName);
    }

    /**
     * Construct configuration provider to connect to Solace PS+ on specified port and VPN
     *
     * @param port plain port number where Solace PS+ is listening for connections
     * @param vpnName name of message VPN
     * @return Service properties provider containing predefined configuration
     */
    public static LocalConfigurationProvider of(int port, String vpnName) {
        // The port is not checked and is appended as is; port 55555 gives the host
        // "tcp:localhost:55555". Retries and timeout are stored as strings.
        Properties localProperties = new Properties();
        localProperties.setProperty("solace.messaging.service.vpn-name", vpnName);
        localProperties.setProperty("solace.messaging.transport.host", "tcp:localhost:" + port);
        localProperties.setProperty("solace.messaging.transport.connection-retries", "10");
        localProperties.setProperty("solace.messaging.transport.connection-attempts-timeout", "30000");
        localProperties.setProperty("solace.messaging.authentication.scheme", "AUTHENTICATION_SCHEME_BASIC");
        localProperties.setProperty("solace.messaging.authentication.basic.username", "admin");
        localProperties.setProperty("solace.messaging.authentication.basic.password", "admin");
        return new LocalConfigurationProvider(localProperties);
    }

    /**
     * Construct configuration provider to connect to Solace PS+ on default secure port:55443
     *
     * @return Service properties provider containing predefined configuration
     */
    public static LocalConfigurationProvider ofSecure() {
        return ofSecure(55443, "");
    }

    /**
     * Construct configuration provider to connect to Solace PS+ on specified secure port and default VPN
     *
     * @param port secure port number where Solace PS+ is listening for encrypted connections
     * @return Service properties provider containing predefined configuration
     */
    public static LocalConfigurationProvider ofSecure(int port) {
        return ofSecure(port, "");
    }

    /**
     * Construct configuration provider to connect to Solace PS+ on specified secure port and vpn name
     *
     * @param port secure port number where Solace PS+ is listening for encrypted connections
     * @param vpnName name of message VPN
     * @return Service properties provider containing predefined configuration
     */
    public static LocalConfigurationProvider ofSecure(int port, String vpnName) {
        // Mirrors of(int, String) except for the "tcps" scheme, e.g. "tcps:localhost:55443", so
        // changes to the shared settings must be made in both methods.
        Properties localProperties = new Properties();
        localProperties.setProperty("solace.messaging.service.vpn-name", vpnName);
        localProperties.setProperty("solace.messaging.transport.host", "tcps:localhost:" + port);
        localProperties.setProperty("solace.messaging.transport.connection-retries", "10");
        localProperties.setProperty("solace.messaging.transport.connection-attempts-timeout", "30000");
        localProperties.setProperty("solace.messaging.authentication.scheme", "AUTHENTICATION_SCHEME_BASIC");
        localProperties.setProperty("solace.messaging.authentication.basic.username", "admin");
        localProperties.setProperty("solace.messaging.authentication.basic.password", "admin");
        return new LocalConfigurationProvider(localProperties);
    }
}
