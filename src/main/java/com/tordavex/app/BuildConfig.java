package com.tordavex.app;

/**
 * Automatic build config for com.tordavex.app
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "com.tordavex.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.0-beta.1";
    public static final int VERSION_CODE = 7;
    public static final boolean DEBUG = false;

    // Health data ingest endpoint
    public static final String INGEST_URL = "https://app.example/api/v1/health-ingest/";
}
