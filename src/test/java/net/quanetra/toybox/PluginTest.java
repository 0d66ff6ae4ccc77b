/*
 * Drives Assist_Alarm_Util under Robolectric and checks its effects through the framework shadows
 * of the activity built before each test: posted notifications, brightness, vibrator and audio
 * settings, package queries, started intents, unzipped files, MediaPlayer state and the messages
 * reported back to Unity. The helper is made with no arguments, so each assertion reads the result
 * from that activity's services or from the recorded Unity messages rather than from a return
 * value.
 */
package net.quanetra.toybox;

import static net.quanetra.toybox.OverrideActivityTest.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * JUnit makes a new test object for every test method, so each test gets its own helper.
     */
    private final Assist_Alarm_Util util = new Assist_Alarm_Util();
    private OverrideActivity activity;

    @Before
    public void startUnityActivity() {
        // setup() runs create, start and resume, so the activity is fully up before the first
        // helper call.
        activity = Robolectric.buildActivity(OverrideActivity.class).setup().get();
    }

    @Test
    public void notificationsShowTheirIconAndOpenTheActivityUntilCancelled() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        util.set_notification("Title", "Message");
        // Both notifications are read back from id 1, so the second post is expected to replace
        // the first rather than add a second one.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(drawable("icon"), notification.getSmallIcon().getResId());
        assertEquals("Message", shadowOf(notification).getContentText());
        assertOpensOverrideActivity(notification);

        util.send_notification("Ticker", "Title", "Text");
        notification = shadowOf(manager).getNotification(1);
        assertEquals(drawable("app_icon"), notification.getSmallIcon().getResId());
        assertEquals("Ticker", notification.tickerText);
        assertEquals("Text", shadowOf(notification).getContentText());
        assertOpensOverrideActivity(notification);

        // A size of 0 means cancelling is expected to remove every notification of the app, not
        // just leave an empty slot.
        util.cancel_notification();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void brightnessVibrationAndVolumeAreSetAndReadBack() {
        util.set_light("0.5");
        assertEquals(0.5f, util.get_light(), 0f);
        // A negative value other than -1, such as -0.3, is expected to leave the last brightness
        // of 0.5, while -1 is taken as given.
        util.set_light("-0.3");
        assertEquals(0.5f, util.get_light(), 0f);
        util.set_light("-1");
        assertEquals(-1f, util.get_light(), 0f);

        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // The pattern means no delay, 300 ms on, 200 ms off; repeat index 0 loops it from the
        // start, and an empty pattern is expected to cancel the vibration.
        util.set_vibration(new long[]{0, 300, 200});
        assertArrayEquals(new long[]{0, 300, 200}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
        util.set_vibration(new long[0]);
        assertTrue(shadowOf(vibrator).isCancelled());

        // The second argument 1 equals AudioManager.RINGER_MODE_VIBRATE, and the maximum volume is
        // compared on STREAM_MUSIC.
        util.set_volume(5, 1);
        assertEquals(5, util.get_volume());
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, util.get_ringer_mode());
        assertEquals(activity.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                util.get_max_volume());
    }

    @Test
    public void deviceChecksSharingStoreAndKill() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        assertTrue(util.check_is_television());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertFalse(util.check_is_television());

        ResolveInfo line = new ResolveInfo();
        line.activityInfo = new ActivityInfo();
        line.activityInfo.packageName = "jp.naver.line.android";
        line.activityInfo.name = "Launcher";
        // Only the launcher query is answered, so canOpenUrl is expected to match an installed
        // package by part of its name: "jp.naver" finds jp.naver.line.android and "com.example"
        // finds nothing.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), line);
        assertTrue(util.canOpenUrl("jp.naver"));
        assertFalse(util.canOpenUrl("com.example"));

        util.text_share("hello");
        // getNextStartedActivity pops started intents in order, so each check consumes exactly one
        // of them.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("hello", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());

        util.send_sns("twitter", "good morning");
        assertEquals("https://twitter.com/intent/tweet?text=good%20morning%20", nextView());
        util.send_sns("line", "good morning");
        assertEquals("https://line.me/R/msg/text/?good%20morning%20", nextView());
        // No intent is read after "mail", yet the next popped one must be the store page, so
        // "mail" is expected to start no activity.
        util.send_sns("mail", "good morning");
        util.goto_store("market://details?id=net.telmero.lovetyping");
        assertEquals("market://details?id=net.telmero.lovetyping", nextView());

        util.process_kill();
        assertTrue(activity.isFinishing());
        // ShadowProcess records the killed pid instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unzipExtractsAndAnswersZeroOrMinusOneForNoZip() throws IOException {
        File zip = new File(activity.getCacheDir(), "data.zip");
        // Closing the stream writes the zip's central directory, which must exist before unzip
        // reads the archive.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("songs/a.txt"));
            out.write("la".getBytes(StandardCharsets.UTF_8));
        }
        File folder = new File(activity.getFilesDir(), "unzipped");
        util.unzip("Loader", zip.getPath(), folder.getPath());
        assertEquals("la", new String(Files.readAllBytes(new File(folder, "songs/a.txt").toPath()), StandardCharsets.UTF_8));

        File notZip = new File(activity.getCacheDir(), "text.zip");
        Files.write(notZip.toPath(), "no zip".getBytes(StandardCharsets.UTF_8));
        // The same target folder is reused; the plain text file must make unzip report -1 instead
        // of throwing.
        util.unzip("Loader", notZip.getPath(), folder.getPath());
        // Both results go to the object named by the first argument, 0 for the good archive and -1
        // for the text file, in call order.
        assertEquals("[Loader.on_complete_unzip(0), Loader.on_complete_unzip(-1)]", unityMessages().toString());
    }

    @Test
    public void soundPlaysToItsEndAndIsPausedRestartedAndStopped() throws IOException {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // playback starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File sound = new File(activity.getCacheDir(), "bell.ogg");
        Files.write(sound.toPath(), new byte[]{1, 2, 3});

        util.set_sound(sound.getPath(), 0.8f, false, "Sound");
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0f);
        // Advancing 1100 ms passes the 1000 ms end, which fires the completion listener and its
        // message to "Sound".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Arrays.asList("Sound.onMediaPlayerCompletion(true)"), unityMessages());

        util.play_mediaplayer();
        assertTrue(player.isPlaying());
        util.pause_mediaplayer();
        assertFalse(player.isPlaying());
        util.volume_mediaplayer(0.3f);
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0f);
        util.stop_mediaplayer();
        // stop is expected to release the player, which puts its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        util.pause_mediaplayer();
        // players records every MediaPlayer created through the listener; two are expected by the
        // end.
        assertEquals(2, players.size());
    }

    private int drawable(String name) {
        // getIdentifier returns 0 for a missing resource, which the assertion turns into a failure
        // instead of a wrong id.
        int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
        assertTrue(id != 0);
        return id;
    }

    private static void assertOpensOverrideActivity(Notification notification) {
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent, whose
        // component must name OverrideActivity.
        assertEquals(OverrideActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The page that the next started ACTION_VIEW opens. */
    private String nextView() {
        // The intent must be an ACTION_VIEW; its data string is the page URL compared by the
        // callers.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
