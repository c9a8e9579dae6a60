package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base of the setting toggles: a main-looper handler that hands each message to onMessage, and a
 * receiver for getIntentFilter() that hands each broadcast to onReceive.
 */
public class ToggleController {

    protected Context context;
    protected Handler handler;
    private BroadcastReceiver receiver;

    public ToggleController(Context c) {
        context = c;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        };
    }

    /**
     * Registers the receiver on the first call, when the subclass gives a filter.
     */
    public void refresh() {
        IntentFilter filter = getIntentFilter();
        if (receiver == null && filter != null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    ToggleController.this.onReceive(c, intent);
                }
            };
            context.registerReceiver(receiver, filter);
        }
    }

    protected void onReceive(Context context, Intent intent) {
    }

    protected void onMessage(Message msg) {
    }

    public IntentFilter getIntentFilter() {
        return null;
    }
}
