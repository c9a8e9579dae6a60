/*
 * Rebuilds the daily schedule alarms after boot as background work queued through
 * JobIntentService. DeviceBootReceiver calls enqueue, and the framework later runs onHandleWork
 * off the main thread. onHandleWork repeats the query and per-row parsing of
 * AutoScheduleServiceStarter and passes each enabled row to setAlarm. onHandleWork stores the
 * application context in the context field before any setAlarm call reads it. Row failures are
 * caught inside the loop, and any failure outside it is only printed.
 */
package com.tordaro.SmartQuickSettingsxiaomi.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.tordaro.SmartQuickSettingsxiaomi.db.DbManager;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

import java.util.Calendar;

public class DeviceBootReceiverJobIntentService extends JobIntentService {

    final Handler handler = new Handler();
    /**
     * Assigned at the start of onHandleWork and null until then; setAlarm reads it.
     */
    Context context;

    public DeviceBootReceiverJobIntentService() {
        super();
    }

    /*
    Convenience method for enqueuing work in to this service.
     */
    static public void enqueue(Context context, Intent work) {
        AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings", "enqueueWork()");

        // 1100 is the job id JobIntentService uses for this class, and all work enqueued for this
        // service must use that same id. The work intent carries no data, since onHandleWork never
        // reads it.
        enqueueWork(context, DeviceBootReceiverJobIntentService.class, 1100 , work);
    }

    /**
     * Same steps as AutoScheduleServiceStarter's setAlarm. The alarm code is reused as the
     * PendingIntent request code, so a run after boot replaces any alarm still registered for that
     * item instead of adding another.
     */
    private boolean setAlarm(final int alarmCode, int alarmDbId, int setHour, int setMinute) {
        AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings",
                "setAlarm() - alarmCode, alarmDbId, alarmHour, alarmMinute : " + alarmCode +", " + alarmDbId + ", " + setHour + ", " + setMinute);

        try {
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

            Intent intent = new Intent(context, AutoScheduleAlarmReceiver.class);
            intent.putExtra("ALARMCODE", alarmCode);
            intent.putExtra("ALARMDBID", alarmDbId);

            PendingIntent sender = PendingIntent.getBroadcast(context, alarmCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Today's date with the time replaced and seconds and milliseconds zeroed, so the
            // alarm fires on the exact minute.
            Calendar firingCalendar = Calendar.getInstance();
            firingCalendar.setTimeInMillis(System.currentTimeMillis());
            firingCalendar.set(Calendar.HOUR_OF_DAY, setHour);
            firingCalendar.set(Calendar.MINUTE, setMinute);
            firingCalendar.set(Calendar.SECOND, 0);
            firingCalendar.set(Calendar.MILLISECOND, 0);

            AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings",
                    "setAlarm() 알람 설정 시간(변동가능) - getYear, getMonth, getDay, getHour, getMinute : "
                            + firingCalendar.get(Calendar.YEAR) +", "+
                            + (firingCalendar.get(Calendar.MONTH)+1)+", "+
                            + firingCalendar.get(Calendar.DAY_OF_MONTH)+", "+
                            + firingCalendar.get(Calendar.HOUR_OF_DAY)+", "+
                            + firingCalendar.get(Calendar.MINUTE));
            long firingTime = firingCalendar.getTimeInMillis();

            // 지정 시간이 이미 지났으면 첫 알람을 하루 뒤로 미룸
            if (System.currentTimeMillis() > firingTime) {
                // Example: at 08:00 a 06:45 item is already past today, so its first firing is
                // 06:45 tomorrow; a 09:00 item fires today.
                firingTime += AlarmManager.INTERVAL_DAY;
            }

            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.setTimeInMillis(firingTime);
            AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings",
                    "setAlarm() 실제 알람 설정 시간 - getYear2, getMonth2, getDay2, getHour2, getMinute2 : "
                            + tempCalendar.get(Calendar.YEAR) +", "+
                            + (tempCalendar.get(Calendar.MONTH)+1)+", "+
                            + tempCalendar.get(Calendar.DAY_OF_MONTH)+", "+
                            + tempCalendar.get(Calendar.HOUR_OF_DAY)+", "+
                            + tempCalendar.get(Calendar.MINUTE) );

            // Wall-clock alarm that wakes the device and repeats every 24 hours from firingTime.
            am.setRepeating(AlarmManager.RTC_WAKEUP, firingTime, AlarmManager.INTERVAL_DAY, sender);

            return true;
        } catch (Exception e) {

        }

        // Only reached after an exception; onHandleWork does not check the result.
        return false;
    }

    @Override
    public void onCreate() {
        AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings", "onCreate()");
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings", "onDestroy()");
        super.onDestroy();
    }

    // 백그라운드 작업영역
    @Override
    protected void onHandleWork(Intent intent) {
        AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings", "onHandleWork()");

        try {

            // Must come before setAlarm runs, since setAlarm builds its Intent and PendingIntent
            // from this field.
            context = getApplicationContext();

            String whereClase = "";

            // Picks the items whose SCHEDULE_CODE appears in tb_auto_schedule_list, sorted by code
            // and then by RUN_DATETIME. whereClase is empty, so nothing else filters the rows.
            String sql = ""
                    + " select  a._id, a.SCHEDULE_CODE, a.RUN_DATETIME, a.RUN_WEEKDAY, a.IS_RUN, a.SET_DATE"
                    + " from tb_my_scheduled_item a "
                    + " where a.SCHEDULE_CODE in ( "
                    + " \tselect SCHEDULE_CODE"
                    + "\tfrom tb_auto_schedule_list "
                    + "\tgroup by SCHEDULE_CODE "
                    + ") "
                    + whereClase
                    + " order by "
                    + "SCHEDULE_CODE" + " asc , "
                    + "RUN_DATETIME" + " asc "
                    + " ";

            AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings",
                    "onStartCommand() whereClase : " + whereClase);
            AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings",
                    "onStartCommand() sql :" + sql);

            Cursor cs = DbManager.getInstance(context).rawQuery("DeviceBootReceiverJobIntentService", sql, null);
            // If rawQuery returns null, getCount throws and the outer catch ends the work with no
            // alarms set.
            int getCount = cs.getCount();

            AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings",
                    "onStartCommand() getCount :" + getCount);

            cs.moveToFirst();

            Integer[] dbScheduleArray = new Integer[getCount];
            String[] dbScheduleCodeArray = new String[getCount];
            String[] dbRunDatetimeArray = new String[getCount];
            String[] dbRunWeekdayArray = new String[getCount];
            String[] dbIsRunArray = new String[getCount];
            Integer[] dbSetDateArray = new Integer[getCount];
            String[] alarmCodeArray = new String[getCount];

            int index = 0;

            while (cs.isAfterLast() == false) {
                try {
                    // Column positions follow the SELECT list, so reordering that list changes
                    // what each getter reads.
                    dbScheduleArray[index] = cs.getInt(0);
                    dbScheduleCodeArray[index] = cs.getString(1);
                    dbRunDatetimeArray[index] = cs.getString(2);
                    dbRunWeekdayArray[index] = cs.getString(3);
                    dbIsRunArray[index] = cs.getString(4);
                    dbSetDateArray[index] = cs.getInt(5);


                    AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings",
                            "BackgroundJob doInBackground() alarm - dbScheduleCode, dbRunDatetime, dbRunWeekdaym, dbIsRun, dbSetDate :"
                                    + dbScheduleCodeArray[index] + ", "
                                    + dbRunDatetimeArray[index] + ", "
                                    + dbRunWeekdayArray[index] + ", "
                                    + dbIsRunArray[index] + ", "
                                    + dbSetDateArray[index] );

                    //alarm code : 미리 알람등록된 항목들의 DB조회를 통하여 자동 생성됨
                    alarmCodeArray[index] = "1789" + dbScheduleArray[index] ;

                    // 알람번호, 알람DB번호
                    int tempAlarmCode = Integer.parseInt(alarmCodeArray[index]);
                    // The code built above is "1789" followed by the _id, parsed as an int: _id 42
                    // gives 178942. A seven-digit _id gives a value past int range, so parseInt
                    // throws and the row catch skips the row.
                    int tempAlarmDbCode = dbScheduleArray[index];

                    String[] tempSub = null;
                    int tempHour = -1;
                    // -1 means no usable time; only rows with both values above -1 get an alarm.
                    int tempMinute = -1;

                    try {
                        //("시:분")
                        tempSub = dbRunDatetimeArray[index].split(":");
                        // After a successful split the hour starts at 0. "18:05" gives 18:05, and
                        // "18" gives 18:00 through the catch. "xx:05" gives 00:00 because the hour
                        // parse fails and the catch sets the minute to 0.
                        tempHour = 0;

                        try {
                            tempHour = Integer.parseInt( tempSub[0] );
                            tempMinute = Integer.parseInt( tempSub[1] );
                        } catch (Exception e) {
                            tempMinute = 0;
                        }

                        try {
                            AppLog.logInfo("DeviceBootReceiverJobIntentService", "QuickSettings",
                                    "onActivityResult() - alarmCode, alarmHour, alarmMinute : " + tempAlarmCode +", " + tempHour + ", " + tempMinute);
                        } catch (Exception e) {

                        }
                    } catch(Exception e) {
                        // 시간 분리 실패 시 -1 유지 (알람 미등록)
                    }

                    try {
                        // 실행(Y) 상태이고 시간이 유효한 항목만 알람 등록
                        if(dbIsRunArray[index].equals("Y") && tempHour > -1 && tempMinute > -1) {
                            setAlarm(tempAlarmCode, tempAlarmDbCode, tempHour, tempMinute);
                        }

                        // Skipped when the check throws, for example on a null IS_RUN, so the next
                        // row reuses this array slot.
                        index++;
                    } catch(Exception e) {

                    }
                } catch (Exception e) {
                    // 읽을 수 없는 행은 건너뜀
                }

                // Runs after every row, including rows whose processing threw.
                cs.moveToNext();
            }

            try {
                if( cs != null ){  cs.close();  }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
