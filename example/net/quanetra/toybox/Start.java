/*
 * Runs as a single Robolectric test, so the app can be driven without a device. The package
 * manager's launch intent picks the activity, and that activity then hosts the alarm and ad
 * plug-in calls and the ad screen. Results go to standard output rather than assertions, so a run
 * passes unless a call throws. Messages meant for Unity are read back from the log under the tag
 * Unity, as the tests in this project also do.
 */
package net.quanetra.toybox;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_9998;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRewardAd;
import jp.tjkapp.adfurikunsdk.moviereward.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Starts the app: Robolectric, the Android host, launches the manifest's launcher activity; then
 * this plays Unity's part, calling a few plug-in methods as the game's scripts do and printing what
 * they return and what reaches UnitySendMessage, and shows the in-house ad screen with two images.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() carries the activity through create, start and resume, and the printed flag is
        // true when that same instance is UnityPlayer.currentActivity.
        OverrideActivity activity = Robolectric.buildActivity(OverrideActivity.class, launch).setup().get();
        System.out.println("Launched " + launch.getComponent().getClassName()
                + ", Unity's current activity: " + (UnityPlayer.currentActivity == activity));

        Assist_Alarm_Util util = new Assist_Alarm_Util();
        // The seven-character mask maps index i to Calendar weekday i+1, so "0111110" enables days
        // 2 to 6 and leaves days 1 and 7 off, as AlarmTest checks.
        util.set_alarm("07:05", "3", "0111110");
        // The timer number goes in as a string but is checked as an int, and the saved "HH:MM"
        // comes back.
        System.out.println("set_alarm(07:05, 3, 0111110); check_timer_status(3) = " + util.check_timer_status(3));
        util.send_notification("Alarm", "Wake up", "07:05");
        // The shadow counts the notifications posted so far, so this shows whether
        // send_notification posted one.
        System.out.println("send_notification: notifications shown = "
                + shadowOf(app.getSystemService(NotificationManager.class)).size());
        Maio_Util maio = new Maio_Util();
        // The first argument names the Unity object that every callback is addressed to, as in
        // "Ads.MaioResultCallBack(...)" in Maio_UtilTest.
        maio.init_maio_ads("AdsManager", "media-id");
        System.out.println("init_maio_ads; can_show_maio_ads(zone) = " + maio.can_show_maio_ads("zone"));
        maio.show_maio_ads("zone");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Fields are tab-separated, so tabs are shown escaped to keep each message readable on
            // one line.
            System.out.println("UnitySendMessage: " + item.msg.replace("\t", "\\t"));
        }

        ArrayList<File> images = new ArrayList<>();
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            // The name is taken from images.size() before the add, giving ad0.png for red and
            // ad1.png for blue.
            File file = new File(app.getCacheDir(), "ad" + images.size() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            images.add(file);
        }
        AdNetworkWorker_9998 worker = new AdNetworkWorker_9998(images);
        worker.setCloseSec(4);
        worker.play(activity);
        // play only records the start of the ad activity on the host, so the recorded intent is
        // built into a running activity here.
        AdfurikunRewardAd ad = Robolectric.buildActivity(AdfurikunRewardAd.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Five seconds of looper time passes the four-second countdown, so the close button is
        // visible before it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ad.findViewById(R.id.fl_close_button).performClick();
        System.out.println("Ad screen events: " + worker.getEvents());
    }
}
