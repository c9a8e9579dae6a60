/*
 * Mirrors the Bluetooth adapter's power state in a bound icon, radio group and detail text, and
 * can switch the adapter on or off. The bind methods select views by resource id and must run
 * before refresh or any broadcast. refresh reads the adapter state directly. ACTION_STATE_CHANGED
 * broadcasts become message 1000 with the state in arg1, and onMessage maps that to on or off. The
 * adapter is fetched once in the constructor and is null on devices without Bluetooth; then
 * isBluetoothOn reports off and the enable and disable methods return false.
 */
package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordaro.SmartQuickSettingsxiaomi.R;

/**
 * 蓝牙开关控制
 * 获取蓝牙状态
 */
public class BluetoothToggle extends ToggleController {

    /**
     * Default adapter, null on devices without Bluetooth; every method that uses it checks for
     * null first.
     */
    private BluetoothAdapter adapter;
    /**
     * Own reference to the constructor's context, used for the color lookups in updateState.
     */
    private Context context;
    private ImageView logoView;
    private RadioGroup toggleGroup;
    private TextView detailText;

    public BluetoothToggle(Context c) {
        super(c);
        context = c;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 更新蓝牙状态
     */
    private void updateState(boolean state) {

        // true shows the On icon, radio button, text and color, and false shows the Off set; all
        // three views must be bound first.
        if (state) {
            logoView.setImageResource(R.drawable.settings_bluetooth_on);
            toggleGroup.check(R.id.toggleSettingBluetoothOn);
            detailText.setText(R.string.list_detail_bluetooth_on);
            detailText.setTextColor(ContextCompat.getColor(context, R.color.colorTextOn));
        } else {
            logoView.setImageResource(R.drawable.settings_bluetooth_off);
            toggleGroup.check(R.id.toggleSettingBluetoothOff);
            detailText.setText(R.string.list_detail_bluetooth_off);
            detailText.setTextColor(ContextCompat.getColor(context, R.color.colorTextOff));
        }
    }

    /**
     * 同步蓝牙状态
     */
    private void syncState() {
        boolean state = isBluetoothOn();
        updateState(state);
    }

    @Override
    public void refresh() {
        super.refresh();
        try {
            syncState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // -1 when the extra is missing; only the four adapter states below produce a message.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Message msg = null;
            switch (state) {
                case BluetoothAdapter.STATE_OFF: {
                    // Every case uses what 1000 and passes the state in arg1, so onMessage can
                    // tell the phases apart.
                    msg = handler.obtainMessage(1000, BluetoothAdapter.STATE_OFF, 0);
                }
                break;
                case BluetoothAdapter.STATE_TURNING_ON: {
                    msg = handler.obtainMessage(1000, BluetoothAdapter.STATE_TURNING_ON, 0);
                }
                break;
                case BluetoothAdapter.STATE_ON: {
                    msg = handler.obtainMessage(1000, BluetoothAdapter.STATE_ON, 0);
                }
                break;
                case BluetoothAdapter.STATE_TURNING_OFF: {
                    msg = handler.obtainMessage(1000, BluetoothAdapter.STATE_TURNING_OFF, 0);
                }
                break;

            }
            handler.sendMessage(msg);
        }

    }

    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case 1000: {
                switch (msg.arg1) {
                    // Both transitional states show off. For example, after enableBluetooth the
                    // views stay off through STATE_TURNING_ON and switch to on at STATE_ON; when
                    // turning off, they switch to off at STATE_TURNING_OFF.
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_ON:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        updateState(false);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        updateState(true);
                        break;
                    default:
                        // For any other arg1, the real adapter state is read instead.
                        syncState();
                        break;
                }
            }
            break;
        }
    }

    public void bindLogoViews(ImageView[] views){
        if (views == null) {
            return;
        }

        // Checks every element; with duplicate ids the last match is kept.
        for (int i = 0; i<views.length; i++) {
            if (views[i].getId() == R.id.imageLogoBluetooth) {
                logoView = views[i];
            }
        }
    }

    public void bindToggleGroups(RadioGroup[] groups){
        if (groups == null) {
            return;
        }

        for (int i = 0; i<groups.length; i++) {
            if (groups[i].getId() == R.id.toggleSettingBluetooth) {
                toggleGroup = groups[i];
            }
        }
    }

    public void bindDetailViews(TextView[] views){
        if (views == null) {
            return;
        }

        for (int i = 0; i<views.length; i++) {
            if (views[i].getId() == R.id.textDetailBluetooth) {
                detailText = views[i];
            }
        }
    }

    @Override
    public IntentFilter getIntentFilter(){
        // Only adapter power changes are received; connection changes do not update the views.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * 获取当前蓝牙状态
     *
     **/
    public boolean isBluetoothOn() {
        if (adapter != null) {
            // Only STATE_ON counts as on, so both transitional states read as off, matching
            // onMessage.
            return adapter.getState() == BluetoothAdapter.STATE_ON;
        }

        return false;
    }

    /**
     * 启动蓝牙
     *
     * **/
    public boolean enableBluetooth(){
        if (adapter != null) {
            // The request is asynchronous and the adapter's boolean result is ignored, so true
            // only means an adapter exists; completion arrives later as ACTION_STATE_CHANGED.
            adapter.enable();
            return true;
        }

        return false;
    }
    /**
     * 禁用当前蓝牙
     *
     * **/
    public boolean disableBluetooth(){
        if (adapter != null) {
            // Same contract as enableBluetooth: true means an adapter exists, not that it has
            // already turned off.
            adapter.disable();
            return true;
        }

        return false;
    }

}
