package com.kakao.adfit.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ViewableCheckerTest {

    private static class Listener implements ViewableChecker.ViewableListener {
        final CountDownLatch viewable = new CountDownLatch(1);
        int invalid;

        @Override
        public void onViewable(ArrayList<String> tags) {
            viewable.countDown();
        }

        @Override
        public void onInvalid() {
            invalid++;
        }
    }

    @Test
    public void shownViewBecomesViewableAfterTheDuration() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View ad = new View(activity);
        root.addView(ad, new FrameLayout.LayoutParams(300, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        Listener listener = new Listener();
        new ViewableChecker.Builder(ad, listener).build().start();
        for (int i = 0; i < 100 && listener.viewable.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(0, listener.viewable.getCount());
    }

    @Test
    public void viewOutsideAnActivityIsInvalid() {
        Listener listener = new Listener();
        new ViewableChecker.Builder(new View(RuntimeEnvironment.getApplication()), listener).build().start();
        assertEquals(1, listener.invalid);
    }
}
