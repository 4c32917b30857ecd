/*
 * Shows puzzles one per page in a ViewPager backed by a CursorPagerAdapter, which makes a
 * PuzzleDetailFragment from each cursor row. A CursorLoader queries the puzzle content provider
 * with a filter taken from SharedPrefMan and a newest-first order. Each finished load swaps the
 * cursor into the adapter. Only the first load moves the pager to the intent's pageNumber and
 * makes it visible. setCurrentItem and getCurrentItem expose the pager position to callers.
 */
package com.obvero.logicalpuzzle;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.obvero.logicalpuzzle.Fragments.PuzzleDetailFragment;
import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;
import com.obvero.logicalpuzzle.Methods.Adapters.CursorPagerAdapter;
import com.obvero.logicalpuzzle.Methods.SharedPrefMan;

/**
 * Pages through the puzzles the list shows, with the list's filter and order, so the intent's
 * pageNumber is the tapped row.
 */
public class PuzzleActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    // Every argument PuzzleDetailFragment reads, in the column order the adapter copies them by.
    private static final String[] projection = {
            "_id", "name", "question", "hint", "answer", "solution", "puzzle_type",
            "time_needed", "question_image", "options_image", "author", "is_seen"
    };
    private ViewPager mViewPager;
    private CursorPagerAdapter<PuzzleDetailFragment> cursorPagerAdapter;
    /**
     * Cleared after the first load, so later reloads keep the user's current page instead of
     * jumping back to pageNumber.
     */
    private boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Kept out of layout until the first load has set the page, so the pager does not build
        // page 0 first; that would mark page 0 seen and build the opened page as unseen.
        mViewPager.setVisibility(View.GONE);
        cursorPagerAdapter = new CursorPagerAdapter<>(getSupportFragmentManager(),
                PuzzleDetailFragment.class, projection, null);
        mViewPager.setAdapter(cursorPagerAdapter);
        // Loader id 0 is the only loader. On recreation, initLoader reconnects to the existing
        // loader and delivers its last cursor again.
        getLoaderManager().initLoader(0, null, this);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        mViewPager.setCurrentItem(item, smoothScroll);
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SharedPrefMan sharedPrefMan = new SharedPrefMan(this);
        String selection = null;
        String[] selectionArgs = null;
        // Criterion 1 keeps liked puzzles, 2 keeps unseen ones and 3 keeps those whose type
        // contains the saved tag. Any other value, or 3 with an empty tag, applies no filter.
        // Example: tag " logic " becomes the pattern %logic%. A tag of only spaces passes the
        // length check and becomes %%, which matches every non-null type.
        if (sharedPrefMan.getFilterCriteria() == 1) {
            selection = "is_liked = ?";
            selectionArgs = new String[]{"1"};
        } else if (sharedPrefMan.getFilterCriteria() == 2) {
            selection = "is_seen = ?";
            selectionArgs = new String[]{"0"};
        } else if (sharedPrefMan.getFilterCriteria() == 3 && sharedPrefMan.getFilterTag().length() > 0) {
            selection = "puzzle_type LIKE ? ";
            selectionArgs = new String[]{"%" + sharedPrefMan.getFilterTag().trim() + "%"};
        }
        // The tag is bound as an argument, so SQL never parses its text; only % and _ in it act as
        // wildcards.
        return new CursorLoader(this, ContentProviderPuzzles.ALL_PUZZLE_URI, projection,
                selection, selectionArgs, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every load replaces the adapter's cursor, including reloads caused by later changes to
        // the provider's data.
        cursorPagerAdapter.swapCursor(data);
        if (isFirstLoad) {
            isFirstLoad = false;
            // pageNumber defaults to 0 when the intent lacks it. Passing false for smoothScroll
            // jumps straight to that page without animation.
            setCurrentItem(getIntent().getIntExtra("pageNumber", 0), false);
            mViewPager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor on reset, so the adapter holds no cursor the loader is about to close.
        cursorPagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow just finishes, returning to whichever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
