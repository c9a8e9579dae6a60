/*
 * Drives the status-bar integration through its broadcast, and NotificationHelper directly, and
 * inspects the shadow NotificationManager. Status 1 posts an ongoing notification with the
 * placeholder icon whose tap opens MainActivity. Status 2 swaps in the launcher icon under the
 * same id, and status 0 removes it. The helper test checks that its channel exists, then that
 * sending 1 posts id 1 on that channel and sending 0 cancels it. Both tests use the application
 * and the notification shadow set before each test.
 */
package com.tordaro.SmartQuickSettingsxiaomi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tordaro.SmartQuickSettingsxiaomi.MainActivity;
import com.tordaro.SmartQuickSettingsxiaomi.R;
import com.tordaro.SmartQuickSettingsxiaomi.util.NotificationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class StatusBarTest {
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Broadcast receivers run on the main looper, so idling it delivers the intent before the test
     * reads any notification.
     */
    private void update(int status) {
        app.sendBroadcast(new Intent("com.tordaro.SmartQuickSettingsxiaomi.UPDATE_STATUSBAR_INTEGRATION")
                .putExtra("status", status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void integrationShowsLowKeyOrFullNotificationOrRemovesIt() {
        update(1);
        // The integration posts under id 0, and the same id is read after status 2, so each update
        // replaces the notification rather than adding one.
        Notification lowKey = notifications.getNotification(0);
        assertEquals(R.drawable.ic_placeholder, lowKey.icon);
        assertTrue((lowKey.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The saved intent inside the content PendingIntent shows which screen a tap on the
        // notification opens.
        assertEquals(MainActivity.class.getName(),
                shadowOf(lowKey.contentIntent).getSavedIntent().getComponent().getClassName());

        update(2);
        assertEquals(R.mipmap.ic_launcher, notifications.getNotification(0).icon);
        update(0);
        // A size of 0 means no notification of any id remains.
        assertEquals(0, notifications.size());
    }

    @Test
    public void helperPostsAndCancelsItsOwnNotificationOnItsChannel() {
        // The channel has to exist before the manager can return it by its id, and before a
        // notification is posted on it.
        NotificationHelper.createChannel(app);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("strChannelMsgMyLocationID01"));
        NotificationHelper.sendNotification(app, 1);
        Notification posted = notifications.getNotification(1);
        assertEquals("strChannelMsgMyLocationID01", posted.getChannelId());
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Status 0 cancels the notification posted under id 1, which leaves the manager empty.
        NotificationHelper.sendNotification(app, 0);
        assertEquals(0, notifications.size());
    }
}
