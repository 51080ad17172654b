// Stand-in for the support library's multidex application base class: a plain Application.
package androidx.multidex;

import android.app.Application;

/**
 * This adds nothing to Application, unlike the library class, which installs the secondary dex
 * files in attachBaseContext.
 */
public class MultiDexApplication extends Application {
}
