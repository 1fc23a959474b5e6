package net.dalrivik.portal.model;

/**
 * Build flags and names of this (Google Play) edition.
 */
public class AppConfig {
    /** Encrypted copy of the app's index kept beside its extra data. */
    public static String META_FILE_NAME = "meta.dat";
    public static String metaFileName = META_FILE_NAME;

    public static boolean isGooglePlay = true;
    public static boolean USE_GP_INDEX = isGooglePlay;
    public static boolean gpEnabled = isGooglePlay;
    public static boolean googlePolicyEnabled = true;

    public static boolean USE_BASIC_AUTH = false;
    public static boolean basicAuthEnabled = USE_BASIC_AUTH;
    public static boolean sslIgnoreEnabled = false;
    public static boolean devMode = false;
    public static boolean isMaintenance = false;
    public static boolean menuDisabled = false;
    public static boolean SCOPED_STORAGE = false;
    public static boolean USE_APP_FILES_DIR = false;

    /** Non-zero shows debug messages on screen. */
    public static int logLevel = 0;
    /** 5 and 6 skip the per-app extra data and the figure download. */
    public static int appState = 0;
}
