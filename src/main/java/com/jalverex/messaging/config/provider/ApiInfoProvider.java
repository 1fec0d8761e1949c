/*
 * Supplies the client's API build date, version and vendor by combining values read once from a
 * classpath manifest with the parent's software date and version. The nested reader runs at class
 * initialization. It asks the context class loader for every META-INF/MANIFEST.MF and takes the
 * first one whose com.jalverex.messaging section holds version, vendor and build time. It keeps
 * those values plus that manifest's main attributes. Each instance formats its strings from this
 * shared reader in field initializers, and the overridden software date and version getters return
 * the combined strings instead of the parent's.
 */
package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.util.Manageable;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.PrivilegedActionUtility;
import com.solacesystems.jcsmp.impl.client.ClientInfoProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.annotation.versioning.ProviderType;

/**
 * Extends {@link ClientInfoProvider} with information about version and implementation of java api
 */
@Internal
@ProviderType
public class ApiInfoProvider extends ClientInfoProvider implements Manageable.ApiInfo {

    private static final long serialVersionUID = -6999649250521972116L;

    /**
     * Calls super explicitly because the overriding getSoftwareDate returns apiDate, which is
     * still null while this initializer runs. With Build-Time X and a parent date Y, the result is
     * "JAVA API X/JCSMP Y".
     */
    private final String apiDate = String.format(dateTemplate, manifestReader.getBuildTime(), super.getSoftwareDate());
    private final String apiVersion = String.format(versionTemplate, manifestReader.getImplVersion(), super.getSoftwareVersion());
    /**
     * Null, not "--", when the reader had no class loader or getResources failed, because the "--"
     * defaults are applied only inside findApiManifest.
     */
    private final String apiImplementationVendor = manifestReader.getImplVendor();

    private static final String dateTemplate = "JAVA API %s/JCSMP %s";
    private static final String versionTemplate = "JAVA API %s/JCSMP %s";
    /**
     * Built once at class initialization, before any instance field initializer above reads it,
     * and shared by every instance.
     */
    private static final ManifestReader manifestReader = new ManifestReader();

    protected ApiInfoProvider() {}

    @Override
    public String getApiBuildDate() {
        return apiDate;
    }

    @Override
    public String getApiVersion() {
        return apiVersion;
    }
    
    @Override
    public String getApiUserId() {
        return getUserIdExtended();
    }

    @Override
    public String getApiImplementationVendor() {
        return apiImplementationVendor;
    }


    /**
     * Overrides the parent so that callers asking for the software date get the combined API/JCSMP
     * string.
     */
    @Override
    public String getSoftwareDate() {
        return apiDate;
    }

    @Override
    public String getSoftwareVersion() {
        return apiVersion;
    }
    /**
     * Created once, at class initialization. It holds the com.jalverex.messaging section values plus
     * the main attributes of the matching manifest, or nothing if the lookup could not run or
     * failed.
     */
    @Internal
    @ProviderType
    private static final class ManifestReader {
        private ManifestReader(){

            // With no context class loader the map stays empty, so the getters return null and the
            // formatted strings read "JAVA API null/JCSMP ...".
            ClassLoader cl = PrivilegedActionUtility.getContextClassLoader();
            if(cl != null) {

                try {
                    // Returns every manifest the loader can see, one per jar or directory;
                    // findApiManifest chooses among them.
                    Enumeration<URL> manifestResources = cl.getResources("META-INF/MANIFEST.MF");
                    Map<String,String> manifestInfo = findApiManifest(manifestResources);

                    manifestContent.putAll(manifestInfo);
                } catch(Exception e) {
                    // A failure here leaves the map empty, the same outcome as a missing class
                    // loader.
                    if (logger.isWarnEnabled()) {
                        logger.warn("Encountered problem by reading of META-INF/MANIFEST.MF " , e);
                    }
                }
            }




        }

        private static final String API_MANIFEST_SECTION_NAME = "com.jalverex.messaging";
        private static final Attributes.Name BUILD_TIME = new Attributes.Name("Build-Time");

        /**
         * Keys are attribute names as strings, such as "Implementation-Version", which are the
         * strings the getters look up.
         */
        private final Map<String,String> manifestContent = new HashMap<>();
        private static final Log logger = LogFactory.getLog(ManifestReader.class);

        String getImplVersion() {
            return this.manifestContent.get(Attributes.Name.IMPLEMENTATION_VERSION.toString());
        }

        String getImplVendor() {
            return this.manifestContent.get(Attributes.Name.IMPLEMENTATION_VENDOR.toString());
        }

        String getBuildTime() {
            return this.manifestContent.get(BUILD_TIME.toString());
        }

        /**
         * Raw lookup by the name as written in the manifest; besides the three section values it
         * can reach the main attributes of the chosen manifest.
         */
        String getAttributeValue(String attributeKey) {
            return this.manifestContent.get(attributeKey);
        }


        /**
         * Always returns a map holding the three section keys, filled from the first qualifying
         * manifest in enumeration order or else set to "--".
         */
        private static final Map<String,String> findApiManifest(Enumeration<URL> allManifests) {
            /** the com.jalverex.messaging section looks like this
            Name: com.jalverex.messaging
            Implementation-Version: ...
            Implementation-Vendor: ...
            Build-Time: ...
            */

            Map<String,String> output = new HashMap<>();
            while(allManifests.hasMoreElements()) {
                URL manifestUrl = allManifests.nextElement();

                try {
                    // A manifest that cannot be opened or parsed is logged by the outer catch and
                    // skipped, and the loop moves on to the next URL.
                    InputStream manifestStream = manifestUrl.openStream();
                    try {
                        Manifest manifest = new Manifest(manifestStream);


                        Map<String, Attributes> entries = manifest.getEntries();

                        Attributes attributes = entries.get(API_MANIFEST_SECTION_NAME);
                        if(attributes != null && !attributes.isEmpty()) {

                            // A section missing any of the three attributes is ignored as a whole,
                            // so the values never come from different manifests.
                            if(attributes.containsKey(Attributes.Name.IMPLEMENTATION_VERSION) &&
                                    attributes.containsKey(Attributes.Name.IMPLEMENTATION_VENDOR) &&
                                    attributes.containsKey(BUILD_TIME)) {
                                output.put(Attributes.Name.IMPLEMENTATION_VERSION.toString(), attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));
                                output.put(Attributes.Name.IMPLEMENTATION_VENDOR.toString(), attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR));
                                output.put(BUILD_TIME.toString(), attributes.getValue(BUILD_TIME));

                                // also copy the main attributes of the same manifest
                                Attributes attrs = manifest.getMainAttributes();
                                // Main attributes are added after the section values and never
                                // replace them, so the section's Implementation-Version stays.
                                for (Object k : attrs.keySet()) {
                                    // Keys of an Attributes map are Attributes.Name instances, so
                                    // this cast holds.
                                    String value = attrs.getValue((Attributes.Name) k);
                                    output.putIfAbsent(k.toString(), value);
                                }

                                // Stops at the first qualifying manifest, so later ones on the
                                // classpath are not read.
                                break;
                            }

                        }
                    } finally {
                        if (manifestStream != null) {
                            try {
                                manifestStream.close();
                            } catch (IOException e) {
                                if (logger.isWarnEnabled()) {
                                    logger.warn("Encountered problem by closing META-INF/MANIFEST.MF file stream", e);
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Encountered problem by reading META-INF/MANIFEST.MF file stream", e);
                    }
                }
            }

            // With no qualifying manifest, all three keys become "--". The date then reads "JAVA
            // API --/JCSMP ..." and the vendor is "--".
            output.computeIfAbsent(BUILD_TIME.toString(), (key) -> {return "--";});
            output.computeIfAbsent(Attributes.Name.IMPLEMENTATION_VERSION.toString(), (key) -> {return "--";});
            output.computeIfAbsent(Attributes.Name.IMPLEMENTATION_VENDOR.toString(), (key) -> {return "--";});

            return output;

        }
    }

}
