package app.init.config;

/**
 * Copied into SdkInitializer2.startTime before init starts. It stays 0 until assigned.
 */
public class StartTime {
    public static long startTime = 0;
}
