/*
 * Covers the schedule feature end to end under Robolectric: AddScheduleActivity collects a time,
 * weekdays and an action through its dialogs, saves a row in tb_my_scheduled_item and returns the
 * ids, and MainActivity then starts AutoScheduleServiceStarter, after which one daily alarm is
 * registered. The alarm targets AutoScheduleAlarmReceiver, which starts BrightnessService only
 * when the row lists today and has IS_RUN set to Y. The application shadow queues every started
 * service and activity, so helpers drain those queues to find the latest. The boot path leaves a
 * job whose work schedules the alarms again.
 */
package com.tordaro.SmartQuickSettingsxiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.tordaro.SmartQuickSettingsxiaomi.activity.AddScheduleActivity;
import com.tordaro.SmartQuickSettingsxiaomi.activity.DummyBrightnessActivity;
import com.tordaro.SmartQuickSettingsxiaomi.db.DbManager;
import com.tordaro.SmartQuickSettingsxiaomi.service.AutoScheduleAlarmReceiver;
import com.tordaro.SmartQuickSettingsxiaomi.service.AutoScheduleServiceStarter;
import com.tordaro.SmartQuickSettingsxiaomi.service.BrightnessService;
import com.tordaro.SmartQuickSettingsxiaomi.service.DeviceBootReceiverJobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private Application app;
    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the tests use today - 1 as today's
     * 0-based day index and today % 7 as tomorrow's, adding 1 for the stored form.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new DbManager(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a time, days (indexes into day_of_week_value) and an action, then presses OK. */
    private static AddScheduleActivity addItem(Intent intent, int hour, int minute, Integer[] days, int action) {
        // The caller's intent is passed in, so a launch captured from MainActivity is replayed as
        // is.
        AddScheduleActivity activity = Robolectric.buildActivity(AddScheduleActivity.class, intent).setup().get();
        activity.findViewById(R.id.runTime).performClick();
        // Idled so the time dialog is showing before the latest dialog is fetched, and again after
        // OK so the chosen time reaches the activity.
        idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hour, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        activity.findViewById(R.id.runDayOfWeek).performClick();
        // The day and action dialogs are read back with no idle in between, so they are already
        // showing right after the click.
        MaterialDialog dayDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Indexes are 0-based here and stored as 1-based numbers in RUN_WEEKDAY, as the check in
        // okSavesTheChoiceAndReturnsIt shows.
        dayDialog.setSelectedIndices(days);
        dayDialog.getActionButton(DialogAction.POSITIVE).performClick();

        activity.findViewById(R.id.action).performClick();
        MaterialDialog actionDialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        actionDialog.setSelectedIndex(action);
        actionDialog.getActionButton(DialogAction.POSITIVE).performClick();

        activity.findViewById(R.id.buttonOk).performClick();
        return activity;
    }

    /**
     * Drains the application's queue of started services and keeps the last one, so all earlier
     * starts are consumed; returns null when none was started.
     */
    private Intent lastStartedService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    @Test
    public void okSavesTheChoiceAndReturnsIt() {
        // today % 7 is tomorrow's index, so it always differs from today - 1; Saturday (7) gives
        // 0, Sunday.
        int otherDay = today % 7;
        AddScheduleActivity activity = addItem(new Intent(), 17, 30, new Integer[] { otherDay, today - 1 }, 1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        int id = result.getIntExtra("ALARMDBID", -1);
        // ALARMCODE is "1789" followed by the row id, parsed as an int; id 12 gives 178912.
        assertEquals(Integer.parseInt("1789" + id), result.getIntExtra("ALARMCODE", -1));
        assertEquals("17:30", result.getStringExtra("ALARMTIME"));

        Cursor cs = DbManager.getInstance(app).rawQuery("test",
                "select SCHEDULE_CODE, RUN_DATETIME, RUN_WEEKDAY, IS_RUN from tb_my_scheduled_item where _id = ?",
                new String[] { String.valueOf(id) });
        assertTrue(cs.moveToFirst());
        // Action index 1 is saved as 1032, while index 0 leads to 1031 in the brightness test
        // below.
        assertEquals("1032", cs.getString(0));
        assertEquals("17:30", cs.getString(1));
        // Days are stored 1-based, comma-joined and in ascending order whatever order they were
        // picked in; with today = 3, indexes 3 and 2 give "3,4".
        assertEquals(Math.min(otherDay, today - 1) + 1 + "," + (Math.max(otherDay, today - 1) + 1), cs.getString(2));
        assertEquals("Y", cs.getString(3));
        cs.close();
    }

    @Test
    public void emptyChoiceShowsTheToastAndSavesNothing() {
        AddScheduleActivity activity = Robolectric.buildActivity(AddScheduleActivity.class).setup().get();
        // OK with no time, day or action chosen is refused with a toast, and the screen stays
        // open.
        activity.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.toast_enter_value), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelBackAndHomeClose() {
        AddScheduleActivity cancelled = Robolectric.buildActivity(AddScheduleActivity.class).setup().get();
        cancelled.findViewById(R.id.buttonCancel).performClick();
        assertTrue(cancelled.isFinishing());

        AddScheduleActivity backed = Robolectric.buildActivity(AddScheduleActivity.class).setup().get();
        backed.onBackPressed();
        assertTrue(backed.isFinishing());

        AddScheduleActivity home = Robolectric.buildActivity(AddScheduleActivity.class).setup().get();
        // android.R.id.home is the action bar's up button, which the activity handles as a close.
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(home.isFinishing());
    }

    private ViewGroup adArea(String adKind) {
        // The ad kind is committed before setup because the ad area is built while the activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREFERENCE_AD_KIND", adKind).commit();
        ActivityController<AddScheduleActivity> controller = Robolectric.buildActivity(AddScheduleActivity.class).setup();
        return (ViewGroup) controller.get().findViewById(R.id.adWholeLayout);
    }

    @Test
    public void adAreaFollowsTheAdKind() {
        // No ad server answers here: AdMob's network error collapses its area, AdFit's does not.
        ViewGroup admob = adArea("3");
        assertTrue(admob.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, admob.getVisibility());
        ViewGroup adfit = adArea("1");
        assertTrue(adfit.getChildAt(0) instanceof BannerAdView);
        assertEquals(View.VISIBLE, adfit.getVisibility());
        // A kind that is neither "1" nor "3" leaves the area with no children.
        assertEquals(0, adArea("9").getChildCount());
    }

    @Test
    public void addedItemGetsADailyAlarmThatRunsItsAction() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting MainActivity already starts the scheduler service; draining the queue here
        // keeps that start apart from the one after the result.
        assertEquals(AutoScheduleServiceStarter.class.getName(), lastStartedService().getComponent().getClassName());
        main.findViewById(R.id.buttonAddSchedule).performClick();
        Intent addIntent = shadowOf(main).getNextStartedActivity();
        AddScheduleActivity add = addItem(addIntent, 7, 5, new Integer[] { today - 1 }, 0);
        int id = shadowOf(add).getResultIntent().getIntExtra("ALARMDBID", -1);

        // Feeds the add screen's result back to MainActivity as if it had returned, and that
        // starts the scheduler service again.
        shadowOf(main).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        Intent starter = lastStartedService();
        assertEquals(AutoScheduleServiceStarter.class.getName(), starter.getComponent().getClassName());
        // A later start keeps the sticky restart mode instead of returning its start id.
        AutoScheduleServiceStarter service = Robolectric.buildService(AutoScheduleServiceStarter.class, starter).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(starter, 0, 4));

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // A single alarm, for the single row added in this test.
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        // A wake-up alarm on wall-clock time repeating once a day; the weekday check is left to
        // the receiver, as alarmRunsNothingOnADayNotChosenOrWhileDisabled shows.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        // The next 7:05 is strictly in the future and at most a day away, so a time already passed
        // today rolls over to tomorrow.
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AutoScheduleAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals(Integer.parseInt("1789" + id), fired.getIntExtra("ALARMCODE", -1));
        assertEquals(id, fired.getIntExtra("ALARMDBID", -1));

        // Sending the saved PendingIntent broadcasts to the receiver, which runs only after the
        // looper idles.
        alarm.operation.send();
        idle();
        Intent brightness = lastStartedService();
        assertEquals(BrightnessService.class.getName(), brightness.getComponent().getClassName());
        // Action index 0 was picked, so the brightness service receives code 1031.
        assertEquals("1031", brightness.getStringExtra("BRIGHTNESSCODE"));
        Robolectric.buildService(BrightnessService.class, brightness).create().startCommand(0, 1);
        // The service writes 127 as the screen brightness for this code and then opens
        // DummyBrightnessActivity.
        assertEquals(127, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(DummyBrightnessActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Inserts a row directly, bypassing the add screen, and builds the intent the alarm would
     * carry: ALARMCODE as "1789" plus the id and ALARMDBID as the id; only the weekdays and IS_RUN
     * vary between calls.
     */
    private Intent alarmFor(String weekdays, String isRun) {
        ContentValues cv = new ContentValues();
        cv.put("SCHEDULE_CODE", "1032");
        cv.put("RUN_DATETIME", "7:05");
        cv.put("RUN_WEEKDAY", weekdays);
        cv.put("IS_RUN", isRun);
        cv.put("SET_DATE", System.currentTimeMillis());
        long id = DbManager.getInstance(app).insertRow("test", "tb_my_scheduled_item", cv);
        return new Intent(app, AutoScheduleAlarmReceiver.class)
                .putExtra("ALARMCODE", Integer.parseInt("1789" + id)).putExtra("ALARMDBID", (int) id);
    }

    @Test
    public void alarmRunsNothingOnADayNotChosenOrWhileDisabled() {
        // Only tomorrow with Y, then today but with N: neither starts a service.
        new AutoScheduleAlarmReceiver().onReceive(app, alarmFor(String.valueOf(today % 7 + 1), "Y"));
        new AutoScheduleAlarmReceiver().onReceive(app, alarmFor(String.valueOf(today), "N"));
        assertNull(shadowOf(app).getNextStartedService());

        // With "tomorrow,today", today is the second entry, so a match on any listed day, not only
        // the first, runs the action.
        new AutoScheduleAlarmReceiver().onReceive(app, alarmFor(today % 7 + 1 + "," + today, "Y"));
        assertEquals("1032", shadowOf(app).getNextStartedService().getStringExtra("BRIGHTNESSCODE"));
    }

    @Test
    public void bootRegistersTheAlarmsAgainAndShowsTheNotification() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        alarmFor(String.valueOf(today), "Y");
        // With integration "1", the boot path posts notification 0 with the placeholder drawable.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("PREFERENCE_STATUSBAR_INTEGRATION", "1").commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Boot leaves a pending job with id 1100; its work is run by hand below.
        assertNotNull(jobs.getPendingJob(1100));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.drawable.ic_placeholder, shadowOf(notifications).getNotification(0).icon);

        // The job's work, as JobScheduler would run it.
        Method onHandleWork = DeviceBootReceiverJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        // onHandleWork is protected, so reflection is how it is called here without JobScheduler
        // running the job.
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(Robolectric.buildService(DeviceBootReceiverJobIntentService.class).create().get(), new Intent());
        // The alarm scheduled by the job's work must target the alarm receiver.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AutoScheduleAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
