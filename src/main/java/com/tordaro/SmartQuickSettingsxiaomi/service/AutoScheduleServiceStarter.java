/*
 * Reads every scheduled item whose schedule code appears in the auto-schedule list and registers a
 * daily repeating wake-up alarm for each row marked "Y" that has a usable hour and minute.
 * onStartCommand runs the query, turns each row into an alarm code and an hour and minute, and
 * passes them to setAlarm. setAlarm schedules a broadcast to AutoScheduleAlarmReceiver. The
 * context field is assigned in onStartCommand and read by setAlarm, so setAlarm may only run after
 * that assignment. A bad row is skipped and the loop moves on, while a failed query registers
 * nothing and is silently caught.
 */
package com.tordaro.SmartQuickSettingsxiaomi.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.tordaro.SmartQuickSettingsxiaomi.db.DbManager;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

import java.util.Calendar;

public class AutoScheduleServiceStarter extends Service {
    /**
     * Application context set at the start of onStartCommand; setAlarm builds its Intent and
     * PendingIntent from it, so it is null until the first start command.
     */
    Context context;

    public AutoScheduleServiceStarter() {
    }

    /**
     * Schedules a broadcast at the next occurrence of setHour:setMinute that repeats every
     * AlarmManager.INTERVAL_DAY, and returns true, or false if any step throws. alarmCode doubles
     * as the PendingIntent request code, and FLAG_UPDATE_CURRENT is set, so a second call with the
     * same code updates that PendingIntent's extras and its alarm is replaced rather than added.
     * The receiver gets both ids as the ALARMCODE and ALARMDBID extras.
     */
    private boolean setAlarm(final int alarmCode, int alarmDbId, int setHour, int setMinute) {
        AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
                "setAlarm() - alarmCode, alarmDbId, alarmHour, alarmMinute : " + alarmCode +", " + alarmDbId + ", " + setHour + ", " + setMinute);

        try {
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

            Intent intent = new Intent(context, AutoScheduleAlarmReceiver.class);
            intent.putExtra("ALARMCODE", alarmCode);
            intent.putExtra("ALARMDBID", alarmDbId);

            PendingIntent sender = PendingIntent.getBroadcast(context, alarmCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar firingCalendar = Calendar.getInstance();
            firingCalendar.setTimeInMillis(System.currentTimeMillis());
            // Keeps today's date and overwrites only the time, zeroing seconds and milliseconds so
            // the alarm lands on the exact minute.
            firingCalendar.set(Calendar.HOUR_OF_DAY, setHour);
            firingCalendar.set(Calendar.MINUTE, setMinute);
            firingCalendar.set(Calendar.SECOND, 0);
            firingCalendar.set(Calendar.MILLISECOND, 0);

            AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
                    "setAlarm() 알람 설정 시간(변동가능) - getYear, getMonth, getDay, getHour, getMinute : "
                            + firingCalendar.get(Calendar.YEAR) +", "+
                            + (firingCalendar.get(Calendar.MONTH)+1)+", "+
                            + firingCalendar.get(Calendar.DAY_OF_MONTH)+", "+
                            + firingCalendar.get(Calendar.HOUR_OF_DAY)+", "+
                            + firingCalendar.get(Calendar.MINUTE));
            long firingTime = firingCalendar.getTimeInMillis();

            // 지정 시간이 이미 지났으면 첫 알람을 하루 뒤로 미룸
            if (System.currentTimeMillis() > firingTime) {
                // Example: called at 22:00 for 07:30, today's 07:30 is already past, so the first
                // firing moves to 07:30 tomorrow; a 23:15 item stays today.
                firingTime += AlarmManager.INTERVAL_DAY;
            }

            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.setTimeInMillis(firingTime);
            AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
                    "setAlarm() 실제 알람 설정 시간 - getYear2, getMonth2, getDay2, getHour2, getMinute2 : "
                            + tempCalendar.get(Calendar.YEAR) +", "+
                            + (tempCalendar.get(Calendar.MONTH)+1)+", "+
                            + tempCalendar.get(Calendar.DAY_OF_MONTH)+", "+
                            + tempCalendar.get(Calendar.HOUR_OF_DAY)+", "+
                            + tempCalendar.get(Calendar.MINUTE) );

            // RTC_WAKEUP counts in wall-clock time and wakes the device; the alarm then repeats
            // every 24 hours from firingTime.
            am.setRepeating(AlarmManager.RTC_WAKEUP, firingTime, AlarmManager.INTERVAL_DAY, sender);

            return true;
        } catch (Exception e) {

        }

        // Reached only after an exception in the try; onStartCommand does not check this result.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
                "onBind() ");
        return null;
    }

    @Override
    public void onCreate() {
        AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
                "onCreate() ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        try {

            // Must come before any setAlarm call, because setAlarm reads this field.
            context = getApplicationContext();

            String whereClase = "";

            // Selects every item whose SCHEDULE_CODE is in tb_auto_schedule_list, ordered by code
            // and then by RUN_DATETIME. whereClase is empty, so no further filter is added.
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

            AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
                    "onStartCommand() whereClase : " + whereClase);
            AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
                    "onStartCommand() sql :" + sql);

            Cursor cs = DbManager.getInstance(context).rawQuery("AutoScheduleServiceStarter", sql, null);
            // If rawQuery returns null, the outer catch swallows the failure and no alarms are
            // set.
            int getCount = cs.getCount();

            AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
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
                    // Columns are read by position, so they must follow the SELECT order: _id,
                    // SCHEDULE_CODE, RUN_DATETIME, RUN_WEEKDAY, IS_RUN, SET_DATE.
                    dbScheduleArray[index] = cs.getInt(0);
                    dbScheduleCodeArray[index] = cs.getString(1);
                    dbRunDatetimeArray[index] = cs.getString(2);
                    dbRunWeekdayArray[index] = cs.getString(3);
                    dbIsRunArray[index] = cs.getString(4);
                    dbSetDateArray[index] = cs.getInt(5);


                    AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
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
                    // The alarm code built above is the digits 1789 followed by the row _id,
                    // parsed as an int: _id 5 gives 17895. An _id of seven or more digits produces
                    // a value past int range, so parseInt throws and the outer row catch skips
                    // that row.
                    int tempAlarmDbCode = dbScheduleArray[index];

                    String[] tempSub = null;
                    // -1 marks "no usable time"; the registration check below needs both values
                    // above -1.
                    int tempHour = -1;
                    int tempMinute = -1;

                    try {
                        //("시:분")
                        tempSub = dbRunDatetimeArray[index].split(":");
                        // Once the split succeeds, the hour starts at 0. "7" becomes 07:00 because
                        // the missing minute part throws into the catch. "ab:30" becomes 00:00
                        // because the hour parse fails and the catch sets the minute to 0.
                        tempHour = 0;

                        try {
                            tempHour = Integer.parseInt( tempSub[0] );
                            tempMinute = Integer.parseInt( tempSub[1] );
                        } catch (Exception e) {
                            tempMinute = 0;
                        }

                        try {
                            AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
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

                        // Skipped when the check above throws, for example on a null IS_RUN, so
                        // the next row writes into the same array slot.
                        index++;
                    } catch(Exception e) {

                    }
                } catch (Exception e) {
                    // 읽을 수 없는 행은 건너뜀
                }

                // Runs after every row, including rows whose processing threw, so one bad row
                // never stalls the loop.
                cs.moveToNext();
            }

            try {
                if( cs != null ){  cs.close();  }
            } catch (Exception e) {

            }

        } catch (IllegalArgumentException i) {

        } catch (Exception e) {

        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // argument is never read, so a restart with a null intent still re-runs the query.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.logInfo("AutoScheduleServiceStarter", "QuickSettings",
                "onUnbind() ");
        return super.onUnbind(intent);
    }
}
