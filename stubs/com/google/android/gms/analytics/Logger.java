// Stand-in for the analytics logger: holds the log level set by the app.
package com.google.android.gms.analytics;

public class Logger {
    public static class LogLevel {
        public static final int VERBOSE = 0;
    }

    private int logLevel;

    /**
     * The level is stored but changes no logging here, unlike the library's logger.
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
}
