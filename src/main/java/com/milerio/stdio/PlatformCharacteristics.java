package com.milerio.stdio;

/**
 * Class for managing platform characteristics. It gives the shared part of the library access to platform specific services through a 
 * {@link PlatformProvider}.
 * <ul>
 * <li>
 * <code>initialize</code>: Callable only once to create the single instance.
 * </li>
 * <li> 
 * <code>getInstance</code>: returns the single instance. Throws a NullPointerException if no instance has been created yet.
 * </li>
 * </ul>
 */
public class PlatformCharacteristics {

    private static PlatformCharacteristics instance = null;

    /**
     * Not synchronized: two threads calling this at once can both pass the null check.
     */
    public static void initialize(PlatformProvider platform) {
        // A second call always throws, even with the same provider.
        if (instance != null)
            throw new IllegalStateException("Internal Error: PlatformCharacteristics instance created more than once!");
        else
            instance = new PlatformCharacteristics(platform);
    }

    /**
     * Callers must run initialize first; there is no lazy creation.
     */
    public static PlatformCharacteristics getInstance() {
        if (instance == null)
            throw new NullPointerException("Internal Error: PlatformCharacteristics instance must be created before use!");
        else
            return instance;
    }

    private PlatformProvider platform;

    /**
     * Constructs a PlatformCharacteristics object. Private on purpose to make this class a singleton.
     * @param platform An instance of a PlatformProvider
     */
    private PlatformCharacteristics(PlatformProvider platform) {
        // The provider is kept as given, including null.
        this.platform = platform;
    }

    /**
     * Get PlatformProvider.
     * @return the PlatformProvider.
     */
    public PlatformProvider getServices() {
        return platform;
    }

}
