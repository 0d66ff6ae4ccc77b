/*
 * Tests OverrideActivity as the launcher and as Unity's bridge. It becomes
 * UnityPlayer.currentActivity, holds a wake lock after resume and releases it on pause, stops a
 * running TimerAlarmService when launched, and turns permission requests and results into Unity
 * messages. unityMessages collects what reached UnitySendMessage from ShadowLog's Unity tag and is
 * shared with Maio_UtilTest.
 */
package net.quanetra.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverrideActivityTest {
    @Test
    public void launcherActivityHoldsWakeLockWhileResumedAndStopsTheAlarmService() {
        // The plain Activity is built only to reach the package manager, without being set up.
        Activity context = Robolectric.buildActivity(Activity.class).get();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(OverrideActivity.class.getName(), launch.getComponent().getClassName());

        // A timer service already going off lets the test check that launching the activity stops
        // it.
        ServiceController<TimerAlarmService> service = AlarmTest.startAlarmGoingOffNow(context);
        ActivityController<OverrideActivity> controller =
                Robolectric.buildActivity(OverrideActivity.class, launch).setup();
        // Idling runs the posted work, after which the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(controller.get(), UnityPlayer.currentActivity);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        controller.pause();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void permissionIsAskedOnlyWhenMissingAndItsResultAnswersUnity() {
        OverrideActivity activity = Robolectric.buildActivity(OverrideActivity.class).setup().get();
        // A missing permission is requested with request code 0.
        PermissionManager.requestPermission(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(PermissionManager.hasPermission(Manifest.permission.READ_CONTACTS));
        // A granted permission makes no new request, so the last recorded request is unchanged.
        PermissionManager.requestPermission(Manifest.permission.READ_CONTACTS);
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());

        String[] camera = {Manifest.permission.CAMERA};
        activity.onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_DENIED});
        // Only a grant gives OnPermit, while a denial and an empty result array both give
        // NotPermit.
        activity.onRequestPermissionsResult(0, camera, new int[0]);
        assertEquals("[UniAndroidPermission.OnPermit(), UniAndroidPermission.NotPermit(), "
                + "UniAndroidPermission.NotPermit()]", unityMessages().toString());
    }

    /** What reached UnityPlayer.UnitySendMessage, in order. */
    static List<String> unityMessages() {
        // Each log item under the tag Unity is one message, kept in the order logged.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
