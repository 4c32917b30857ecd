/*
 * Feeds a ViewPager with one new fragment per cursor row. getItem moves the cursor to the
 * requested position, creates the given fragment class through its no-argument constructor, and
 * passes that row's values as string arguments keyed by projection names. getCount follows the
 * cursor's row count, and swapCursor replaces the cursor and tells the pager to refresh.
 */
package com.obvero.logicalpuzzle.Methods.Adapters;

import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

    private Cursor cursor;
    private final Class<F> fragmentClass;
    private final String[] projection;

    public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass, String[] projection,
                              Cursor cursor) {
        super(fm);
        this.fragmentClass = fragmentClass;
        this.projection = projection;
        this.cursor = cursor;
    }

    @Override
    public F getItem(int i) {
        if (cursor == null) {
            return null;
        }
        cursor.moveToPosition(i);

        F fragment;
        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Bundle args = new Bundle();
        // Column i of the cursor is stored under projection[i], so the cursor's columns must come
        // in the projection's order and number at least as many.
        for(int index=0; index<projection.length; index++){
            args.putString(projection[index], cursor.getString(index));
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    /**
     * Swap in a new cursor. The old cursor is <em>not</em> closed.
     */
    public void swapCursor(Cursor c) {
        if (cursor == c) {
            return; // No change.
        }
        this.cursor = c;
        notifyDataSetChanged();
    }

    /**
     * Get The Cursor of CursorPagerAdapter
     */
    public Cursor getCursor() {
        return cursor;
    }
}
