/*
 * Calls the receiver's scheduling method directly and reads the alarm it leaves in the shadow
 * alarm manager. Turning scheduling off leaves no alarm. The weekly and monthly choices land on
 * their fixed day at 20:00, and once a run has been recorded, the monthly alarm moves to a 1st
 * that lies in the future.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.dalbefen.security.receiver.ScheduledScanAlarmReceiver;

import org.junit.Test;

import java.util.Calendar;

/** When the scheduled scan alarm is set: weekly on Saturday, monthly on the 1st, at 20:00, later after a recent run. */
public class ScheduleRulesTest extends AppHarness {
    /**
     * Schedules with the given choice and returns the trigger time of the next scheduled alarm as
     * a local calendar.
     */
    private Calendar scheduled(int days) {
        ScheduledScanAlarmReceiver.scheduleScan(app, days);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().triggerAtTime);
        return at;
    }

    @Test
    public void weeklyAndMonthlyAlarmsFallOnTheirDayAndMoveOnAfterARecentRun() {
        ScheduledScanAlarmReceiver.scheduleScan(app, ScheduledScanAlarmReceiver.SCHEDULE_NONE);
        assertEquals(0, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        Calendar weekly = scheduled(ScheduledScanAlarmReceiver.SCHEDULE_WEEKLY);
        assertEquals(Calendar.SATURDAY, weekly.get(Calendar.DAY_OF_WEEK));
        assertEquals(20, weekly.get(Calendar.HOUR_OF_DAY));

        Calendar monthly = scheduled(ScheduledScanAlarmReceiver.SCHEDULE_MONTHLY);
        assertEquals(1, monthly.get(Calendar.DAY_OF_MONTH));
        // Before any run is recorded, the monthly alarm falls on the 1st of the current month,
        // even if that day has already passed.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), monthly.get(Calendar.MONTH));

        ScheduledScanAlarmReceiver.recordLastRun(app);
        Calendar next = scheduled(ScheduledScanAlarmReceiver.SCHEDULE_MONTHLY);
        // With a run recorded just now, the alarm still falls on a 1st but lies strictly later
        // than now.
        assertEquals(1, next.get(Calendar.DAY_OF_MONTH));
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
    }
}
