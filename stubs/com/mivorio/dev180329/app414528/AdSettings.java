// Stand-in for the ad service's settings under its other name: it shares AdConfig's AdPlacement.
// No ad is shown and nothing is sent anywhere.
package com.mivorio.dev180329.app414528;

public class AdSettings extends AdConfig {
}
