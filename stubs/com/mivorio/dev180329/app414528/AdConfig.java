// Stand-in for the ad service's settings: it holds only the placement the screens name. No ad is
// shown and nothing is sent anywhere.
package com.mivorio.dev180329.app414528;

public class AdConfig {

    public enum AdPlacement {
        CONTENT
    }
}
