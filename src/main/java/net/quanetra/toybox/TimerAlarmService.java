/*
 * Started with a "timer_no" extra when a timer fires, it re-arms that timer and then checks that
 * the timer is enabled for today's weekday and that its stored hh:mm lies within one minute of
 * now. If both hold, it records the timer as "now_alarm", listens for the local
 * "timer_alarm_service" broadcast and launches OverrideActivity, whose resume sends that broadcast
 * so the service stops itself.
 */
package net.quanetra.toybox;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;

public class TimerAlarmService extends Service {
    final int notifi_no =  99;
    public TimerAlarmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommandRecivier);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }
    private void handleStart(Intent intent, int startId){
        //受信
        Bundle extras = intent.getExtras();
        // getInt returns 0 when the extra is missing, so such an intent is handled as timer 0.
        int timer_no = extras.getInt("timer_no");
        // Re-arming comes before the time check, so it happens even when this start does not ring.
        Assist_Alarm_Util.timer_set(getApplicationContext(), timer_no);
        if (check_past_time(timer_no, 1)) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            IntentFilter filter = new IntentFilter("timer_alarm_service");
            // Registered only on a ringing start and before the activity launch, so the activity's
            // resume broadcast finds it.
            manager.registerReceiver(mCommandRecivier, filter);

            A_Data.saveStringData(this, "now_alarm", timer_no + "");

            Intent alarm_intent = new Intent(getApplicationContext(), OverrideActivity.class);

            alarm_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarm_intent.addCategory(Intent.CATEGORY_LAUNCHER);
            alarm_intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(alarm_intent);
        }
    }


    private BroadcastReceiver mCommandRecivier = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    /**
     * Example with allow_min_area 1: stored "07:30" becomes today at 07:30:00.000; at 07:30:40 the
     * gap is 40000 ms, within 60000, so true; at 07:32 it is 120000 ms, so a toast shows and false
     * is returned.
     */
    private boolean check_past_time(int timer_no, int allow_min_area){
        if (!check_alarm_enabled(timer_no)) {return false;}

        Calendar alarm_time 		= Calendar.getInstance();
        Calendar now 			= Calendar.getInstance();
        alarm_time.setTimeInMillis(System.currentTimeMillis());
        now.setTimeInMillis(System.currentTimeMillis());

        String 	[] 	time_set_str;
        time_set_str 		= 		A_Data.loadStringData(this, 	"alarm_time_" + timer_no).split(":");
        if (time_set_str.length < 1) {return false;}
        int time_set_hh 		= Integer.parseInt(time_set_str[0]);
        int time_set_min 		= Integer.parseInt(time_set_str[1]);
        alarm_time.set(Calendar.HOUR_OF_DAY	, time_set_hh);
        alarm_time.set(Calendar.MINUTE		, time_set_min);
        alarm_time.set(Calendar.SECOND		, 0);
        alarm_time.set(Calendar.MILLISECOND	, 0);

        // The absolute gap lets a start slightly before the set minute pass as well as one
        // slightly after.
        long milliseconds = Math.abs(alarm_time.getTimeInMillis() - now.getTimeInMillis());
        if (milliseconds > allow_min_area * 60000) {
            Toast.makeText(this, "Alarm Error", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean check_alarm_enabled(int timer_no){
        // Calendar numbers Sunday as 1 through Saturday as 7, so Monday and timer 5 give the key
        // "weekday2_5"; only a stored 1 there counts as enabled.
        int week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String weekday_key;
        weekday_key = "weekday" + week + "_" + timer_no;
        if (A_Data.loadIntData(this, weekday_key) == 1) {
            return true;
        }
        return false;
    }
}
