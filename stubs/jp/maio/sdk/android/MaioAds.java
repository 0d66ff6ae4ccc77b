package jp.maio.sdk.android;

import android.app.Activity;

/**
 * Stand-in for the maio video ad SDK, with no network and no video: init makes every zone ready
 * at once, and show reports a whole, unskipped view of a VIDEO_SECONDS long ad to the listener.
 */
public class MaioAds {
    static final int VIDEO_SECONDS = 15;
    private static MaioAdsListener listener;
    private static boolean adTestMode;

    public static void setAdTestMode(boolean testMode) {
        adTestMode = testMode;
    }

    public static boolean isAdTestMode() {
        return adTestMode;
    }

    public static void init(Activity activity, String mediaId, MaioAdsListener adsListener) {
        listener = adsListener;
        listener.onInitialized();
    }

    /**
     * Ignores zoneId; the real SDK answers per zone.
     */
    public static boolean canShow(String zoneId) {
        return listener != null;
    }

    public static void show(String zoneId) {
        if (!canShow(zoneId)) {
            return;
        }
        listener.onOpenAd(zoneId);
        listener.onStartedAd(zoneId);
        listener.onFinishedAd(VIDEO_SECONDS, false, VIDEO_SECONDS, zoneId);
        listener.onClosedAd(zoneId);
    }
}
