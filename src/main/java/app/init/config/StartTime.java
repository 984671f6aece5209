package app.init.config;

/**
 * Copied into SdkSetup.startTime before init starts. It stays 0 until assigned.
 */
public class StartTime {
    public static long startTime = 0;
}
