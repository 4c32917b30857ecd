/*
 * Drives the pager that shows one puzzle per page, opened at page index 1, which holds puzzle 4.
 * launch holds back the asynchronous load until setup is done, then finds the page fragment whose
 * arguments carry _id 4 and waits until its bottom buttons show. The main test then works through
 * that page in order: the seen flag, answer checking with empty and non-numeric input, hint and
 * solution dialogs, both timer buttons, the share and bookmark menu items, and a correct answer
 * that moves the pager on. A second test checks that the justify setting changes the question
 * view's type.
 */
package com.obvero.logicalpuzzle;

import static com.obvero.logicalpuzzle.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.Adapters.CursorPagerAdapter;
import com.obvero.logicalpuzzle.Methods.CustomViews.CustomDocumentView;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {
    /**
     * Leading text of puzzle 4's question, used to recognise both the shown question and the
     * shared text.
     */
    private static final String Q4 = "Six friends meet and each shakes hands once";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private PuzzleActivity activity;

    // Opens page 1 (puzzle 4), holding the load until the pager is laid out, as on a device.
    private View launch() throws Exception {
        TestSupport.server();
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submitted during setup is queued in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity = Robolectric.buildActivity(PuzzleActivity.class,
                new Intent(ctx, PuzzleActivity.class).putExtra("pageNumber", 1)).setup().get();
        // Restores the default executor so tasks started later run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Hands the held tasks to the real thread pool only now, after the pager has been laid
        // out.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        waitFor(() -> page() != null
                && page().findViewById(R.id.bot_button_layout).getVisibility() == View.VISIBLE);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        return page();
    }

    private View page() {
        // Page fragments carry the puzzle id as a string argument; the one for 4 is the page under
        // test, and null is returned until it exists.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && "4".equals(f.getArguments().getString("_id"))) return f.getView();
        return null;
    }

    private int seen(int id) {
        try (Cursor c = ctx.getContentResolver().query(ContentProviderPuzzles.ALL_PUZZLE_URI, null,
                "is_seen = 1 AND _id = " + id, null, null)) {
            return c.getCount();
        }
    }

    private View text(View page) {
        // The question view sits two levels down, as the first child of the puzzle container's
        // first child; it is a TextView, or a CustomDocumentView when justification is on.
        return ((ViewGroup) ((ViewGroup) page.findViewById(R.id.puzzle)).getChildAt(0)).getChildAt(0);
    }

    private String dialogAfterClick(View page, int button) {
        page.findViewById(button).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void pageTextSeenAnswerDialogsTimerShareBookmark() throws Exception {
        View page = launch();
        assertTrue(((TextView) text(page)).getText().toString().startsWith(Q4));
        // Opening the page marked puzzle 4 as seen, while puzzle 5 on page 0 stays unseen.
        assertEquals(1, seen(4));
        assertEquals(0, seen(5));

        EditText answer = page.findViewById(R.id.edit_answer);
        page.findViewById(R.id.answer_check_btn).performClick();
        // An empty answer is flagged with an error on the field instead of being checked.
        assertEquals("Type your answer!", answer.getError().toString());
        answer.setText("14");
        page.findViewById(R.id.answer_check_btn).performClick();
        assertEquals("Incorrect answer. Please try again!", ShadowToast.getTextOfLatestToast());
        // Clears the recorded toasts so the next assertion can pass only if the second check shows
        // its own toast.
        ShadowToast.reset();
        answer.setText("."); // not a number: wrong, not a crash
        page.findViewById(R.id.answer_check_btn).performClick();
        assertEquals("Incorrect answer. Please try again!", ShadowToast.getTextOfLatestToast());

        assertEquals("Each pair shakes once.", dialogAfterClick(page, R.id.hint_btn));
        assertEquals("Pairs of six people: 6 x 5 / 2 = 15.", dialogAfterClick(page, R.id.button_solution));
        // Both timer controls open the timer screen for the same puzzle id, 4.
        for (int id : new int[]{R.id.timer_btn, R.id.button_timer}) {
            page.findViewById(id).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(PuzzleTimerActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(4, next.getIntExtra("puzzleId", -1));
        }

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share starts a chooser whose wrapped intent carries the question text.
        assertTrue(shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).startsWith(Q4));
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        assertEquals(4, new SharedPrefMan(ctx).getBookmark());

        // 15 is the right answer (6 x 5 / 2), and a correct answer moves the pager to another
        // page.
        answer.setText("15");
        page.findViewById(R.id.answer_check_btn).performClick();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Reads the id of the page now shown from column 0 of the adapter's cursor.
        Cursor shown = ((CursorPagerAdapter<?>) pager.getAdapter()).getCursor();
        shown.moveToPosition(pager.getCurrentItem());
        assertEquals(3, shown.getInt(0)); // the next puzzle in the list's newest-first order
    }

    @Test
    public void justifiedTextThenButtons() throws Exception {
        // Set before launch so the page builds its question with justified text.
        new SharedPrefMan(ctx).setIsJustify(true);
        assertTrue(text(launch()) instanceof CustomDocumentView);
    }
}
