// Stand-in for the analytics screen-view hit builder: builds the parameter map of one hit.
package b.c.b.a.c;

import java.util.HashMap;
import java.util.Map;

public class d_2 {
    /** A screen-view hit. */
    public Map<String, String> b() {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        return hit;
    }
}
