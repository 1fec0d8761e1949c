package com.jalverex.messaging.config;

import com.jalverex.messaging.util.SecureStoreFormat;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The <code>TransportSecurityStrategy</code> interface configures transport security for connections between clients
 * and messaging services.
 *
 * <p>Use the static builders within this class to configure and set transport security
 * strategies.</p>
 *
 * <p> Transport security strategies consist of enabling or disabling the use of client certificate authentication when
 * clients connect to the Solace messaging broker over a secure protocol.</p>
 *
 *  <p>Note:  Not all settings apply in any configuration.
 *    Consult the specific messaging service provider documentation for any specific functional differences.</p>
 *
 * @see com.jalverex.messaging.config.SolaceProperties
 */
@ProviderType
public interface TransportSecurityStrategy extends TypedConfiguration {


    /**
     * The single configuration view of this strategy is the security property set, so both getters
     * return the same object.
     */
    @Override
    @Internal
    default TypedProperties getConfiguration() {
        return getSecurityConfiguration();
    }

    /**
     * Get transport security configuration properties.
     * @return TypedProperties - messaging security properties
     * @see TypedProperties
     */
    @Internal
    TypedProperties getSecurityConfiguration();

    /**
     * The <code>TLS</code> class configures transport security for connections between clients and messaging services
     * that use TLS as the transport protocol.
     *
     * <p>Use the static builders within this class to configure and set transport security
     * strategies.</p>
     *
     * <p> Transport security strategies consist of enabling or disabling the use of client certificate authentication
     * when clients connect to the messaging service over a TLS-enabled (secure) protocol.</p>
     *
     *  <p>Note:  Not all settings apply in any configuration.
     *    Consult the specific messaging service provider documentation for any specific functional differences.</p>
     *
     * @see SolaceProperties
     */
    @ProviderType
    static final class TLS implements TransportSecurityStrategy {

        /**
         * <code>SecureProtocols</code> contains the settings that use to exclude TLS protocol versions
         * during authentication with the messaging broker.
         */
        @SuppressWarnings("WeakerAccess")
        public enum SecureProtocols {
            @java.lang.Deprecated()
            SSLv3 {
                @Override
                public String toString() {
                    return "SSLv3";
                }
            },
            /**
             * Version 1 of the Transport Layer Security protocol (TLS)
             */
            @Deprecated()
            TLSv1 {
                @Override
                public String toString() {
                    return "TLSv1";
                }
            },
            /**
             * Version 1.1 of the Transport Layer Security protocol (TLS)
             */
            TLSv1_1 {
                // A Java name cannot contain a dot, so toString gives the protocol spelling that
                // withExcludedProtocols writes out, e.g. TLSv1_1 becomes "TLSv1.1". Keep these
                // strings in step when adding a constant.
                @Override
                public String toString() {
                    return "TLSv1.1";
                }
            },
            /**
             * Version 1.2 of the Transport Layer Security protocol (TLS)
             */
            TLSv1_2 {
                @Override
                public String toString() {
                    return "TLSv1.2";
                }
            },
            /**
             * Version 1.3 of the Transport Layer Security protocol (TLS)
             */
            TLSv1_3 {
                @Override
                public String toString() {
                    return "TLSv1.3";
                }
            }
        }

        /**
         * Every builder method mutates this one object and returns this. getSecurityConfiguration
         * hands out this same instance, so later builder calls change what an earlier caller
         * received.
         */
        private final TypedProperties securityConfiguration;

        private TLS() {
            securityConfiguration = new TypedProperties.TypedPropertiesImpl();
            // Certificate validation starts enabled and is turned off only by
            // withoutCertificateValidation.
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE", true);
        }

        /**
         * Creates a new TLS archetype for configuring TLS transport security.
         *
         * @return The new TLS transport security strategy.
         */
        public static TLS create() {
            return new TLS();
        }

        @Override
        public TypedProperties getSecurityConfiguration() {
            return securityConfiguration;
        }

        /**
         * Disables TLS protocol version advertisement during boundary negotiation
         * with the messaging broker during authentication.
         *
         * @param excludedProtocols The protocols to exclude from boundary negotiation.
         */
        public TLS withExcludedProtocols(SecureProtocols... excludedProtocols) {
            // A null or empty argument leaves any earlier exclusion list in place; it does not
            // clear it.
            if (null != excludedProtocols && 0 < excludedProtocols.length) {
                final int excludedProtocolsLength = excludedProtocols.length;
                // The capacity is only an initial size hint; the builder grows as names are
                // appended.
                final StringBuilder collector = new StringBuilder(excludedProtocolsLength);
                for (int i = 0; i < excludedProtocolsLength; i++) {
                    // Appending uses toString, so (TLSv1, TLSv1_1) yields "TLSv1,TLSv1.1".
                    // Duplicates are kept as given.
                    collector.append(excludedProtocols[i]);
                    // The comma goes only between entries, so there is no trailing separator.
                    if (i < excludedProtocolsLength - 1) {
                        collector.append(",");
                    }
                }
                // This replaces any list set by an earlier call rather than merging with it.
                securityConfiguration.setProperty("SSL_EXCLUDED_PROTOCOLS", collector.toString());
            }
            return this;
        }

        /**
         * Allows communication to broker end point to be lowered from TLS to text format.
         * Allows connections through Load Balancers that only support one way TLS traffic.
         * <p>
         *    Note: Downgrading is not evaluated for end to end secure communications with the broker.
         * </p>
         */
        public TLS downgradable() {
            securityConfiguration.setProperty("SSL_CONNECTION_DOWNGRADE_TO", "PLAIN_TEXT");
            return this;
        }

        /**
         * Disables TLS certificate validation.
         */
        public TLS withoutCertificateValidation() {
            // The last call wins; a later withCertificateValidation turns validation back on.
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE", false);
            return this;
        }

        /**
         * Enables and configures TLS certificate validation with a fully-qualified FileBased trust store.
         *
         * @param trustStorePassword The trust store password to set for the trust store.
         * @param ignoreExpiration If set to true, the certificate expiration date is not validated.
         * @param format The trust store file format.
         * @param trustStoreFilePath The path to the trust store, including the file name of the trust store.
         * @param trustedCommonNameList The trusted common name list used for certificate validation.  Each trusted common name is delimited by a semicolon (;).
         */
        public TLS withCertificateValidation(String trustStorePassword, boolean ignoreExpiration, SecureStoreFormat format, String trustStoreFilePath, String trustedCommonNameList) {
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE", true);
            // format must not be null, since toString is called on it.
            securityConfiguration.setProperty("SSL_TRUST_STORE_FORMAT", format.toString());
            securityConfiguration.setProperty("SSL_TRUST_STORE", trustStoreFilePath);
            securityConfiguration.setProperty("SSL_TRUST_STORE_PASSWORD", trustStorePassword);
            // The flag is inverted: ignoreExpiration true stores false for date validation.
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE_DATE", !ignoreExpiration);
            // A null or empty list leaves a trusted common name list from an earlier call in
            // place.
            if (trustedCommonNameList != null && !trustedCommonNameList.isEmpty()) {
                securityConfiguration.setProperty("SSL_TRUSTED_COMMON_NAME_LIST", trustedCommonNameList);
            }
            return this;

        }

        /**
         * Enables and configures TLS certificate validation with a fully-qualified FileBased trust store.
         *
         * @param trustStorePassword The trust store password to set for the trust store.
         * @param ignoreExpiration If set to true, the certificate expiration date is not validated.
         * @param format The trust store file format.
         * @param trustStoreFilePath The path to the trust store, including the file name of the trust store.
         */
        public TLS withCertificateValidation(String trustStorePassword, boolean ignoreExpiration, SecureStoreFormat format, String trustStoreFilePath) {
            // Unlike the five-argument overload, this never touches the trusted common name list,
            // so an earlier one is kept.
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE", true);
            securityConfiguration.setProperty("SSL_TRUST_STORE_FORMAT", format.toString());
            securityConfiguration.setProperty("SSL_TRUST_STORE", trustStoreFilePath);
            securityConfiguration.setProperty("SSL_TRUST_STORE_PASSWORD", trustStorePassword);
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE_DATE", !ignoreExpiration);
            return this;
        }

        /**
         * Enables TLS certificate validation with a common Java trust store and it's common password.
         *
         * @param trustStorePassword The trust store password to set for the trust store.
         * @param ignoreExpiration If set to true, the certificate expiration date is not validated.
         */
        public TLS withCertificateValidation(String trustStorePassword, boolean ignoreExpiration) {
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE", true);
            securityConfiguration.setProperty("SSL_TRUST_STORE_PASSWORD", trustStorePassword);
            // Dropping the file path and format stops settings from an earlier file-based call
            // from lingering. Only the password and the date flag remain from this call.
            securityConfiguration.remove("SSL_TRUST_STORE_FORMAT");
            securityConfiguration.remove("SSL_TRUST_STORE");
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE_DATE", !ignoreExpiration);
            return this;
        }

        @Deprecated
        public TLS withCipherSuites(String cipherSuitesList) {
            securityConfiguration.setProperty("SSL_CIPHER_SUITES", cipherSuitesList);
            return this;
        }

        /**
         * Disables the server certificate's Common Name (CN) validation.
         */
        public TLS withoutCertificateHostValidation() {
            // Host validation keeps whichever of this or withCertificateHostValidation was called
            // last.
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE_HOST", false);
            return this;
        }

        /**
         * Enables the server certificate's Common Name (CN) validation.
         */
        public TLS withCertificateHostValidation() {
            securityConfiguration.setBooleanProperty("SSL_VALIDATE_CERTIFICATE_HOST", true);
            return this;
        }
    }
}
