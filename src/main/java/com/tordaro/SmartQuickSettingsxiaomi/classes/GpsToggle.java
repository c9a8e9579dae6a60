/*
 * Shows whether the GPS location provider is enabled, using a bound icon, radio group and detail
 * text. The bind methods select views by resource id and must run before refresh. refresh is the
 * only path in this class that updates the views; it queries the LocationManager obtained in the
 * constructor.
 */
package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tordaro.SmartQuickSettingsxiaomi.R;

/**
 * GPS功能开关
 */
public class GpsToggle extends ToggleController {

    private LocationManager locationManager;
    private ImageView logoView;
    private RadioGroup toggleGroup;
    private TextView detailText;

    public GpsToggle(Context c) {
        super(c);
        // With a null context no LocationManager is fetched, and isGpsEnabled then reports false.
        if (c != null) {
            locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        }
    }
    /**
     * 更新开关状态
     */
    private void updateState(boolean state) {

        if (state) {
            toggleGroup.check(R.id.toggleSettingGpsOn);
            logoView.setImageResource(R.drawable.settings_gps_on);
            detailText.setText(R.string.list_detail_gps_on);
            detailText.setTextColor(ContextCompat.getColor(context, R.color.colorTextOn));
        } else {
            toggleGroup.check(R.id.toggleSettingGpsOff);
            logoView.setImageResource(R.drawable.settings_gps_off);
            detailText.setText(R.string.list_detail_gps_off);
            detailText.setTextColor(ContextCompat.getColor(context, R.color.colorTextOff));
        }
    }

    @Override
    public void refresh() {
        // Failures, such as an unbound view, are printed and do not reach the caller.
        try {
            updateState(isGpsEnabled());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bindLogoViews(ImageView[] views){
        if (views == null) {
            return;
        }

        // Only element 0 is examined; an empty array throws ArrayIndexOutOfBoundsException.
        if (views[0].getId() == R.id.imageLogoGps) {
            logoView = views[0];
        }
    }

    public void bindToggleGroups(RadioGroup[] groups){
        if (groups == null) {
            return;
        }

        for (int i = 0; i<groups.length; i++) {
            if (groups[i].getId() == R.id.toggleSettingGps) {
                toggleGroup = groups[i];
            }
        }
    }

    public void bindDetailViews(TextView[] views){
        if (views == null) {
            return;
        }

        for (int i = 0; i<views.length; i++) {
            if (views[i].getId() == R.id.textDetailGps) {
                detailText = views[i];
            }
        }
    }

    /**
     * 获取当前GPS开关状态
     * @return 是否开启
     */
    public boolean isGpsEnabled(){
        boolean enabled = false;
        try {
            if (locationManager != null) {
                // Only the GPS provider is checked, so network-based location does not count. Any
                // exception leaves the result false.
                enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception e) {}

        return enabled;
    }

}
