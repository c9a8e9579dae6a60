/*
 * Public-field holder grouping one icon, three text views and a toggle button, with no logic.
 */
package com.tordaro.SmartQuickSettingsxiaomi.classes;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

public class SettingItemViews {

    public ImageView icon;
    public TextView title,summary,status;
    public ToggleButton toggle;

}
