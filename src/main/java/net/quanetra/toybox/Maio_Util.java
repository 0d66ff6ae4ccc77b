/*
 * Starts the maio ad SDK and forwards each listener event to one Unity GameObject. Its
 * MaioResultCallBack method receives a tab-separated string: the event name first, then that
 * event's values. The GameObject name given to init_maio_ads is captured by the listener, so all
 * later events go there. Availability checks and showing are passed straight to the SDK by zone
 * id.
 */
package net.quanetra.toybox;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.maio.sdk.android.FailNotificationReason;
import jp.maio.sdk.android.MaioAds;
import jp.maio.sdk.android.MaioAdsListener;

public class Maio_Util {
    public void set_test_mode(boolean test_mode){
        MaioAds.setAdTestMode(test_mode);
    }

    public void init_maio_ads(final String target, String MEDIA_ID){
        Activity activity=UnityPlayer.currentActivity;
        MaioAds.init(activity, MEDIA_ID, new MaioAdsListener() {
            @Override
            public void onInitialized() {
                Log.v("App 正常 コールバック", "SDKの準備ができました");
                UnityPlayer.UnitySendMessage(target, "MaioResultCallBack", "onInitialized");
            }
            @Override
            public void onChangedCanShow(String zoneId, boolean changedCanShow) {
                Log.v("App 正常 コールバック", "zoneEidの表示可能かの通知");
                // E.g. zone "z1" becoming showable sends "onChangedCanShow\tz1\ttrue", which the
                // receiver must split on tabs.
                UnityPlayer.UnitySendMessage(target, "MaioResultCallBack", "onChangedCanShow\t"+zoneId+"\t"+changedCanShow);
            }

            @Override
            public void onOpenAd(String zoneId) {
                Log.v("App 正常 コールバック", "広告が表示されました");
                UnityPlayer.UnitySendMessage(target, "MaioResultCallBack", "onOpenAd\t"+zoneId);
            }
            @Override
            public void onStartedAd(String zoneId) {
                Log.v("App 正常 コールバック", "広告の再生が開始されました");
                UnityPlayer.UnitySendMessage(target, "MaioResultCallBack", "onStartedAd\t"+zoneId);
            }
            @Override
            public void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId) {
                Log.v("App 正常 コールバック", "広告の再生が終了しました");
                // Four values follow the name, in the order playtime, skipped, duration, zone id.
                UnityPlayer.UnitySendMessage(target, "MaioResultCallBack", "onFinishedAd\t"+playtime+"\t"+skipped+"\t"+duration+"\t"+zoneId);
            }
            @Override
            public void onClosedAd(String zoneId) {
                Log.v("App 正常 コールバック", "広告が閉じられました");
                UnityPlayer.UnitySendMessage(target, "MaioResultCallBack", "onClosedAd\t"+zoneId);
            }
            @Override
            public void onClickedAd(String zoneId) {
                Log.v("App 正常 コールバック", "広告クリックされました");
                UnityPlayer.UnitySendMessage(target, "MaioResultCallBack", "onClickedAd\t"+zoneId);
            }
            @Override
            public void onFailed(FailNotificationReason failNotificationReason, String zoneId) {
                Log.v("App エラー コールバック", ""+failNotificationReason);
                // Only the reason follows the name here; the zone id is not sent.
                UnityPlayer.UnitySendMessage(target, "MaioResultCallBack", "onFailed\t"+failNotificationReason);
            }
        });
    }

    /**
     * Reflects the SDK's current state; onChangedCanShow reports when that state changes.
     */
    public boolean can_show_maio_ads(String zone_id){
        return MaioAds.canShow(zone_id);
    }

    public void show_maio_ads(String zone_id){
        MaioAds.show(zone_id);
    }

    /**
     * Sends "true" to the named GameObject's onMediaPlayerCompletion method.
     */
    private void onCompletionListener(String gameobject_name){
        UnityPlayer.UnitySendMessage(gameobject_name, "onMediaPlayerCompletion", "true");
    }
}
