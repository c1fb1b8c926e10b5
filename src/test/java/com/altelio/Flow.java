package com.altelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/** Test steps as a user takes them: tap, type, follow the screen that opens, go back with its result. */
public class Flow {

    public static void idle() {
        // Runs everything posted to the main looper, so clicks and results have taken effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity as the system would, with AsyncTasks run in turn. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        // Runs each AsyncTask inline on the calling thread, so its result is on screen when launch
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The intent must name a component. An implicit intent has none.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, as the system does before
        // the screen is shown.
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that `from` opened last. */
    public static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity consumes the intent, so each started screen is followed once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A permission prompt is the system's screen, not the app's next one.
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " opened nothing");
        return launch(intent);
    }

    /** Hands the finished callee's result back to the caller that started it. */
    public static void giveResult(Activity callee, Activity caller) {
        ShadowActivity shadow = shadowOf(callee);
        // The callee's own starting intent is used to find which request of the caller this
        // answers, so the callee must have been started by that caller.
        shadowOf(caller).receiveResult(callee.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    public static void click(Activity activity, int id) {
        // Runs the click, then the work the click posted.
        activity.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * True only if the view and all its parents are visible and attached.
     */
    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /** Taps each digit's key on the shuffled PIN pad. */
    public static void typePin(Activity pad, String pin) {
        for (char c : pin.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            // findViewsWithText matches any text containing the digit, ignoring case. The exact
            // check below keeps it to the one key.
            pad.getWindow().getDecorView().findViewsWithText(keys, String.valueOf(c), View.FIND_VIEWS_WITH_TEXT);
            for (View key : keys) {
                if (key instanceof Button && key.isShown() && ((Button) key).getText().toString().equals(String.valueOf(c))) {
                    key.performClick();
                    // One tap per digit. If no key shows the digit, it is left out.
                    break;
                }
            }
        }
    }
}
