/*
 * Exposes device services to the Unity side, most methods reaching the system through
 * UnityPlayer.currentActivity; the static timer_set(Context, int) takes a Context instead. An
 * alarm is kept as an hour:minute string under "alarm_time_<n>" through A_Data and is scheduled
 * with AlarmManager to start TimerAlarmService. That stored string is the single source that both
 * scheduling and check_timer_status read. Other methods cover notifications, brightness,
 * vibration, volume, unzipping, sharing and one MediaPlayer held in a static field, with results
 * returned directly or sent to a named GameObject through UnityPlayer.UnitySendMessage.
 */
package net.quanetra.toybox;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class Assist_Alarm_Util {

    /**
     * time is expected as hour and minute split by a colon, e.g. "07:30". The order below matters:
     * cancel_alarm writes null to alarm_time_<n>, so it must run before time_set stores the new
     * time, and timer_set then schedules from that stored value.
     */
    public void set_alarm(String time, String timer_no_str, String weekdays) {
        int timer_no = Integer.parseInt(timer_no_str);
        Activity activity = UnityPlayer.currentActivity;

        //既存のアラーム停止
        cancel_alarm(timer_no);
        //アラーム時刻を設定
        time_set(time, timer_no);
        //アラームのセット
        timer_set(timer_no);

        //曜日の設定(n番目のアラームの1～7番目の曜日を順に設定)
        weekdays += "0000000000";//足りない桁は0で埋める
        // With weekdays "101" the padded string is "1010000000000", so days 1 and 3 save 1 while
        // days 2 and 4 to 7 save 0. The padding keeps substring(i, i+1) in range for inputs
        // shorter than seven, and each character must be a digit for parseInt.
        for (int i = 0; i < 7; i++) {
            int week = i + 1;
            String weekday_key = "weekday" + week + "_" + timer_no;
            String weekday_str = weekdays.substring(i, week);

            A_Data.saveIntData(activity, weekday_key, Integer.parseInt(weekday_str));
            Log.v("Comment", weekday_key + "  " + weekday_str);
        }
    }

    //アラーム時刻の保存処理
    private void time_set(String time, int timer_no) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        if (timer_no < 0 || timer_no > 100) return;
        A_Data.saveStringData(context, "alarm_time_" + timer_no, time);
    }

    public static void timer_set(int timer_no) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        timer_set(context, timer_no);
    }

    /**
     * Rebuilds the alarm from the stored string alone, so it can arm timer n from any Context once
     * the time has been saved.
     */
    public static void timer_set(Context context, int timer_no) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //アラーム時刻の設定
        Calendar calendar = Calendar.getInstance();
        //現在時刻のミリ秒のセット
        calendar.setTimeInMillis(System.currentTimeMillis());

        //alarm_time_nから読み取り
        String alarm_time = A_Data.loadStringData(context, "alarm_time_" + timer_no);
        String[] split_time = alarm_time.split(":");
        // A missing key loads as "", whose split yields a single empty element, so an unsaved or
        // cancelled timer returns here without scheduling anything.
        if (split_time[0].trim().length() < 1) return;
        int hour = Integer.parseInt(split_time[0]);
        int minute = Integer.parseInt(split_time[1]);
        //アラームの時・分をセット
        calendar.set(Calendar.HOUR_OF_DAY, hour);    // 時
        calendar.set(Calendar.MINUTE, minute);     // 分
        calendar.set(Calendar.SECOND, 0);      // 秒
        calendar.set(Calendar.MILLISECOND, 0); // ミリ秒

        //現在の時間が過去になっている場合は翌日設定にする
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }

        Intent intent = new Intent(context, TimerAlarmService.class);
        // timer_no as the request code keeps each timer's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT replaces the extra on an existing one. Intent matching ignores
        // extras, so cancel_alarm finds this intent with a bare one and the same request code.
        intent.putExtra("timer_no", timer_no);

        // インテント(サービス)を設定;
        PendingIntent pIntent = PendingIntent.getService(context, timer_no, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //alarm時間のセット
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), pIntent), pIntent);
    }

    /**
     * Writing null removes alarm_time_<n>, so check_timer_status then returns null.
     */
    public void cancel_alarm(int timer_no) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        //保存しているデータの削除
        A_Data.saveStringData(context, "alarm_time_" + timer_no, null);
        //登録されているアラームの削除
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimerAlarmService.class);
        // Must match the target class and request code used in timer_set, or cancel finds no
        // pending alarm.
        PendingIntent pIntent = PendingIntent.getService(context, timer_no, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pIntent);
    }

    /**
     * Uses notification id 1, the same id as send_notification, so each replaces the other's
     * notification if it is still showing.
     */
    public void set_notification(String title, String message) {
        Activity activity = UnityPlayer.currentActivity;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, OverrideActivity.class), 0);

        // getIdentifier returns 0 when no drawable named "icon" exists, and that triggers the
        // fallback lookup.
        int drawable_id = activity.getResources().getIdentifier("icon", "drawable", activity.getPackageName());
        if (drawable_id <= 0) {
            drawable_id = activity.getResources().getIdentifier("ic_launcher", "drawable", activity.getPackageName());
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity)
                .setSmallIcon(drawable_id)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(activity);

        // Issue the notification.
        notifyMgr.notify(1, notificationBuilder.build());
    }

    /**
     * Unlike set_notification, this uses request code 1 with FLAG_UPDATE_CURRENT and looks up
     * "app_icon" with no fallback. It also asks for the default sound, vibration and lights at
     * maximum priority.
     */
    public void send_notification(String ticker, String title, String contentText) {
        Activity activity = UnityPlayer.currentActivity;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 1
                , new Intent(activity, OverrideActivity.class)
                , PendingIntent.FLAG_UPDATE_CURRENT);

        //アプリアイコンの取得
        int drawable_id = 0;
        // drawable_id stays 0 if the package context cannot be created or the drawable is absent.
        try {
            Resources useRes = activity.createPackageContext(activity.getPackageName(), Context.CONTEXT_RESTRICTED).getResources();
            drawable_id = useRes.getIdentifier("app_icon", "drawable", activity.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity.getApplicationContext());
        builder.setContentIntent(pendingIntent);

        //ステータスバーに表示されるテキスト情報
        builder.setTicker(ticker);

        //アイコン設定
        builder.setSmallIcon(drawable_id);

        //Notificationのタイトル設定
        builder.setContentTitle(title);

        //Notification表示時のメイン文字
        builder.setContentText(contentText);

        //Notificationを開いた時刻の設定
        builder.setWhen(System.currentTimeMillis());

        //デフォルトスタイ（バイブレーション・LED・サウンド）使用
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        //プライオリティ最大にして、ポップアップ表示
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        //自動消去有効化
        builder.setAutoCancel(true);

        // Get an instance of the NotificationManager service
        NotificationManagerCompat notifyMgr = NotificationManagerCompat.from(activity);

        // Issue the notification.
        notifyMgr.notify(1, builder.build());
    }

    public void cancel_notification() {
        NotificationManagerCompat.from(UnityPlayer.currentActivity).cancelAll();
    }

    /**
     * Returns the stored time string, or null if none was ever saved or cancel_alarm has removed
     * it.
     */
    public String check_timer_status(int timer_no) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        //alarm_time_nのデータを読み取り
        return A_Data.loadStringData(context.getApplicationContext(), "alarm_time_" + timer_no, null);
    }

    /**
     * -1 means the window follows the system brightness; otherwise the value lies between 0 and 1.
     */
    public float get_light() {
        return UnityPlayer.currentActivity.getWindow().getAttributes().screenBrightness;
    }

    public void set_light(String value) {
        float float_value = Float.parseFloat(value);
        // -1 hands brightness back to the system and then reaches the final call as well. Other
        // negative values return with no change, and anything else, including values above 1, is
        // passed on as given.
        if (float_value == -1) {
            changeBrightness(float_value);
        } else if (float_value < 0) {
            return;
        }
        changeBrightness(float_value);
    }

    private void changeBrightness(final float value) {
        final Activity activity = UnityPlayer.currentActivity;
        // Window attributes must be changed on the UI thread, so the update is posted there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
                attributes.screenBrightness = value;
                activity.getWindow().setAttributes(attributes);
            }
        });
    }

    public void set_vibration(long[] set_millis_time) {
        if (set_millis_time.length < 1) {//空の場合は振動停止
            stop_vibration();
        } else {
            vibration(set_millis_time);
        }
    }

    /**
     * The first element is a wait before the first pulse, after which on and off durations
     * alternate. Repeat index 0 loops the whole pattern until stop_vibration cancels it, e.g. {0,
     * 500, 500} buzzes half a second on, half a second off.
     */
    private void vibration(long[] set_millis_time) {
        Activity activity = UnityPlayer.currentActivity;
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        //引数は（long[] パターン, 繰り返し再生する場合のインデックス）
        vibrator.vibrate(set_millis_time, 0);
    }

    public void stop_vibration() {
        Activity activity = UnityPlayer.currentActivity;
        Vibrator vib = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
        vib.cancel();
    }

    public void set_volume(int set_volume, int ringer_mode_value) {
        Activity activity = UnityPlayer.currentActivity;
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        // Flag 0 sets the volume without showing the volume panel.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, set_volume, 0);

        // 0, 1 and 2 select silent, vibrate and normal, the same numbers get_ringer_mode returns;
        // any other value leaves the ringer mode unchanged.
        switch (ringer_mode_value) {
            case 0:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
            case 1:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
            case 2:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
        }
    }

    public int get_volume() {
        Activity activity = UnityPlayer.currentActivity;
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int get_max_volume() {
        Activity activity = UnityPlayer.currentActivity;
        AudioManager audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int get_ringer_mode() {
        AudioManager am = (AudioManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getRingerMode();
    }

    public String check_now_alarm() {
        Activity activity = UnityPlayer.currentActivity;
        // Returns "-1" when "now_alarm" is unset or after reset_now_alarm has run.
        return A_Data.loadStringData(activity, "now_alarm", "-1");
    }

    public void reset_now_alarm() {
        Activity activity = UnityPlayer.currentActivity;
        A_Data.saveStringData(activity, "now_alarm", "-1");
    }

    public boolean check_is_television() {
        Activity activity = UnityPlayer.currentActivity;

        //タッチパネルを有する端末であるかを判定
        PackageManager pm = activity.getPackageManager();

        // Returns true on devices that report a touchscreen.
        return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public void process_kill() {
        Activity activity = UnityPlayer.currentActivity;
        // The activity is finished first, and then the whole process, including anything else
        // running in it, is killed at once.
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    public void unzip(String gameobject_name, String full_path, String extract_path) {
        // Extraction runs on the calling thread and blocks until it is done. The GameObject then
        // receives "0" on success or "-1" on a ZipException, through on_complete_unzip.
        try {
            new ZipFile(full_path).extractAll(extract_path);
            //完了報告を連絡
            send_zip_message(gameobject_name, "0");
        } catch (ZipException e) {
            //途中でファイルが読み込めなかった場合
            send_zip_message(gameobject_name, "-1");
            e.printStackTrace();
        }
    }

    public boolean canOpenUrl(String scheme) {
        Activity activity = UnityPlayer.currentActivity;

        PackageManager pm = activity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
        if (list != null) for (ResolveInfo rInfo : list) {
            ActivityInfo aInfo = rInfo.activityInfo;
            // The test is a prefix match on the package names of launchable apps, e.g. "a.b"
            // matches a launcher activity in package "a.b.c".
            if (aInfo.packageName.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    public void text_share(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");

        // Starts the send intent directly, with no chooser wrapped around it.
        UnityPlayer.currentActivity.startActivity(sendIntent);
    }

    public void send_sns(String sns_name, String text) {
        Activity activity = UnityPlayer.currentActivity;
        // Only the two names matched here post anything; any other name is ignored. The second
        // argument is always a single space.
        if (sns_name.equals("twitter")) {
            PostMessageSNS.message2Twitter(text, " ", activity);
        } else if (sns_name.equals("line")) {
            PostMessageSNS.message2LINE(text, " ", activity);
        }
    }

    public void goto_store(String market_url) {
        Activity activity = UnityPlayer.currentActivity;
        Uri uri = Uri.parse(market_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    private void send_zip_message(String gameobject_name, String message) {
        Log.v("Comment", "on_complete_unzip");
        UnityPlayer.UnitySendMessage(gameobject_name, "on_complete_unzip", message);
    }

    /**
     * Static, so every instance shares one player. It is created lazily and set back to null by
     * stop_mediaplayer, after which the next call builds a fresh player.
     */
    private static MediaPlayer mediaplayer=null;
    private MediaPlayer get_mediaplayer(){
        if(mediaplayer==null){
            mediaplayer=new MediaPlayer();
        }
        return mediaplayer;
    }

    public void pause_mediaplayer(){
        MediaPlayer player = get_mediaplayer();
        player.pause();
    }

    public void stop_mediaplayer(){
        MediaPlayer player = get_mediaplayer();
        player.stop();
        player.setOnCompletionListener(null);
        player.release();
        mediaplayer=null;
    }

    public void play_mediaplayer(){
        MediaPlayer player = get_mediaplayer();
        if (player != null) {
            player.start();
        }
    }

    public void volume_mediaplayer(float volume){
        MediaPlayer player = get_mediaplayer();
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public void set_sound(String file_path, float volume, boolean loop, final String listener_target) {
        MediaPlayer player=get_mediaplayer();

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file_path);

            // reset returns the shared player to the idle state from any state, which
            // setDataSource needs; prepare is synchronous and blocks until the file is ready.
            player.reset();
            player.setDataSource(fileInputStream.getFD());
            player.prepare();

            player.seekTo(0);
            player.setVolume(volume, volume);
            player.setLooping(loop);

            // On completion the named GameObject gets "true". With looping on, the player restarts
            // instead and the listener is not called.
            if(listener_target!=null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onCompletionListener(listener_target);
                    }
                });
            }else{
                player.setOnCompletionListener(null);
            }

            player.start();
        } catch (FileNotFoundException e) {
            // A missing file or a failed prepare only prints a trace; nothing is sent to Unity and
            // nothing plays.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The player keeps its own reference to the descriptor, so the stream can close
            // whether prepare ran or threw.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private void onCompletionListener(String gameobject_name){
        UnityPlayer.UnitySendMessage(gameobject_name, "onMediaPlayerCompletion", "true");
    }

}
