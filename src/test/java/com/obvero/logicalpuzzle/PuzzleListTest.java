/*
 * Checks the puzzle list tab of the main activity against the provider's five shipped puzzles.
 * Each launch marks puzzle 4 as seen in the provider and bookmarks puzzle 3 in preferences. It
 * then starts the activity, waits for five rows and returns the pager's first fragment. The tests
 * read row icons by their centre pixel and toggle the heart. They apply numbered filters through
 * that fragment and pick tags from its dialog. They empty the database to count the empty-filter
 * toasts, and they tap a row under two difficulty settings to see which screen opens.
 */
package com.obvero.logicalpuzzle;

import static com.obvero.logicalpuzzle.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.obvero.logicalpuzzle.Fragments.PuzzleFragment;
import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PuzzleListTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPrefMan prefs = new SharedPrefMan(ctx);
    private MainActivity activity;
    private ListView list;

    // Puzzle 4 seen, puzzle 3 bookmarked.
    private PuzzleFragment launch() throws Exception {
        // A fresh Glide: a load an earlier test left unfinished would otherwise hold its icon.
        Glide.tearDown();
        TestSupport.server();
        ContentValues seen = new ContentValues();
        seen.put("is_seen", 1);
        // Written before the activity starts, so the first load already sees puzzle 4 as seen.
        ctx.getContentResolver().update(ContentProviderPuzzles.ALL_PUZZLE_URI, seen, "_id = 4", null);
        prefs.setBookmark(3);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.puzzle_list_view);
        waitFor(() -> list.getAdapter().getCount() == 5);
        // FragmentPagerAdapter tags each page fragment with the pager id and its position, and
        // position 0 is the puzzle list.
        return (PuzzleFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    /**
     * Returns 1 if puzzle 5, the top row, is liked in the provider, and 0 otherwise.
     */
    private int liked() {
        try (Cursor c = ctx.getContentResolver().query(ContentProviderPuzzles.ALL_PUZZLE_URI, null,
                "_id = 5 AND is_liked = 1", null, null)) {
            return c.getCount();
        }
    }

    private View row(int pos) {
        return list.getAdapter().getView(pos, null, list);
    }

    private long id(int pos) {
        return list.getAdapter().getItemId(pos);
    }

    // The icons are plain discs of distinct colours, so the centre pixel tells them apart.
    private int centre(View row) {
        Object d = ((ImageView) row.findViewById(R.id.is_seen)).getDrawable();
        // Returns 0 when the view holds no bitmap drawable yet, instead of failing on the cast.
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private int colour(int res) {
        // Decodes the resource directly and reads a fixed pixel from it, for comparison with a
        // row's centre pixel.
        return BitmapFactory.decodeResource(ctx.getResources(), res).getPixel(24, 24);
    }

    @Test
    public void newestFirstMarksTagsAndHeart() throws Exception {
        launch();
        View[] rows = new View[5];
        for (int i = 0; i < 5; i++) rows[i] = row(i);
        // Newest first, so the top row is puzzle 5.
        assertEquals(5, id(0));
        // Icons load asynchronously; rows 1 and 2 are puzzles 4 (seen) and 3 (bookmarked).
        waitFor(() -> centre(rows[1]) == colour(R.drawable.seen)
                && centre(rows[2]) == colour(R.drawable.bookmark_red));
        // Puzzle 5 is neither seen nor bookmarked, so it shows the plain dot.
        assertEquals(colour(R.drawable.circle_dot), centre(rows[0]));
        // The stored tag list is comma-separated and must include the tags of all shipped puzzles
        // once loading is done.
        assertTrue(Arrays.asList(prefs.getTagList().split(","))
                .containsAll(Arrays.asList("Riddle", "Math", "Logic", "Series", "Time")));

        // The heart writes is_liked straight to the provider, so the count is checked without
        // waiting.
        rows[0].findViewById(R.id.is_liked).performClick();
        assertEquals(1, liked());
        // The adapter's cursor changes only after a reload, so the test waits until row 0 of that
        // cursor reports the like.
        waitFor(() -> {
            Cursor c = (Cursor) list.getAdapter().getItem(0);
            return c.getInt(c.getColumnIndex("is_liked")) == 1;
        });
        // A freshly built row reflects the liked state, and clicking its heart clears the like
        // again.
        row(0).findViewById(R.id.is_liked).performClick();
        assertEquals(0, liked());
    }

    private void pickTag(String tag) {
        ListView tags = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        while (!tag.equals(tags.getAdapter().getItem(i))) i++;
        // Clicks by position, passing the position as the id too.
        tags.performItemClick(null, i, i);
    }

    @Test
    public void filtersUnreadEmptyLikedAndTwoTags() throws Exception {
        PuzzleFragment fragment = launch();
        for (int i = 0; i < 5; i++) row(i);
        // Filter 2 removes puzzle 4, the seen one, leaving four rows with puzzle 3 second.
        fragment.openFilteredResults(2);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(3, id(1));
        // No puzzle is liked, so filter 1 matches nothing: a toast appears, the stored criterion
        // returns to 0 and the full list comes back.
        fragment.openFilteredResults(1);
        waitFor(() -> "Selected filter is empty".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, prefs.getFilterCriteria());
        waitFor(() -> list.getAdapter().getCount() == 5);

        // Filter 3 opens the tag dialog, and each picked tag narrows the list to the single puzzle
        // carrying it: 1 for Riddle, 3 for Series.
        fragment.openFilteredResults(3);
        pickTag("Riddle");
        waitFor(() -> list.getAdapter().getCount() == 1 && id(0) == 1);
        fragment.openFilteredResults(3);
        pickTag("Series");
        waitFor(() -> list.getAdapter().getCount() == 1 && id(0) == 3);
    }

    @Test
    public void emptyDatabaseToastsOnceInsteadOfReloadingAll() throws Exception {
        TestSupport.server();
        // Deletes every puzzle before the activity exists.
        ctx.getContentResolver().delete(ContentProviderPuzzles.ALL_PUZZLE_URI, null, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // Ten rounds of a short sleep followed by a main-looper idle give background loads time to
        // finish and post; a reload loop would show more than one toast.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals("Selected filter is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private Intent tapRow1(int difficulty) {
        // The difficulty setting decides which screen a tap opens.
        prefs.setDifficultSetting(difficulty);
        // Row 1 is puzzle 4, at position 1.
        list.performItemClick(row(1), 1, id(1));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tapOpensPagerOrTimer() throws Exception {
        launch();
        // Discards the activity opened at launch, so each tap's intent is the next one read.
        shadowOf(activity).getNextStartedActivity();
        // Difficulty 1 opens the pager at the tapped position, and difficulty 2 opens the timer
        // for the tapped puzzle's id.
        Intent next = tapRow1(1);
        assertEquals(PuzzleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("pageNumber", -1));
        next = tapRow1(2);
        assertEquals(PuzzleTimerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("puzzleId", -1));
    }
}
