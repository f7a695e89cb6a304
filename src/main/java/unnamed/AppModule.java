/*
 * Holds app-wide configuration for the whole process: seven boolean flags and a package string,
 * written once by initialize on INSTANCE and read through static getters. Every getter checks the
 * initialized flag first and throws IllegalStateException until initialize has run, so initialize
 * must be called before any read. Some getters derive their answer from others: reply and video
 * checks are built on the first and third flags, and flavour checks look for a whole dot-separated
 * segment in the package string.
 */
package unnamed;

import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

/**
 * Module for maintaining app based configuration.
 */
public final class AppModule {
    /**
     * The only instance; static getters use it to reach ensureInitialized, and callers use it to
     * call initialize.
     */
    public static final AppModule INSTANCE = new AppModule();
    private static boolean featureFive;
    private static boolean featureFour;
    private static boolean featureOne;
    private static boolean featureSeven;
    private static boolean featureSix;
    private static boolean featureThree;
    private static boolean featureTwo;
    /**
     * Set to true only at the end of initialize; while false, each getter throws instead of
     * returning the default field values.
     */
    private static boolean initialized;
    private static String fileProviderPackage = "";

    public static final boolean isFeatureOne() {
        if (!initialized) {
            INSTANCE.ensureInitialized();
        }
        return featureOne;
    }

    public static final boolean isFeatureTwo() {
        if (!initialized) {
            INSTANCE.ensureInitialized();
        }
        return featureTwo;
    }

    public static final boolean isFeatureThree() {
        if (!initialized) {
            INSTANCE.ensureInitialized();
        }
        return featureThree;
    }

    public static final boolean isFeatureFour() {
        if (!initialized) {
            INSTANCE.ensureInitialized();
        }
        return featureFour;
    }

    public static final boolean isFeatureFive() {
        if (!initialized) {
            INSTANCE.ensureInitialized();
        }
        return featureFive;
    }

    public static final boolean isFeatureSix() {
        if (!initialized) {
            INSTANCE.ensureInitialized();
        }
        return featureSix;
    }

    /**
     * Block lists (calls and IM) ride on the seventh flag, the one no other getter reads.
     */
    public static final boolean isBlockingSupported() {
        if (!initialized) {
            INSTANCE.ensureInitialized();
        }
        return featureSeven;
    }

    /**
     * Replies are a messaging feature: they are off where the first flag (messaging) is off.
     */
    public static final boolean isReplyDisabled() {
        // Goes through isFeatureOne, so it also throws when the module is not initialized.
        return !isFeatureOne();
    }

    public static final String getFileProviderPackage() {
        if (!initialized) {
            INSTANCE.ensureInitialized();
        }
        return fileProviderPackage;
    }

    /** Video calls: the third flag (FrsipApplication's isVideoEnabled). */
    public static final boolean isVideoSupported() {
        return isFeatureThree();
    }

    /** The mobile flavour: the flavour's package (getFileProviderPackage) has a "mobile" segment. */
    public static final boolean isMobileFlavor() {
        return hasFlavorSegment("mobile");
    }

    /** The acute flavour: the flavour's package has an "acute" segment. */
    public static final boolean isAcuteFlavor() {
        return hasFlavorSegment("acute");
    }

    /**
     * Splits on literal dots, since the regex escapes the dot, and needs an exact segment match:
     * "com.example.mobile" gives com, example and mobile and matches "mobile", but
     * "com.examplemobile" does not. An empty package yields one empty segment and matches nothing.
     */
    private static boolean hasFlavorSegment(String flavor) {
        for (String segment : getFileProviderPackage().split("\\.")) {
            if (segment.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    private AppModule() {
    }

    /**
     * Always throws; it is only reached from getters that found initialized false, so reading a
     * value before initialize fails fast.
     */
    private final void ensureInitialized() {
        throw new IllegalStateException("AppModule is not initialized. Please call initialize first before using");
    }

    public final synchronized void initialize(Application application, boolean featureOne, boolean featureTwo, boolean featureThree, boolean featureFour, boolean featureFive, boolean featureSix, boolean featureSeven, String fileProviderPackage) {
        Intrinsics.checkParameterIsNotNull(application, "application");
        Intrinsics.checkParameterIsNotNull(fileProviderPackage, "fileProviderPackage");
        // A second call throws rather than overwriting the flags, so the configuration cannot
        // change once set.
        if (initialized) {
            throw new IllegalStateException("Cannot initialize AppModule twice");
        }
        AppModule.featureOne = featureOne;
        AppModule.featureTwo = featureTwo;
        AppModule.featureThree = featureThree;
        AppModule.featureFour = featureFour;
        AppModule.featureFive = featureFive;
        AppModule.featureSix = featureSix;
        AppModule.featureSeven = featureSeven;
        AppModule.fileProviderPackage = fileProviderPackage;
        // Flipped last, after every field has been assigned.
        initialized = true;
    }
}
