package com.altelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The host's part of a start, as the launcher does it: resolve each MAIN/LAUNCHER entry of the
 * manifest, start it, follow every activity it opens, and print what the last screen shows.
 * Run: mvn -B -q test -Dtest=LaunchAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {

    /** Starts the intent's activity and the ones it opens in turn; returns the last. */
    public static Activity start(Intent intent) throws Exception {
        // Each screen's onCreate may open another, such as a PIN or list screen. The loop follows
        // them until one opens nothing.
        Activity activity = Flow.launch(intent);
        // peek leaves the intent in place for Flow.next to consume.
        while (shadowOf(activity).peekNextStartedActivity() != null) {
            activity = Flow.next(activity);
        }
        return activity;
    }

    public static void collectText(View view, List<String> out) {
        // An invisible or gone view hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }

    @Test
    public void launcherEntriesStart() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.altelio.mydiary");
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertTrue(entries.size() > 0);
        for (ResolveInfo entry : entries) {
            // An explicit class name, which Flow.launch needs to build the activity.
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            Activity shown = start(intent);
            List<String> text = new ArrayList<>();
            collectText(shown.getWindow().getDecorView(), text);
            System.out.println(entry.activityInfo.name + " -> " + shown.getClass().getName() + ": " + text);
            if (entry.activityInfo.name.equals("com.altelio.main.MainActivity")) {
                // No PIN and no simple password: the diary list with today's date in its header.
                assertEquals("com.altelio.mydiary.ListActivity", shown.getClass().getName());
                // FULL is in the default locale and uses the date at the time of the assertion.
                assertTrue(text.contains(DateFormat.getDateInstance(DateFormat.FULL).format(new Date())));
            }
        }
    }
}
