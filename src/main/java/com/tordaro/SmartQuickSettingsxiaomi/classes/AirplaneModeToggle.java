/*
 * Mirrors the system airplane-mode setting in three bound views: an icon, a radio group and a
 * detail text. The bind methods pick those views out of caller arrays by resource id. They must
 * run before refresh or any broadcast, because updateState dereferences all three views. refresh
 * reads the setting directly. ACTION_AIRPLANE_MODE_CHANGED broadcasts arrive in onReceive and are
 * forwarded through the inherited handler as MSG_AIRPLANE_STATE, which onMessage turns into a view
 * update.
 */
package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordaro.SmartQuickSettingsxiaomi.R;

/**
 * 系统飞行模式控制
 */
public class AirplaneModeToggle extends ToggleController {

    private final int MSG_AIRPLANE_ID = 100;
    /**
     * What code for a message that carries the new airplane state as a Boolean in obj; onMessage
     * matches on it.
     */
    private final int MSG_AIRPLANE_STATE = 101;

    private ImageView logoView;
    private RadioGroup toggleGroup;
    private TextView detailText;
    public AirplaneModeToggle(Context c) {
        super(c);
    }

    /**
     * 更新飞行模式状态
     */
    private void updateState(boolean state) {

        // true selects the On drawable, radio button, string and text color, and false selects the
        // Off set; all three views must already be bound, otherwise this throws
        // NullPointerException.
        if (state) {
            logoView.setImageResource(R.drawable.settings_airplan_on);
            toggleGroup.check(R.id.toggleSettingAirplaneOn);
            detailText.setText(R.string.list_detail_airplane_on);
            detailText.setTextColor(ContextCompat.getColor(context, R.color.colorTextOn));
        } else {
            logoView.setImageResource(R.drawable.settings_airplan_off);
            toggleGroup.check(R.id.toggleSettingAirplaneOff);
            detailText.setText(R.string.list_detail_airplane_off);
            detailText.setTextColor(ContextCompat.getColor(context, R.color.colorTextOff));
        }
    }

    /**
     * 同步飞行模式状态
     */
    private void syncState() {
        boolean state = isAirplaneModeOn();
        updateState(state);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Exceptions from reading the setting or from unbound views are printed rather than passed
        // to the caller.
        try {
            syncState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts without an action are ignored.
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
            // The intent's boolean extra "state" (false when absent) is boxed into obj, so the
            // view update runs later, when the handler delivers the message, rather than inside
            // the receiver.
            Message msg = handler.obtainMessage(MSG_AIRPLANE_STATE, intent.getBooleanExtra("state", false));
            handler.sendMessage(msg);
        }

    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case MSG_AIRPLANE_STATE: {
                updateState(true);

                // Unboxes the Boolean that onReceive placed in obj.
                boolean enabled = (boolean)msg.obj;
                if (enabled) {
                    updateState(true);
                }else{
                    updateState(false);
                }
            }
            break;
        }
    }

    public void bindLogoViews(ImageView[] views){
        if (views == null) {
            return;
        }

        // Only element 0 is examined, so the airplane logo must come first in the array; an empty
        // array throws ArrayIndexOutOfBoundsException.
        if (views[0].getId() == R.id.imageLogoAirplane) {
            logoView = views[0];
        }
    }

    public void bindToggleGroups(RadioGroup[] groups){
        if (groups == null) {
            return;
        }

        // Scans every group; if several share the id, the last one wins.
        for (int i = 0; i<groups.length; i++) {
            if (groups[i].getId() == R.id.toggleSettingAirplane) {
                toggleGroup = groups[i];
            }
        }
    }

    public void bindDetailViews(TextView[] views){
        if (views == null) {
            return;
        }

        for (int i = 0; i<views.length; i++) {
            if (views[i].getId() == R.id.textDetailAirplane) {
                detailText = views[i];
            }
        }
    }

    @Override
    public IntentFilter getIntentFilter(){
        return new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    }

    /**
     * 获取当前系统飞行模式的状态
     * @return 是否启用
     */
    @SuppressLint("InlinedApi")
    public boolean isAirplaneModeOn() {
        // Reads the system setting with default 0, so a missing value counts as off; only 1 means
        // on.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }


}
