// Stand-in for the ad service: it shows no ad and sends nothing; the ad layout stays empty.
package com.mivorio.dev180329.app414528;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
    }

    public static void resume() {
    }
}
