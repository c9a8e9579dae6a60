/*
 * Drives the viewability check on a real activity layout under Robolectric: each case attaches a
 * view, starts a ViewableChecker and pumps the main looper until the listener reports viewable or
 * the rounds run out. The Listener marks the viewable callback through a one-shot latch and counts
 * invalid callbacks in a plain field, and the tests read both after the pumping ends.
 */
package com.kakao.adfit.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        /**
         * A latch of one, so getCount reaching zero means onViewable ran at least once; later
         * calls leave it at zero.
         */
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

    /** Shows a 300x100 view with the given tag in an activity and checks it until it is viewable. */
    private static ViewableChecker checkUntilViewable(Object tag, Listener listener) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View ad = new View(activity);
        ad.setTag(tag);
        root.addView(ad, new FrameLayout.LayoutParams(300, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        ViewableChecker checker = new ViewableChecker.Builder(ad, listener).build();
        checker.start();
        // At most 100 rounds of 100 ms of looper time plus 50 ms of real sleep, so the checker's
        // own thread gets wall-clock time to post back; the loop ends early once the latch reaches
        // zero.
        for (int i = 0; i < 100 && listener.viewable.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return checker;
    }

    @Test
    public void shownViewBecomesViewableAfterTheDurationAndItsThreadEnds() throws Exception {
        Listener listener = new Listener();
        ViewableChecker checker = checkUntilViewable(null, listener);
        assertEquals(0, listener.viewable.getCount());
        // The join is capped at 5 seconds, so a thread that never ends fails the assertion below
        // instead of hanging the run.
        checker.checkThread.join(5000);
        assertFalse(checker.checkThread.isAlive());
    }

    @Test
    public void listItemWithAHolderTagBecomesViewable() throws Exception {
        Listener listener = new Listener();
        checkUntilViewable(new Object(), listener);
        assertEquals(0, listener.viewable.getCount());
    }

    @Test
    public void viewOutsideAnActivityIsInvalid() {
        Listener listener = new Listener();
        new ViewableChecker.Builder(new View(RuntimeEnvironment.getApplication()), listener).build().start();
        // The view is built on the application context and never attached, and onInvalid is
        // expected inside start itself, with no looper pumping.
        assertEquals(1, listener.invalid);
    }
}
