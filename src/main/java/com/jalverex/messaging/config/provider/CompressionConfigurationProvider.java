package com.jalverex.messaging.config.provider;

import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;
import com.jalverex.messaging.util.internal.Validation;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Enables connection compression on Service level
 */
@Internal
@ProviderType
public class CompressionConfigurationProvider implements ServiceConfigurationProvider {

    private final int compressionFactor;

    /**
     * Any int is accepted here. Only of() checks the range, so callers in this package must
     * validate the factor themselves.
     */
    CompressionConfigurationProvider(int compressionFactor) {
        this.compressionFactor = compressionFactor;
    }

    /**
     * Creates an instance of compression feature with predefined compression factor
     * @param compressionFactor from 1 to 9
     * @return instance of compression provider
     */
    public static CompressionConfigurationProvider of(int compressionFactor) {
        // The range check runs before construction, so the factor reaches the provider only after
        // passing it.
        Validation.outOfRangeIllegal(1, 9, compressionFactor, "Compression factor is out of valid range between 1 and 9");
        return new CompressionConfigurationProvider(compressionFactor);
    }

    @Override
    public TypedProperties getConfiguration() {
        final TypedProperties.TypedPropertiesImpl output = new TypedProperties.TypedPropertiesImpl();
        output.setIntegerProperty("ClientChannelProperties_CompressionLevel", compressionFactor);
        return output;
    }
}
