package by.valvirix.d1bdg.s2mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "by.valvirix.d1bdg.s2mobile";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.5.0.1200";
    public static final int VERSION_CODE = 1050001200;
}
