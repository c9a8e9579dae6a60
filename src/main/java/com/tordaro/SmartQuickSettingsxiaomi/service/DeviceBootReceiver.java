/*
 * Starts the schedule restore after boot: on ACTION_BOOT_COMPLETED it enqueues an empty work
 * intent to DeviceBootReceiverJobIntentService, which re-registers the daily alarms, and it
 * ignores any other action.
 */
package com.tordaro.SmartQuickSettingsxiaomi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

public class DeviceBootReceiver extends BroadcastReceiver {

    final String tagName = "ServiceStarter";
    final String categoryName = "QuickSettings";
    
    //Broadcast Action: 단말기가 booting 된 후에 수신되는 broadcast입니다.
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            // A null action throws here and is caught by the outer handler.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {

                try {
                    DeviceBootReceiverJobIntentService.enqueue(context, new Intent());
                } catch(Exception e) {
                    e.printStackTrace();
                }

                AppLog.logInfo(tagName, categoryName,"onReceive()");
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
