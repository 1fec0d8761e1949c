package com.jalverex.messaging.util.internal;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Reads values that may need privileges under a security manager.
 */
@Internal
@ProviderType
public final class PrivilegedActionUtility {

    private PrivilegedActionUtility() {
    }

    /**
     * @return the current thread's context class loader, or null if it has none
     */
    @SuppressWarnings("removal")
    public static ClassLoader getContextClassLoader() {
        return AccessController.doPrivileged((PrivilegedAction<ClassLoader>) () -> Thread.currentThread().getContextClassLoader());
    }
}
