package com.jalverex.messaging;

import com.jalverex.messaging.config.TypedConfiguration;
import com.jalverex.messaging.config.profile.ConfigurationProfile;
import com.jalverex.messaging.util.TypedProperties;
import com.jalverex.messaging.util.internal.Internal;

import java.util.ArrayList;
import java.util.List;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Base of the builders that collect configuration providers and combine them at build time.
 */
@Internal
@ProviderType
abstract class AbstractConfigurableBuilder
{
	/**
	 * Profile whose defaults the configuration starts from.
	 */
	protected final ConfigurationProfile activeProfile;

	/**
	 * Providers in the order they were added; a later provider wins over an earlier one.
	 */
	protected final List<TypedConfiguration> configProviders = new ArrayList<>();

	AbstractConfigurableBuilder(final ConfigurationProfile activeProfile)
	{
		this.activeProfile = activeProfile;
	}

	/**
	 * Starts from {@link #createDefaultConfiguration()}, overlays each provider's configuration in
	 * the order added, then validates the result.
	 *
	 * @return the combined configuration
	 * @throws IllegalArgumentException if the result is not valid
	 */
	TypedProperties composeConfiguration() throws IllegalArgumentException
	{
		final TypedProperties result = createDefaultConfiguration();
		for (final TypedConfiguration provider : configProviders)
		{
			final TypedProperties overlay = provider.getConfiguration();
			for (final String key : overlay.propertyNames())
			{
				result.setObjectProperty(key, overlay.getObjectProperty(key));
			}
		}
		validate(result);
		return result;
	}

	/**
	 * Checks the combined configuration.
	 *
	 * @param properties the combined configuration
	 * @throws IllegalArgumentException if it is not valid
	 */
	abstract void validate(TypedProperties properties) throws IllegalArgumentException;

	/**
	 * @return a fresh copy of the profile defaults for the built object
	 */
	abstract TypedProperties createDefaultConfiguration();
}
