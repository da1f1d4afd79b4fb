package com.lannoren.appmakerstorenative;

/**
 * What a Gradle build would generate: the application id the app is published under.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "id.instapp.apps.appKotaMasMobile";
}
