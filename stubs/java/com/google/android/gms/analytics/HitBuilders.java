// Stand-in for the analytics SDK's hit builders.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds only a hitType entry, which this stub's Tracker logs, whereas the SDK's builders key the
 * hit type as &t.
 */
public class HitBuilders {

    static final String HIT_TYPE = "hitType";

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put(HIT_TYPE, "screenview");
            return hit;
        }
    }
}
