// Stand-in for the analytics service: it records and sends nothing.
package com.mivorio.dev180329.app414528;

public class Analytics {

    public static void trackEvent(String category, String action, String label) {
    }
}
