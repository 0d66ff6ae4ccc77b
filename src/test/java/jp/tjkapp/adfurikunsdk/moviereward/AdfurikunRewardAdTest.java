/*
 * Drives the reward ad screen under Robolectric. Each test builds an AdNetworkWorker_9998 over
 * files in the cache directory and lets it start the ad activity from a host OverrideActivity. The
 * test then builds that activity from the captured intent and steps the paused main looper through
 * its countdowns. The worker records each callback as a string in getEvents, so tests assert both
 * the order and the text of what the screen reported. Images are generated PNGs or a GIF, while
 * the video is a dummy file whose duration comes from ShadowMediaPlayer.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import org.robolectric.shadows.ShadowMediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.quanetra.toybox.OverrideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AdfurikunRewardAdTest {
    /**
     * Filled by the create listener in playVideo, so tests can read volumes from the shadow of the
     * ad's player at index 0.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Activity host;

    @Before
    public void startHost() {
        // The host is needed because play(worker) starts the ad from it, and shadowOf(host)
        // captures both that intent and later browser intents.
        host = Robolectric.buildActivity(OverrideActivity.class).setup().get();
    }

    @Test
    public void imagesCycleOverTheCountdownThenTheCloseButtonClosesTheAd() throws IOException {
        AdNetworkWorker_9998 worker = worker(png("first", Color.RED), png("second", Color.BLUE));
        worker.setCloseSec(4);
        ActivityController<AdfurikunRewardAd> controller = play(worker);
        AdfurikunRewardAd ad = controller.get();
        RelativeLayout main = ad.findViewById(R.id.fl_main_content);
        TextView countdown = ad.findViewById(R.id.tv_countdown);
        View first = main.getChildAt(0);
        assertNotNull(((ImageView) first).getDrawable());
        // Right after setup, startPlaying comes first and the resume's application-state event
        // second.
        assertEquals(Arrays.asList("startPlaying", "sendApplicationStateEvent true"), worker.getEvents());
        assertEquals("4", countdown.getText().toString());

        // Each second of looper time lowers the countdown by one, from 4 to 3 to 2.
        idle(1000);
        assertEquals("3", countdown.getText().toString());
        idle(1000);
        assertEquals("2", countdown.getText().toString());
        assertSame(first, main.getChildAt(0));
        idle(500);
        // The first image is still shown at 2 s and replaced by 2.5 s, with only one child kept in
        // the container.
        assertNotSame(first, main.getChildAt(0));
        assertEquals(1, main.getChildCount());
        idle(500);
        assertEquals("1", countdown.getText().toString());
        View close = ad.findViewById(R.id.fl_close_button);
        // The close button stays hidden until the countdown ends at 4 s; then the countdown frame
        // hides and the button shows with its icon.
        assertEquals(View.GONE, close.getVisibility());
        idle(1000);
        assertEquals(View.GONE, ad.findViewById(R.id.fl_countdown).getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        assertNotNull(((ImageView) ad.findViewById(R.id.iv_close_button)).getDrawable());
        assertTrue(AdfurikunSdk.INSTANCE.isAdPlaying());

        // Closing adds the close-button event, finishPlaying and adClose in that order, releases
        // isAdPlaying and finishes the activity.
        close.performClick();
        assertEquals(Arrays.asList("startPlaying", "sendApplicationStateEvent true", "sendDisplayedCloseButtonEvent",
                "finishPlaying", "adClose"), worker.getEvents());
        assertFalse(AdfurikunSdk.INSTANCE.isAdPlaying());
        assertTrue(ad.isFinishing());
    }

    @Test
    public void adTapOpensItsPageOnlyWhenClickIsValidAndPrivacyIconOpensThePolicy() throws IOException {
        AdNetworkWorker_9998 worker = worker(png("only", Color.GREEN));
        worker.setCloseSec(1);
        worker.setLpUrl("https://example.com/lp");
        // With FINISH and a one-second countdown, a tap before the countdown ends starts nothing,
        // and a tap after it opens the landing page.
        worker.setClickValidTiming(AdNetworkWorker_9998.ClickValidTiming.FINISH);
        AdfurikunRewardAd ad = play(worker).get();
        View adView = ((RelativeLayout) ad.findViewById(R.id.fl_main_content)).getChildAt(0);

        adView.performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        idle(1000);
        adView.performClick();
        // The started intent's data is the landing page address set on the worker, and the tap is
        // also recorded as onClick.
        assertEquals("https://example.com/lp", shadowOf(host).getNextStartedActivity().getDataString());
        assertTrue(worker.getEvents().contains("onClick"));

        ad.findViewById(R.id.iv_privacy_policy_icon).performClick();
        Intent policy = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(Urls.BASIC_ADFURIKUN_POLICY_URL, policy.getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the GIF for real
    public void singleFrameGifShowsAsAStillImage() throws IOException {
        File gif = new File(host.getCacheDir(), "still.gif");
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        // ImageIO.write returns false when no GIF writer is found, so this guards the 8x8
        // single-frame input.
        assertTrue(ImageIO.write(image, "gif", gif));
        AdNetworkWorker_9998 worker = worker(gif);
        AdfurikunRewardAd ad = play(worker).get();
        assertNotNull(((ImageView) ((RelativeLayout) ad.findViewById(R.id.fl_main_content)).getChildAt(0)).getDrawable());
        assertEquals("startPlaying", worker.getEvents().get(0));
    }

    @Test
    public void noPreparedFilesFailsAndCloses() {
        AdNetworkWorker_9998 worker = worker();
        // With no files, the screen reports failedPlaying then adClose first and finishes at once.
        AdfurikunRewardAd ad = play(worker).get();
        assertEquals(Arrays.asList("failedPlaying", "adClose"), worker.getEvents().subList(0, 2));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void pauseAndResumeKeepTheImageAndIntervalTimers() throws Exception {
        AdNetworkWorker_9998 worker = worker(png("first", Color.RED), png("second", Color.BLUE));
        worker.setCloseSec(4);
        // An interval of 1 gives one interval event at start, and a second one is expected after a
        // 1.1 s real sleep plus 1 s of looper time.
        worker.setPlayedEventInterval(1);
        ActivityController<AdfurikunRewardAd> controller = play(worker);
        RelativeLayout main = controller.get().findViewById(R.id.fl_main_content);
        View first = main.getChildAt(0);
        assertEquals(1, intervalEvents(worker));

        Thread.sleep(1100);
        idle(1000);
        assertEquals(2, intervalEvents(worker));
        // Pause and resume add the false and true application-state events but no interval event,
        // which comes only after a further second.
        controller.pause();
        controller.resume();
        idle(0);
        assertEquals(2, intervalEvents(worker));
        idle(1000);
        assertEquals(3, intervalEvents(worker));
        // The image schedule is unaffected by the pause: the first image still shows at 2 s of
        // looper time and has changed by 3 s.
        assertSame(first, main.getChildAt(0));
        idle(1000);
        assertNotSame(first, main.getChildAt(0));
        assertTrue(worker.getEvents().containsAll(Arrays.asList(
                "sendApplicationStateEvent false", "sendApplicationStateEvent true")));
    }

    @Test
    public void videoStartsMutedTogglesSoundAndEndsOnItsEndCard() throws IOException {
        // The option is restored right after play, yet the player stays muted below, so the
        // setting is read while the screen starts.
        AdfurikunMovieOptions.INSTANCE.setSoundStatus(AdfurikunSdk.Sound.DISABLE);
        AdNetworkWorker_9998 worker = videoWorker();
        AdfurikunRewardAd ad = playVideo(worker);
        AdfurikunMovieOptions.INSTANCE.setSoundStatus(AdfurikunSdk.Sound.ENABLE);
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(0f, player.getLeftVolume(), 0f);
        View sound = ad.findViewById(R.id.iv_sound_icon);
        assertEquals(View.VISIBLE, sound.getVisibility());
        sound.performClick();
        // The sound icon toggles the left volume between 0 and 0.5.
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        sound.performClick();
        assertEquals(0f, player.getLeftVolume(), 0f);

        idle(0);
        // Unlike images, startPlaying comes after the state event and only once the looper runs,
        // so it is posted rather than sent during setup.
        assertEquals(Arrays.asList("sendApplicationStateEvent true", "startPlaying"), worker.getEvents());
        // Passing the 3000 ms fake duration shows the second file as end card and shows close
        // before the five-second countdown would. It also hides the sound icon, without adClose,
        // since nothing was closed.
        idle(3100);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.iv_end_card).getVisibility());
        assertNotNull(((ImageView) ad.findViewById(R.id.iv_end_card)).getDrawable());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.fl_close_button).getVisibility());
        assertEquals(View.GONE, sound.getVisibility());
        assertEquals(Arrays.asList("sendApplicationStateEvent true", "startPlaying", "sendDisplayedCloseButtonEvent",
                "finishPlaying"), worker.getEvents());
    }

    @Test
    public void videoSkipIconAppearsAfterSkipSecAndFailsThePlay() throws IOException {
        AdNetworkWorker_9998 worker = videoWorker();
        AdfurikunRewardAd ad = playVideo(worker);
        // With sound left at its ENABLE default, the player starts at volume 0.5.
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        View skip = ad.findViewById(R.id.iv_skip_icon);
        // With a skip time of 2, the icon is still hidden at 1 s and shows at 2 s.
        idle(1000);
        assertEquals(View.GONE, skip.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        // Skipping reports failedPlaying and adClose right after the two start events, at
        // positions 2 and 3.
        assertEquals(Arrays.asList("failedPlaying", "adClose"), worker.getEvents().subList(2, 4));
        assertTrue(ad.isFinishing());
    }

    private AdNetworkWorker_9998 videoWorker() throws IOException {
        File video = new File(host.getCacheDir(), "movie.mp4");
        // Three zero bytes are enough because ShadowMediaPlayer supplies the media info instead of
        // parsing the file.
        Files.write(video.toPath(), new byte[]{0, 0, 0});
        AdNetworkWorker_9998 worker = worker(video, png("end", Color.YELLOW));
        // With setImageContents(0), the first file is shown in a TextureView, as playVideo's cast
        // expects, and the PNG becomes the end card.
        worker.setImageContents(0);
        worker.setCloseSec(5);
        worker.setSkipSec(2);
        return worker;
    }

    /** Plays a three second video once Robolectric's TextureView has a surface. */
    private AdfurikunRewardAd playVideo(AdNetworkWorker_9998 worker) {
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AdfurikunRewardAd ad = play(worker).get();
        TextureView texture = (TextureView) ((RelativeLayout) ad.findViewById(R.id.fl_main_content)).getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // The listener is invoked by hand with a 10x10 size, since the test itself supplies the
        // surface.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 10, 10);
        return ad;
    }

    private static long intervalEvents(AdNetworkWorker_9998 worker) {
        // Matches on the prefix, so any text after the event name is ignored.
        return worker.getEvents().stream().filter(e -> e.startsWith("sendPlayedIntervalEvent")).count();
    }

    private ActivityController<AdfurikunRewardAd> play(AdNetworkWorker_9998 worker) {
        worker.play(host);
        Intent started = shadowOf(host).getNextStartedActivity();
        // setup() brings the ad activity through resume, which is when the state event true is
        // recorded.
        return Robolectric.buildActivity(AdfurikunRewardAd.class, started).setup();
    }

    private static AdNetworkWorker_9998 worker(File... files) {
        // The files are copied into an ArrayList, the type the worker's constructor takes, because
        // Arrays.asList gives a fixed-size list.
        return new AdNetworkWorker_9998(new ArrayList<>(Arrays.asList(files)));
    }

    private File png(String name, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(host.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect, and an existing file of the
            // same name is overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void idle(long millis) {
        // idleFor advances the fake clock and runs only the tasks due within the span, so idle(0)
        // runs just what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
