package br.com.pelnemex.trancentrar;

public final class BuildConfig {
    public static final String APPLICATION_ID = "br.com.pelnemex.trancentrar";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.2.0";
    // The JVM system property trancentrar.apiBaseUrl points the app at another server, e.g. one on this machine.
    public static final String API_BASE_URL = System.getProperty("trancentrar.apiBaseUrl", "https://api.example");
    public static final boolean DEBUG = false;
}
