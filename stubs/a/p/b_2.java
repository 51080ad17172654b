// Stand-in for the support library's application base class: a plain Application.
package a.p;

import android.app.Application;

public class b_2 extends Application {
}
