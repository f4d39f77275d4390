// Stand-in for Google Analytics' HitBuilders: the hits it builds are empty and go nowhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return new HashMap<String, String>();
        }
    }

    public static class EventBuilder extends ScreenViewBuilder {
        /**
         * Ignores category and action, which the library's built hit carries.
         */
        public EventBuilder(String category, String action) {
        }
    }
}
