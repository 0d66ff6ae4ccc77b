/*
 * Tests the alarm plug-in against Robolectric's shadow AlarmManager. set_alarm stores the time and
 * weekday flags in A_Data and schedules an alarm whose PendingIntent starts TimerAlarmService with
 * a timer_no extra. The service then decides whether to bring up OverrideActivity. scheduled()
 * reads that extra back from each pending alarm, so assertions are keyed by timer number. Times
 * come from the real clock, so the tests build their "HH:MM" values from the current time.
 */
package net.quanetra.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final Assist_Alarm_Util util = new Assist_Alarm_Util();
    private Context app;
    private AlarmManager alarmManager;

    @Before
    public void startUnityActivity() {
        // The util calls take no Context, so an OverrideActivity is set up before each test.
        Robolectric.buildActivity(OverrideActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void setAlarmSavesAndSchedulesTheNextTimeAndCancelClearsIt() {
        util.set_alarm("07:05", "3", "0111110");
        assertEquals("07:05", util.check_timer_status(3));
        for (int day = 1; day <= 7; day++) {
            // Day flags are saved as ints under "weekday<day>_<timer>", so for "0111110" days 2 to
            // 6 hold 1 and days 1 and 7 hold 0.
            assertEquals(day >= 2 && day <= 6 ? 1 : 0, A_Data.loadIntData(app, "weekday" + day + "_3"));
        }
        // getNextAlarmClock reports an alarm set through setAlarmClock, here the next 07:05 within
        // a day.
        assertNextAt(alarmManager.getNextAlarmClock().getTriggerTime(), "07:05");
        assertEquals("[3]", scheduled().keySet().toString());

        // An hour ago and an hour ahead: whichever has passed today goes to tomorrow.
        Calendar now = Calendar.getInstance();
        // An hour ago has passed today and must fall tomorrow, while an hour ahead stays within
        // the next day; assertNextAt checks both.
        for (int hours : new int[]{-1, 1}) {
            Calendar at = (Calendar) now.clone();
            at.add(Calendar.HOUR_OF_DAY, hours);
            String time = hhmm(at);
            util.set_alarm(time, "4", "1111111");
            assertNextAt(scheduled().get(4), time);
        }

        util.cancel_alarm(3);
        util.cancel_alarm(4);
        assertNull(util.check_timer_status(3));
        // Cancelling both timers clears the saved time and leaves no scheduled alarm.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmWithinAMinuteOnAnEnabledDaySavesItAndBringsUpTheActivity() {
        // Firing on time saves "3" as the current alarm, starts OverrideActivity and schedules
        // timer 3 again; reset_now_alarm sets it back to "-1".
        ServiceController<TimerAlarmService> service = startAlarmGoingOffNow(app);

        assertEquals("3", util.check_now_alarm());
        assertEquals(OverrideActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[3]", scheduled().keySet().toString());
        util.reset_now_alarm();
        assertEquals("-1", util.check_now_alarm());
        service.destroy();
    }

    @Test
    public void alarmFarFromItsTimeOrOnADisabledDayStartsNothing() {
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 12);
        util.set_alarm(hhmm(later), "3", "1111111");
        startService(3);
        // An enabled day twelve hours away shows the error toast instead of starting anything.
        assertEquals("Alarm Error", ShadowToast.getTextOfLatestToast());

        util.set_alarm(hhmm(Calendar.getInstance()), "5", "0000000");
        // On an all-off day at the current minute, nothing starts and no second toast appears, so
        // the count stays 1.
        startService(5);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("-1", util.check_now_alarm());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void bootRearmsEverySavedTimerAndOnlyThose() {
        A_Data.saveStringData(app, "alarm_time_2", "06:30");
        A_Data.saveStringData(app, "alarm_time_99", "22:00");
        // A key saved as null counts as no timer. The number after the prefix becomes timer_no, so
        // 99 is rescheduled as well.
        A_Data.saveStringData(app, "alarm_time_5", null);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so it must be idled before alarms
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[2, 99]", scheduled().keySet().toString());
    }

    /** Starts TimerAlarmService for timer 3, set to now on today's weekday only. */
    static ServiceController<TimerAlarmService> startAlarmGoingOffNow(Context context) {
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.SECOND) >= 50) {
            // Keeps the saved minute within a minute of the check, and on the same day.
            try {
                // For example, at second 55 this sleeps 6 s and resumes at second 1 of the next
                // minute.
                Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            now = Calendar.getInstance();
        }
        A_Data.saveStringData(context, "alarm_time_3", hhmm(now));
        // Calendar.DAY_OF_WEEK runs 1 to 7, the same numbering as the weekday keys.
        A_Data.saveIntData(context, "weekday" + now.get(Calendar.DAY_OF_WEEK) + "_3", 1);
        return startService(3);
    }

    private static ServiceController<TimerAlarmService> startService(int timerNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimerAlarmService.class);
        intent.putExtra("timer_no", timerNo);
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(TimerAlarmService.class, intent).create().startCommand(0, 1);
    }

    private static String hhmm(Calendar time) {
        return String.format(Locale.US, "%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    /** Asserts that the trigger time is the next given "HH:MM", within a day from now. */
    private static void assertNextAt(long triggerAt, String time) {
        long now = System.currentTimeMillis();
        // The trigger must lie strictly after now and at most one day ahead.
        assertTrue(triggerAt > now && triggerAt <= now + AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(triggerAt);
        assertEquals(time, hhmm(at));
        // Seconds must be zero, so the trigger falls on the minute boundary.
        assertEquals(0, at.get(Calendar.SECOND));
    }

    /** The trigger time of each scheduled alarm, by the timer_no that it starts TimerAlarmService with. */
    private Map<Integer, Long> scheduled() {
        Map<Integer, Long> timers = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(TimerAlarmService.class.getName(), intent.getComponent().getClassName());
            // Timers without the extra land under -1, and the TreeMap orders keys so that keySet
            // prints as "[2, 99]".
            timers.put(intent.getIntExtra("timer_no", -1), alarm.getTriggerAtMs());
        }
        return timers;
    }
}
