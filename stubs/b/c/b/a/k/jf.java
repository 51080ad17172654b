// Stand-in for the analytics service entry point: the one per-process service that owns the
// analytics front end (b.c.b.a.c.c_2).
package b.c.b.a.k;

import b.c.b.a.c.c_2;

import android.content.Context;

public class jf {
    private static jf instance;

    private final c_2 analytics;

    private jf(Context appContext) {
        this.analytics = new c_2(this, appContext);
    }

    /** The one instance, bound to the application context. */
    public static jf b(Context context) {
        synchronized (jf.class) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                instance = new jf(app != null ? app : context);
            }
            return instance;
        }
    }

    /** The analytics front end of this service. */
    public c_2 f() {
        return analytics;
    }
}
