/*
 * Resolves the launcher activity's class by name from the package manager, so the launch follows
 * whatever the manifest declares. It then waits until the puzzle list's adapter holds rows before
 * printing anything. After that it switches the pager to its second tab and walks that tab's
 * visible view tree. Finally it reads the activity that was opened over the main screen.
 */
package com.obvero.logicalpuzzle;

import static com.obvero.logicalpuzzle.TestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The README's start command (not part of the test suite): starts the web server stand-in, points
 * the app at it, launches the manifest's launcher activity under Robolectric and prints what its
 * first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in at " + TestSupport.server().baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // This is the same intent the launcher sends, and its component names the activity class
        // to build.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        ListView list = activity.findViewById(R.id.puzzle_list_view);
        // The list fills asynchronously, so printing earlier would find a null or empty adapter.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("Started " + activity.getClass().getName() + " (" + app.getString(R.string.app_name) + ")");
        System.out.println("Tabs: " + pager.getAdapter().getPageTitle(0) + " | " + pager.getAdapter().getPageTitle(1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, with no recycled view passed in.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.name)).getText()
                    + "  [" + ((TextView) row.findViewById(R.id.tag)).getText() + "]");
        }
        // Page index 1 is the competition tab.
        pager.setCurrentItem(1);
        waitFor(() -> true);
        System.out.println("Competition tab:");
        printVisibleText(activity.findViewById(R.id.no_register), "  ");
        // Starting the main screen opens another activity on top of it, and this reads the first
        // one started; with none, next is null and the print throws.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        System.out.println("Opened on top: " + next.getComponent().getClassName());
    }

    private static void printVisibleText(View view, String indent) {
        // A view that is not visible hides its whole subtree, so text inside a gone container is
        // never printed, even when the child itself is visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printVisibleText(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
