/*
 * Launches the main activity the way the launcher does and checks the first screen: both tab
 * titles, the shipped puzzle list with the newest puzzle on top, and which activity is opened over
 * it. The first launch opens the intro. After the intro flag is written as the intro writes it, a
 * second launch opens registration instead.
 */
package com.obvero.logicalpuzzle;

import static com.obvero.logicalpuzzle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obvero.logicalpuzzle.Methods.CustomViews.PuzzlerIntro;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the manifest's launcher entry is this activity, so the test follows the
        // real start path.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchShowsBothTabsAndTheShippedPuzzlesThenIntroOnceAndRegistrationAfter() throws Exception {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Puzzles", pager.getAdapter().getPageTitle(0));
        assertEquals("Competition", pager.getAdapter().getPageTitle(1));
        assertEquals(PuzzlerIntro.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ListView list = activity.findViewById(R.id.puzzle_list_view);
        // The list loads off the main thread, and waiting for all five shipped rows avoids reading
        // a half-filled adapter.
        waitFor(() -> list.getAdapter().getCount() == 5);
        View row = list.getAdapter().getView(0, null, list);
        // The row label is the puzzle id, a dot, two spaces and the name, and position 0 holds id
        // 5.
        assertEquals("5.  Clock Hands", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // The intro marks itself done; the next launch goes to registration.
        new SharedPrefMan(activity).setIsIntroDone(false);
        MainActivity second = launch();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
