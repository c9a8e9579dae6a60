/*
 * Applies a screen brightness passed in the "brightness value" float extra to this activity's own
 * window, then closes itself one second later. A handler message with code 1 triggers the finish.
 */
package com.tordaro.SmartQuickSettingsxiaomi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

public class DummyBrightnessActivity extends Activity {
    private Handler msgHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msgHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                if ( msg.what == 1 ) {
                    finish();
                }
                super.handleMessage(msg);
            }
        };

        Intent intent = getIntent();
        // Without the extra the level is 0.
        float brightLevel = intent.getFloatExtra("brightness value", 0);

        //set brightNess
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightLevel;
        getWindow().setAttributes(layoutParams);

        //finish after a delay
        Message msg = msgHandler.obtainMessage(1);
        // The one-second delay keeps the window open long enough for the new brightness to take
        // effect before finish().
        msgHandler.sendMessageDelayed(msg, 1000);
    }
}
