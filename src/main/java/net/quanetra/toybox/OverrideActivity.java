/*
 * Unity activity that acts as the alarm screen: each time it resumes it shows over the lock
 * screen, wakes the display with a wake lock and broadcasts the local "timer_alarm_service" action
 * that TimerAlarmService listens for to stop itself, and each time it pauses it releases that
 * lock. It also turns the result of permission request code 0 into a Unity message for the
 * "UniAndroidPermission" object.
 */
package net.quanetra.toybox;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class OverrideActivity extends UnityPlayerNativeActivity implements Animation.AnimationListener
{
    // Unity activityにアクセスするためのstatic activity
    public static Activity activity;
    protected PowerManager.WakeLock wakelock;
    protected KeyguardManager keyguardmanager;
    protected KeyguardManager.KeyguardLock keyguardlock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unityのアクティビティを設定
        activity = this;

        Log.d("OverrideActivity", "onCreate called!");
    }

    @Override
    public void onResume() {
        super.onResume();

        set_alarm_mode();

        // アラームサービスへ停止を通知
        Intent intent = new Intent("timer_alarm_service");
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Only reaches the service while its receiver is registered, which TimerAlarmService does
        // just before launching this activity.
        manager.sendBroadcast(intent);

        // Timer number the service stored before launching; read here only for logging, with "-1"
        // when none was stored.
        String str = A_Data.loadStringData(this, "now_alarm", "-1");
        Log.d("OverrideActivity", "now_alarm" + str);
    }


    @Override
    public void onPause() {
        super.onPause();
        release_alarm_mode();
    }

    private void set_alarm_mode() {
        //ロック画面の上に表示
        Window window = getWindow();
        // Using the flag itself as the mask sets just this bit and leaves the window's other flags
        // as they were.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );
        // 電源が入り、画面が点灯する
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time; ON_AFTER_RELEASE keeps it lit
        // a little after release instead of going dark at once.
        wakelock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                "disableLock"
        );
        wakelock.acquire();
    }

    private void release_alarm_mode() {
        // WakeLockの解除と、KeyguardManagerの再設定
        if (wakelock != null && wakelock.isHeld()) {
            wakelock.release();
        }
        if (keyguardlock != null) {
            keyguardlock.reenableKeyguard();
        }
    }

    // パーミッション要求時の結果
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // リクエストコード
        switch (requestCode) {
            // Code 0 matches the request code that PermissionManager.requestPermission uses; other
            // codes are ignored.
            case 0:
            {
                // 許可
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    UnityPlayer.UnitySendMessage("UniAndroidPermission", "OnPermit", "");
                }
                // 拒否
                else
                {
                    UnityPlayer.UnitySendMessage("UniAndroidPermission", "NotPermit", "");
                }
            } break;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
    @Override
    public void onAnimationEnd(Animation animation) {

    }
    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
