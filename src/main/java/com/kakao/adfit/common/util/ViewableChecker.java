/*
 * Decides whether a target view has stayed visible enough, for long enough, and then reports this
 * to a listener. The Builder sets the view, listener, tags and limits, and start() creates a
 * background HandlerThread with its Handler and adds a 1x1 transparent ScreenWatchView to the
 * target's root view. Window events on that overlay (attach, focus, detach) and screen-on
 * broadcasts post START, CHECK, STOP or FINISH to the handler. CHECK messages re-post themselves
 * until the view passes continuously for durationMs; then onViewable fires and FINISH removes the
 * overlay and quits the thread. The overlay reference is shared between the UI thread and the
 * check thread under lock.
 */
package com.kakao.adfit.common.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.kakao.adfit.ads.Logger;
import com.kakao.adfit.ads.R;
import com.kakao.adfit.common.report.MobileReporter;

import java.util.ArrayList;
import java.util.Arrays;

public class ViewableChecker {
    /**
     * Side in pixels of the square cells used to measure occlusion; partial cells at the right and
     * bottom edges are dropped.
     */
    private static final int GRID_SIZE = 8;

    private static final String TAG = "ViewableCheck";

    /**
     * Message codes handled by the check thread's Handler; they are values of Message.what.
     */
    private static final int MSG_START = 0x00;
    private static final int MSG_CHECK = 0x01;
    private static final int MSG_STOP = 0x02;
    private static final int MSG_FINISH = 0x03;

    /**
     * The interval default of 500 ms is also the floor that setDuration applies to intervalMs.
     */
    private static final int DEFAULT_DURATION_MS = 1000;
    private static final int DEFAULT_INTERVAL_MS = 500;
    private static final double DEFAULT_MIN_RATIO = 0.5;
    private static final int DEFAULT_MIN_WIDTH = 200;
    private static final int DEFAULT_MIN_HEIGHT = 50;
    /**
     * Created once by start(); its name also serves as the tag given to an untagged target view.
     */
    CheckThread checkThread;
    Handler handler;
    ScreenWatchView overlayView;
    /**
     * Guards overlayView, which is written on the UI thread and read from the check thread.
     */
    Object lock = new Object();
    private View targetView;
    /**
     * Time in milliseconds of the first passing check in the current unbroken run, or -1 when no
     * run is active.
     */
    private long visibleSince = -1;
    private int durationMs = DEFAULT_DURATION_MS;
    private double minRatio = DEFAULT_MIN_RATIO;
    private int minWidth;
    private int minHeight;
    private int intervalMs = DEFAULT_INTERVAL_MS;
    /**
     * Passed unchanged to onViewable; addTag keeps entries unique.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private ViewableListener listener;

    /**
     * Instances come only from the Builder.
     */
    private ViewableChecker() {
    }

    /**
     * Does nothing until start() has created the handler, so overlay callbacks that run earlier
     * are dropped.
     */
    private void sendMessage(int messageType) {
        if (handler != null) {
            handler.sendEmptyMessage(messageType);
        }
    }

    /**
     * Returns false only if the rect lies fully beyond an edge: right or bottom at or below 0, or
     * left or top at or past the screen size. A null rect or missing target counts as inside.
     * Example: on a 1080-wide screen, a rect with left 1080 is outside, but left 1079 is inside.
     */
    private boolean isInsideScreen(Rect rect) {
        boolean r = false;

        do {
            if (rect == null || targetView == null) {
                r = true;
                break;
            }

            Context context = targetView.getContext();

            if (rect.right <= 0) {
                break;
            }

            if (rect.bottom <= 0) {
                break;
            }

            int screenWidth = ScreenUtils.getScreenWidth(context);
            if (rect.left >= screenWidth) {
                break;
            }

            int screenHeight = ScreenUtils.getScreenHeight(context);
            if (rect.top >= screenHeight) {
                break;
            }

            r = true;
        }
        while (false);

        return r;
    }

    public static boolean hasActivityContext(View view) {
        if (view == null) {
            return false;
        }
        Context context = view.getContext();
        if (context == null) {
            return false;
        }
        return context instanceof Activity;
    }

    /**
     * Returns false for a missing view or context, and for a context that is not an Activity: the
     * overlay is cast to an Activity when it is removed.
     */
    private boolean checkActivityContext() {
        if (targetView == null) {
            return false;
        }
        Context context = targetView.getContext();
        if (context == null) {
            return false;
        }
        if (!(context instanceof Activity)) {
            return false;
        }

        return true;
    }

    /**
     * Adds the overlay to the target's root view so that the overlay's window callbacks follow the
     * target's window. Its attach callback posts MSG_START, which starts the checks.
     */
    private void addOverlay() {
        if (!checkActivityContext()) {
            return;
        }

        Context context = targetView.getContext();
        ViewGroup rootView = (ViewGroup) targetView.getRootView();
        synchronized (lock) {
            overlayView = new ScreenWatchView(context);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(1, 1);
            overlayView.setLayoutParams(layoutParams);
            overlayView.setBackgroundColor(Color.TRANSPARENT);
            rootView.addView(overlayView);
        }
    }

    /**
     * The removal is posted to the Activity's UI thread because this runs on the check thread, and
     * a view hierarchy may only change on its UI thread.
     */
    private void removeOverlay() {
        Runnable removeOverlayTask = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (overlayView != null) {
                        try {
                            ViewGroup parent = (ViewGroup) overlayView.getRootView();
                            if (parent != null) {
                                parent.removeView(overlayView);
                            }
                            overlayView = null;
                        } catch (Exception e) {
                            MobileReporter.getInstance().reportException(e);
                        }
                    }
                }
            }
        };

        // The Activity is read under lock, so a removal already queued that sets overlayView to
        // null is seen here.
        Activity activity = null;
        synchronized (lock) {
            if (overlayView != null) {
                activity = (Activity) overlayView.getContext();
            }
        }

        if (activity != null) {
            activity.runOnUiThread(removeOverlayTask);
        }
    }

    /**
     * Requires an unbroken run: any failing check resets visibleSince. Example: with durationMs
     * 1000 and checks every 500 ms, the checks at 0, 500 and 1000 ms set the start, fall short,
     * then pass.
     */
    private boolean isVisibleLongEnough() {

        boolean res = false;
        try {
            if (isViewable(targetView)) {
                long now = System.currentTimeMillis();
                if (visibleSince < 0) {
                    visibleSince = now;
                }
                if (now - visibleSince >= durationMs) {
                    Logger.d(TAG, "Viewability OK : " + checkThread.getName());
                    res = true;
                }
            } else {
                visibleSince = -1;
            }
        } catch (Exception e) {
            MobileReporter.getInstance().reportException(e);
        }

        return res;
    }

    // Share of the view's grid cells that no later sibling covers; -1 on failure
    public double getIntersectRatio(View currentView, int gridSize) {
        Rect currentRect = new Rect();
        currentView.getGlobalVisibleRect(currentRect);

        if (!isInsideScreen(currentRect)) {
            return 0;
        }

        // Integer division makes a 325x100 rect give 40x12 = 480 cells; if 120 of them are
        // covered, the result is 360/480 = 0.75.
        int wCount = (currentRect.right - currentRect.left) / gridSize;
        int hCount = (currentRect.bottom - currentRect.top) / gridSize;
        if (wCount <= 0 || hCount <= 0) {
            return 0;
        }
        boolean[][] area = new boolean[wCount][hCount];
        for (int x = 0; x < wCount; x++) {
            Arrays.fill(area[x], false);
        }

        try {
            final ViewGroup rootViewGroup = (ViewGroup) currentView.getRootView();
            // An exception from the walk, such as an out-of-range cell fill, turns into the -1
            // result, and isViewable then treats the view as not viewable.
            markOccludedArea(rootViewGroup, currentView, area, gridSize);
        } catch (Exception e) {
            return -1;
        }

        int occludeCount = 0;
        for (int x = 0; x < wCount; x++) {
            for (int y = 0; y < hCount; y++) {
                if (area[x][y]) {
                    occludeCount++;
                }
            }
        }

        // The count of occluding views that markOccludedArea returns is not used; only the marked
        // cells count here.
        return ((double) (wCount * hCount - occludeCount) / (double) (wCount * hCount));
    }

    /**
     * Marks in area the cells of currentView covered by shown siblings at or after the child that
     * holds it, recursing into the child that contains it, and returns how many views overlapped.
     */
    public int markOccludedArea(ViewGroup rootViewGroup, View currentView, boolean[][] area, int gridSize) {
        int occludeCount = 0;
        if (rootViewGroup == null || currentView == null) {
            return occludeCount;
        }

        // The target gets an id and a tag if it has none, so findViewById and findViewWithTag can
        // find it. This changes the caller's view. The tag defaults to the thread name, which is
        // unique per checker; a tag of another type, such as a list item's holder, is kept.
        int tagId = currentView.getId();
        if (tagId == View.NO_ID) {
            tagId = R.id.adfit_viewable_id;
            currentView.setId(tagId);
        }
        Object tagText = currentView.getTag();
        if (tagText == null || StringUtils.isEmpty(tagText.toString())) {
            tagText = checkThread.getName();
            currentView.setTag(tagText);
        }

        Rect currentRect = new Rect();
        currentView.getGlobalVisibleRect(currentRect);

        // Finds the last child whose subtree contains the target, first by id and then by tag;
        // earlier children are skipped here.
        int from = 0;
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            View view = rootViewGroup.getChildAt(i);
            View found = view.findViewById(tagId);
            if (found != currentView) {
                found = view.findViewWithTag(tagText);
            }
            if (found == currentView) {
                from = i;
            }
        }

        // The child holding the target is recursed into rather than marked, so its own rect does
        // not cover the target.
        for (int i = from; i < rootViewGroup.getChildCount(); i++) {
            View v = rootViewGroup.getChildAt(i);
            if (v == currentView || !v.isShown()) {
                continue;
            }

            boolean isCurrent = false;
            boolean isViewGrp = v instanceof ViewGroup;
            if (isViewGrp) {
                View found = v.findViewById(tagId);
                if (found != currentView) {
                    found = v.findViewWithTag(tagText);
                }
                if (found == currentView) {
                    isCurrent = true;
                }
            }

            if (!isCurrent) {
                Rect vRect = new Rect();
                v.getGlobalVisibleRect(vRect);
                Rect iRect = new Rect();
                if (iRect.setIntersect(vRect, currentRect)) {
                    // Cell bounds are floored from offsets within the target. Example: an overlap
                    // from 16 to 100 px past the left edge covers columns 2 to 11; the cell from
                    // 96 to 104 stays unmarked.
                    int fromX = (iRect.left - currentRect.left) / gridSize;
                    int toX = (iRect.right - currentRect.left) / gridSize;
                    int fromY = (iRect.top - currentRect.top) / gridSize;
                    int toY = (iRect.bottom - currentRect.top) / gridSize;
                    for (int x = fromX; x < toX; x++) {
                        try {
                            Arrays.fill(area[x], fromY, toY, true);
                        } catch (Exception e) {
                            throw e;
                        }
                    }
                    occludeCount++;
                }
            } else {
                // The cast holds because isCurrent is set only when v is a ViewGroup.
                occludeCount += markOccludedArea((ViewGroup) v, currentView, area, gridSize);
            }
        }

        return occludeCount;
    }

    /**
     * On a non-Activity context the listener gets onInvalid and no thread starts. Later calls
     * after a successful start do nothing, since checkThread is already set.
     */
    public void start() {
        Logger.d(TAG, "ViewableCheck start");
        if (!checkActivityContext()) {
            Logger.e("Incorrect View or Context");
            if (listener != null) {
                listener.onInvalid();
            }
            return;
        }

        // getLooper() waits for the thread to start, so the Handler can be built right after
        // start().
        if (checkThread == null) {
            checkThread = new CheckThread("VT");
            checkThread.start();
            handler = new Handler(checkThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    Logger.d(TAG, checkThread.getName() + " Message received = " + msg.what);
                    // Every message is ignored while no overlay exists, which is before addOverlay
                    // runs and after the overlay is removed.
                    if (overlayView == null) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_START:
                            // Skipping when a check is already queued keeps a single chain of
                            // CHECK messages.
                            if (!hasMessages(MSG_CHECK)) {
                                sendEmptyMessageDelayed(MSG_CHECK, 0);
                            }
                            return;
                        case MSG_CHECK: {
                            // Clearing queued checks first means the chain that this run schedules
                            // is the only one.
                            removeMessages(MSG_CHECK);
                            Context context = targetView.getContext();
                            if (!DeviceUtils.isScreenOn(context)) {
                                handler.sendEmptyMessage(MSG_STOP);
                                return;
                            }
                            boolean isLocked = DeviceUtils.isKeyguardLocked(context);
                            if (context instanceof Activity) {
                                WindowManager.LayoutParams params = ((Activity) context).getWindow().getAttributes();
                                // A window shown over the lock screen is treated as unlocked
                                if (params != null && (params.flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0) {
                                    isLocked = false;
                                }
                            }
                            // When locked or hidden, the check backs off to five intervals with a
                            // 1000 ms floor; with the 500 ms default that is 2500 ms. visibleSince
                            // is not reset on this path.
                            if (isLocked || !targetView.isShown()) {
                                int delayMs = intervalMs * 5;
                                if (delayMs < DEFAULT_DURATION_MS) {
                                    delayMs = DEFAULT_DURATION_MS;
                                }
                                handler.sendEmptyMessageDelayed(MSG_CHECK, delayMs);
                                return;
                            }

                            if (isVisibleLongEnough()) {
                                if (listener != null) {
                                    listener.onViewable(tags);
                                }
                                sendFinishMessage();
                            } else {
                                handler.sendEmptyMessageDelayed(MSG_CHECK, intervalMs);
                            }
                            return;
                        }

                        case MSG_STOP:
                            removeMessages(MSG_CHECK);
                            break;
                        case MSG_FINISH:
                            removeOverlay();
                            removeCallbacksAndMessages(null);
                            // The checker is done: its thread ends once this message returns.
                            checkThread.quit();
                            break;
                        default:
                            return;
                    }
                    // Reached only after STOP or FINISH, so the next run of checks has to start
                    // its full duration again.
                    visibleSince = -1;
                }
            };
            addOverlay();
        }
    }

    /**
     * Can be called from any thread; nothing is sent before start() has run.
     */
    public void sendFinishMessage() {
        Logger.d(TAG, "send finish message");
        sendMessage(MSG_FINISH);
    }

    /**
     * Needs the view shown, its visible share of the full size above minRatio, and its visible
     * size at least minWidth by minHeight. It then needs the unoccluded share of targetView to be
     * at least the fixed 0.5. Example: 300x60 shown of 300x100 gives 0.6, which passes the 0.5
     * default.
     */
    public boolean isViewable(View view) {
        double ratio = -1.0;
        do {
            if (view == null) {
                break;
            }

            boolean isVisible = view.isShown();

            if (!isVisible) {
                break;
            }
            int screenH = ScreenUtils.getScreenHeight(view.getContext());
            int screenW = ScreenUtils.getScreenWidth(view.getContext());
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            int visibleW = rect.width();
            // The visible size is trimmed where the rect runs past the right or bottom screen
            // edge.
            if (rect.right > screenW) {
                visibleW = screenW - rect.left;
            }
            int visibleH = rect.height();
            if (rect.bottom > screenH) {
                visibleH = screenH - rect.top;
            }
            int allW = view.getWidth();
            int allH = view.getHeight();
            if (allW > 0 && allH > 0) {
                // A zero width or height leaves ratio at -1, which never passes the minRatio test.
                ratio = (visibleW * visibleH) / ((double) allW * allH);
            }
            if (ratio > minRatio && visibleH >= minHeight && visibleW >= minWidth) {
                Logger.d(TAG, "isVisibility OK, ratio = " + ratio);
                long checkStart = System.currentTimeMillis();
                double occludedRatio = getIntersectRatio(targetView, GRID_SIZE);
                Logger.d(TAG, "check intersect area =" + occludedRatio + ", " + (System.currentTimeMillis() - checkStart));
                return !(occludedRatio < DEFAULT_MIN_RATIO);
            }
        } while (false);

        Logger.d(TAG, "isVisibility NOK : " + (view != null && view.isShown()) + " ratio =" + ratio);
        return false;
    }

    public interface ViewableListener {
        void onViewable(ArrayList<String> tags);

        void onInvalid();
    }

    /**
     * The constructor sets the defaults, turning minimum sizes from dp into pixels for the view's
     * density, and the setters may then override them before build().
     */
    public static class Builder {
        ViewableChecker c;

        public Builder(View view, ViewableListener listener) {
            c = new ViewableChecker();
            c.minWidth = toPx(view.getContext(), DEFAULT_MIN_WIDTH);
            c.minHeight = toPx(view.getContext(), DEFAULT_MIN_HEIGHT);
            c.tags.clear();
            setView(view);
            setListener(listener);
        }

        /**
         * Example: 200 dp at density 2.625 gives 525 px. A null context gives -1, so that minimum
         * is met by any non-negative size.
         */
        private int toPx(Context context, int dpValue) {
            if (context == null) {
                return -1;
            }
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dpValue * scale);
        }

        /**
         * The interval is a fifth of the duration, but at least 500 ms. Example: 1000 ms gives
         * 200, raised to 500; 5000 ms gives 1000.
         */
        public Builder setDuration(int durationMs) {
            c.durationMs = durationMs;
            c.intervalMs = c.durationMs / 5;
            if (c.intervalMs < DEFAULT_INTERVAL_MS) {
                c.intervalMs = DEFAULT_INTERVAL_MS;
            }

            return this;
        }

        public Builder setView(View view) {
            c.targetView = view;
            return this;
        }

        public Builder setListener(ViewableListener listener) {
            c.listener = listener;
            return this;
        }

        /**
         * Duplicate tags are ignored.
         */
        public Builder addTag(String tag) {
            if (!c.tags.contains(tag)) {
                c.tags.add(tag);
            }
            return this;
        }

        /**
         * A ratio outside 0 to 1, such as 1.5 from setMinRatio(150), becomes 0.0, so the ratio
         * test then passes any visible area.
         */
        public ViewableChecker build() {
            if (c.minRatio < 0 || c.minRatio > 1.0) {
                c.minRatio = 0.0;
            }
            Logger.d(getClass().getSimpleName(), c.minRatio + ","
                    + c.durationMs + ","
                    + c.minWidth + ","
                    + c.minHeight + ","
                    + c.intervalMs);

            return c;
        }

        /**
         * Takes a percentage: 70 becomes 0.7.
         */
        public Builder setMinRatio(int ratio) {
            c.minRatio = ratio / 100.0;
            return this;
        }

        /**
         * Unlike the defaults, these values are taken as pixels with no conversion.
         */
        public Builder setMinWidth(int minW) {
            c.minWidth = minW;
            return this;
        }

        public Builder setMinHeight(int minH) {
            c.minHeight = minH;
            return this;
        }
    }

    /**
     * Invisible 1x1 view whose lifecycle callbacks drive the check thread.
     */
    class ScreenWatchView extends View {
        /**
         * Turning the screen on restarts checks if the overlay is shown; screen-off is found by
         * the CHECK handler itself, which then stops.
         */
        BroadcastReceiver screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON:
                        if (isShown()) {
                            sendMessage(MSG_CHECK);
                        }
                        break;
                }
            }
        };

        public ScreenWatchView(Context context) {
            super(context);
        }

        /**
         * Registering here and unregistering on detach keeps each receiver registration paired.
         */
        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            getContext().registerReceiver(screenReceiver, intentFilter);
            Logger.d(TAG, "onAttachedToWindow");
            sendMessage(MSG_START);
        }

        /**
         * Detaching, for example when the Activity is torn down, ends the checker through FINISH.
         */
        @Override
        public void onDetachedFromWindow() {
            Logger.d(TAG, "onDetachedFromWindow");
            getContext().unregisterReceiver(screenReceiver);
            sendMessage(MSG_FINISH);
            super.onDetachedFromWindow();
        }

        /**
         * Losing focus sends STOP, which cancels queued checks and resets visibleSince, so a
         * dialog or another window breaks the visible run.
         */
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            Logger.d(TAG, "onWindowFocusChanged = " + hasWindowFocus);
            sendMessage((hasWindowFocus) ? MSG_CHECK : MSG_STOP);
        }
    }

    /**
     * Background-priority thread; its name is the given prefix plus the current time in
     * milliseconds modulo 1000, such as a time ending in 437 giving "VT437".
     */
    class CheckThread extends HandlerThread {

        public CheckThread(String name) {
            this(name, Process.THREAD_PRIORITY_BACKGROUND);
        }

        private CheckThread(String name, int priority) {
            super(name + System.currentTimeMillis() % 1000, priority);
        }
    }
}
