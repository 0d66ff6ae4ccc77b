/*
 * Re-arms the alarm timers whenever this receiver gets a broadcast, boot completion or any other
 * action, by calling Assist_Alarm_Util.timer_set for each timer number.
 */
package net.quanetra.toybox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimerAlarmInitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.BOOT_COMPLETED") ) {
            Log.v("Comment", "Recieve");
            timer_set_all(context);
        }else{
            Log.v("Comment", "Recieve");
            timer_set_all(context);
        }
    }
    private void timer_set_all(Context context){
        Context app_context = context.getApplicationContext();
        // Timers are numbered 0 to 99.
        int	timer_count = 100;
        // Each of the 100 slots is passed, in use or not, together with the application context
        // rather than the receiver's context.
        for (int timer_no = 0 ; timer_no < timer_count; timer_no++ ){
            Assist_Alarm_Util.timer_set(app_context, timer_no);
        }
    }
}
