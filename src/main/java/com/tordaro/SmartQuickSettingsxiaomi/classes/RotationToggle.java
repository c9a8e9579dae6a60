/*
 * Mirrors and sets the system auto-rotate setting (ACCELEROMETER_ROTATION) through a bound icon,
 * radio group and detail text. The bind methods pick views by resource id and must run before
 * refresh. refresh reads the raw integer setting and passes it to updateState, where only 1 means
 * on. setAutoRotate writes the setting but leaves the views to the next refresh.
 */
package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.content.Context;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.util.AppLog;

public class RotationToggle extends ToggleController {

    private ImageView logoView;
    private RadioGroup toggleGroup;
    private TextView detailText;

    public RotationToggle(Context c) {
        super(c);
    }

    @Override
    public void refresh() {
        // Exceptions, such as those from unbound views, are printed rather than thrown.
        try {
            updateState(isAutoRotateOn());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新旋转状态
     * @param value 1 表示自动旋转开启
     */
    public void updateState(int value) {

        AppLog.logInfo("ControllerRotation", "QuickSettings", "updatePhoneRotationButtonState():"+value);
        // Any value other than exactly 1 is shown as off.
        if (value == 1) {
            logoView.setImageResource(R.drawable.settings_rotation_on);
            toggleGroup.check(R.id.toggleSettingRotationOn);
            detailText.setText(R.string.list_detail_rotation_on);
            detailText.setTextColor(ContextCompat.getColor(context, R.color.colorTextOn));
            //当前旋转状态开启

        } else {
            logoView.setImageResource(R.drawable.settings_rotation_off);
            toggleGroup.check(R.id.toggleSettingRotationOff);
            detailText.setText(R.string.list_detail_rotation_off);
            detailText.setTextColor(ContextCompat.getColor(context, R.color.colorTextOff));
            //当前旋转状态禁用
        }
    }

    public void bindLogoViews(ImageView[] views){
        if (views == null) {
            return;
        }

        // Only element 0 is examined; an empty array throws ArrayIndexOutOfBoundsException.
        if (views[0].getId() == R.id.imageLogoRotation) {
            logoView = views[0];
        }
    }

    public void bindToggleGroups(RadioGroup[] groups){
        if (groups == null) {
            return;
        }

        // The last group with a matching id wins.
        for (int i = 0; i<groups.length; i++) {
            if (groups[i].getId() == R.id.toggleSettingRotation) {
                toggleGroup = groups[i];
            }
        }
    }

    public void bindDetailViews(TextView[] views){
        if (views == null) {
            return;
        }

        for (int i = 0; i<views.length; i++) {
            if (views[i].getId() == R.id.textDetailRotation) {
                detailText = views[i];
            }
        }
    }



    /**
     * 获取当前系统自动旋转状态
     * @return 1 表示开启，0 表示关闭
     */
    public int isAutoRotateOn() {
        // Returns the raw stored value, defaulting to 0 when the setting is absent.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,0);
    }

    /**
     * 更改系统自动旋转状态
     * @param isEnabled 是否开启
     */
    public void setAutoRotate(boolean isEnabled) {
        // Writing system settings needs the WRITE_SETTINGS permission, which newer Android
        // releases require the user to grant; without it putInt throws SecurityException. The
        // views are not updated here.
        if (isEnabled) {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1); 
        } else {
            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0); 
        } 
    }
}
