/*
 * Runs one scheduled item when its daily alarm fires. It looks the item up by database id, checks
 * that the item is enabled and that today is one of its weekdays, and hands brightness codes to
 * BrightnessService.
 */
package com.tordaro.SmartQuickSettingsxiaomi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.tordaro.SmartQuickSettingsxiaomi.db.DbManager;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Fires every day for one scheduled item. The alarm repeats daily, so the item's weekdays are
 * checked here, and its action runs only on a chosen day while the item is enabled.
 */
public class AutoScheduleAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, and no row has _id -1, so that alarm returns early.
        int alarmCode = intent.getIntExtra("ALARMCODE", -1);
        int alarmDbId = intent.getIntExtra("ALARMDBID", -1);
        AppLog.logInfo("AutoScheduleAlarmReceiver", "QuickSettings",
                "onReceive() - alarmCode, alarmDbId : " + alarmCode + ", " + alarmDbId);

        Cursor cs = DbManager.getInstance(context).rawQuery("AutoScheduleAlarmReceiver",
                "select SCHEDULE_CODE, RUN_WEEKDAY, IS_RUN from tb_my_scheduled_item where _id = ?",
                new String[] { String.valueOf(alarmDbId) });
        try {
            // An item that is missing, not "Y", or has no weekdays returns without acting; the
            // finally block still closes the cursor.
            if (!cs.moveToFirst() || !"Y".equals(cs.getString(2)) || cs.getString(1) == null) {
                return;
            }
            // Calendar numbers the days 1 for Sunday to 7 for Saturday. A RUN_WEEKDAY of "2,4,6"
            // runs on Monday, Wednesday and Friday, and on a Tuesday ("3") it returns. Matching is
            // exact, so " 3" would not match.
            String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            if (!Arrays.asList(cs.getString(1).split(",")).contains(today)) {
                return;
            }

            String scheduleCode = cs.getString(0);
            AppLog.logInfo("AutoScheduleAlarmReceiver", "QuickSettings", "onReceive() run : " + scheduleCode);
            // Only codes 1031 and 1032 lead to any action here; each is passed on unchanged as
            // BRIGHTNESSCODE.
            if ("1031".equals(scheduleCode) || "1032".equals(scheduleCode)) {
                Intent brightness = new Intent(context, BrightnessService.class);
                brightness.putExtra("BRIGHTNESSCODE", scheduleCode);
                context.startService(brightness);
            }
        } finally {
            cs.close();
        }
    }
}
