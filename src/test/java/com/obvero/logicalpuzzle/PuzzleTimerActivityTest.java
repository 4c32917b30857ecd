/*
 * Tests the countdown screen for puzzle 2 under different difficulty settings. launch stores the
 * difficulty and starts the activity with puzzleId 2 through a controller kept for pausing, then
 * waits for the first time text. secs parses that mm:ss text, idle advances the main looper's
 * clock, and dialog returns the latest dialog only while it shows. The tests cover time running
 * out and the Time's up menu, the hint and solution gates per difficulty, and answer checking,
 * bookmark, share and the seen flag written on pause.
 */
package com.obvero.logicalpuzzle;

import static com.obvero.logicalpuzzle.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.os.Looper;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTimerActivityTest {
    /**
     * Expected hint text for puzzle 2, shown by the hint dialog.
     */
    private static final String HINT = "If all 10 were hens there would be 20 legs.";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause the activity and check what pausing writes.
     */
    private ActivityController<PuzzleTimerActivity> controller;
    private TextView time;

    // Puzzle 2: 5 minutes; the first tick may already show 04:59.
    private PuzzleTimerActivity launch(int difficulty) throws Exception {
        TestSupport.server();
        new SharedPrefMan(ctx).setDifficultSetting(difficulty);
        controller = Robolectric.buildActivity(PuzzleTimerActivity.class,
                new Intent(ctx, PuzzleTimerActivity.class).putExtra("puzzleId", 2)).setup();
        time = controller.get().findViewById(R.id.time);
        waitFor(() -> time.getText().length() > 0);
        // Confirms the count started from full, since 299 seconds is 04:59.
        assertTrue(secs() >= 299);
        return controller.get();
    }

    private int secs() {
        String[] t = time.getText().toString().split(":");
        // Converts mm:ss to seconds, so "04:59" gives 4 x 60 + 59 = 299.
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock and runs every post that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so assertNull means nothing is on screen.
        return d != null && d.isShowing() ? d : null;
    }

    private String shown() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void countdownTimesUpRestartSolutionClose() throws Exception {
        PuzzleTimerActivity activity = launch(3);
        idle(60);
        // After one minute about 240 seconds remain, and the delta of 1 absorbs a first tick that
        // may already have fired.
        assertEquals(240, secs(), 1);
        // 241 more seconds run the count past zero: the text resets to the full five minutes and
        // the time's-up dialog opens.
        idle(241);
        assertEquals("05:00", time.getText().toString());
        assertEquals("Time's up!", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        ListView items = dialog().getListView();
        String labels = "";
        for (int i = 0; i < items.getAdapter().getCount(); i++) labels += items.getAdapter().getItem(i) + ",";
        // The items come in this order, so index 1 is See Solution and index 2 is Re-Start Timer.
        assertEquals("Hint,See Solution,Re-Start Timer,Close,", labels);
        // Restarting dismisses the dialog and runs a new five-minute count.
        items.performItemClick(null, 2, 2);
        assertNull(dialog());
        idle(60);
        assertEquals(240, secs(), 1);
        idle(241);
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals("Each cow adds 2 legs over a hen: (28 - 20) / 2 = 4 cows.", shown());

        shadowOf(activity).clickMenuItem(R.id.action_window_close);
        // The close menu item finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gatesByDifficulty() throws Exception {
        // At difficulty 2 the hint opens on the first click.
        launch(2).findViewById(R.id.hint_btn).performClick();
        assertEquals(HINT, shown());
        dialog().dismiss();

        PuzzleTimerActivity activity = launch(3);
        // At difficulty 3 the first three clicks only count down in toasts, 2, 1, 0, with no
        // dialog; the fourth click shows the hint.
        for (int left = 2; left >= 0; left--) {
            activity.findViewById(R.id.hint_btn).performClick();
            assertEquals(left + " Clicks remaining to show the hint!", ShadowToast.getTextOfLatestToast());
        }
        assertNull(dialog());
        activity.findViewById(R.id.hint_btn).performClick();
        assertEquals(HINT, shown());
        dialog().dismiss();

        // At difficulty 4 the solution stays locked while the countdown runs.
        launch(4).findViewById(R.id.button_solution).performClick();
        assertEquals("Please wait till the countdown ends!", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void answerBookmarkShareSeenOnPause() throws Exception {
        PuzzleTimerActivity activity = launch(3);
        EditText answer = activity.findViewById(R.id.edit_answer);
        // 5 is wrong, because the answer is 4 cows, (28 - 20) / 2.
        answer.setText("5");
        activity.findViewById(R.id.answer_check_btn).performClick();
        assertEquals("Incorrect answer. Please try again!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        answer.setText("-"); // not a number: wrong, not a crash
        activity.findViewById(R.id.answer_check_btn).performClick();
        assertEquals("Incorrect answer. Please try again!", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        assertEquals(2, new SharedPrefMan(ctx).getBookmark());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        assertTrue(shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).startsWith("A barn holds hens and cows"));

        // The cursor opened before the pause is requeried after it, showing that pausing writes
        // the seen flag while opening does not.
        try (Cursor c = ctx.getContentResolver().query(
                ContentProviderPuzzles.ALL_PUZZLE_URI, null, "_id = 2 AND is_seen = 1", null, null)) {
            assertEquals(0, c.getCount());
            controller.pause();
            assertTrue(c.requery() && c.getCount() == 1);
        }

        // The correct answer shows a toast and finishes the screen.
        answer.setText("4");
        activity.findViewById(R.id.answer_check_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("Solved!", ShadowToast.getTextOfLatestToast());
    }
}
