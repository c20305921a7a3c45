package com.evnezo.network;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "online.mobilenode.worker";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "1.0.12";
    // The backend base URL; a run may point it elsewhere with -Dapi.base.url=...
    public static final String API_BASE_URL = System.getProperty("api.base.url", "https://compute-node.example/api/");
}
