// Stand-in for the analytics service's logger settings: holds the log level set by the app.
package b.c.b.a.k;

public class bh {
    public static final bh a = new bh();

    private int logLevel;

    /** Stores the log level (0 = verbose). */
    public void d(int logLevel) {
        this.logLevel = logLevel;
    }
}
