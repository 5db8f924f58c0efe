/*
 * Stand-in for the host server's build information, which can't be had here. It reads system
 * properties, so that a run is a release build when none is set.
 */
package com.elverel.productversion;

public final class ProductVersion {

    private ProductVersion() {
    }

    public static boolean getIsBeta() {
        return Boolean.getBoolean("productversion.beta");
    }

    public static boolean getIsInterim() {
        return Boolean.getBoolean("productversion.interim");
    }

    public static boolean getIsEnhancedDiagnostics() {
        return Boolean.getBoolean("productversion.enhanced_diagnostics");
    }

    public static String getBuildString() {
        return System.getProperty("productversion.build");
    }
}
