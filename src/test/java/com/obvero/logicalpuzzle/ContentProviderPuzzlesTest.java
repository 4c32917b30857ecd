/*
 * Exercises the puzzle content provider through the application's ContentResolver under
 * Robolectric. The puzzles collection must start with five shipped rows and honour a sort order.
 * Both the puzzles and the competition collections must support a full insert, query, update and
 * delete round trip that ends at the starting row count. Every operation on a path the provider
 * does not map must throw IllegalArgumentException. count runs a query and keeps only its row
 * count, and checkTable chains the calls so each step depends on the row the insert created.
 */
package com.obvero.logicalpuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderPuzzlesTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private int count(Uri uri, String selection, String... args) {
        // An empty vararg becomes null selection arguments, so a selection without placeholders
        // can be passed on its own.
        Cursor cursor = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Runs insert, single-row query, update and delete on one collection URI. */
    private void checkTable(Uri all, ContentValues row, String column, Object changed) {
        int before = count(all, null);
        Uri single = resolver.insert(all, row);
        // The insert returns the new row's item URI, and its last segment is the id reused by the
        // final delete.
        long id = ContentUris.parseId(single);
        assertEquals(before + 1, count(all, null));
        assertEquals(1, count(single, null));
        // On an item URI the provider applies an extra selection as well as the id: the row named
        // Test matches, and a different name yields zero rows.
        assertEquals(1, count(single, "name = ?", "Test"));
        assertEquals(0, count(single, "name = ?", "Other"));

        ContentValues update = new ContentValues();
        update.put(column, changed.toString());
        // The id and the selection are both applied on update, so a non-matching name changes
        // nothing, while a null selection changes exactly the inserted row.
        assertEquals(0, resolver.update(single, update, "name = ?", new String[]{"Other"}));
        assertEquals(1, resolver.update(single, update, null, null));
        // The value was stored in its string form, so 1 becomes "1", and a collection query finds
        // exactly one row carrying it.
        assertEquals(1, count(all, column + " = ?", changed.toString()));

        assertEquals(0, resolver.delete(single, "name = ?", new String[]{"Other"}));
        // Rebuilds the item URI from the collection URI and the parsed id instead of reusing the
        // returned one, so the delete checks that form too.
        assertEquals(1, resolver.delete(all.buildUpon().appendPath("" + id).build(), null, null));
        assertEquals(before, count(all, null));
    }

    @Test
    public void puzzlesPathServesThePuzzlesTable() {
        // Sorting by _id DESC puts the highest id first, which in the shipped data is Clock Hands.
        Cursor cursor = resolver.query(ContentProviderPuzzles.ALL_PUZZLE_URI, null, null, null, "_id DESC");
        assertEquals(5, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Clock Hands", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();

        ContentValues puzzle = new ContentValues();
        puzzle.put("name", "Test");
        puzzle.put("question", "1 + 1?");
        puzzle.put("answer", 2);
        checkTable(ContentProviderPuzzles.ALL_PUZZLE_URI, puzzle, "is_liked", 1);
        // A null selection on the collection URI removes every row, and the round trip above left
        // the count at five, so five deletions are reported.
        assertEquals(5, resolver.delete(ContentProviderPuzzles.ALL_PUZZLE_URI, null, null));
    }

    @Test
    public void scoresPathServesTheCompetitionTable() {
        ContentValues score = new ContentValues();
        score.put("name", "Test");
        score.put("puzzle", "Handshakes");
        score.put("score", 120);
        score.put("rank", 3);
        checkTable(ContentProviderPuzzles.ALL_GROUP_URI, score, "rank", 1);
    }

    @Test
    public void unknownUriThrowsForEveryOperation() {
        // Same authority and base path as the puzzles URI, but with a last segment the provider
        // does not map.
        Uri unknown = Uri.parse("content://com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles/puzzlecp/other");
        Uri single = ContentProviderPuzzles.ALL_PUZZLE_URI.buildUpon().appendPath("1").build();
        // The single-row puzzle URI is accepted for queries but not for insert, so inserting into
        // it must fail the same way as the unknown path.
        Runnable[] calls = {
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.insert(unknown, new ContentValues()),
                () -> resolver.insert(single, new ContentValues()),
                () -> resolver.update(unknown, new ContentValues(), null, null),
                () -> resolver.delete(unknown, null, null)
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail("no exception");
            } catch (IllegalArgumentException expected) {
                assertEquals(true, expected.getMessage().startsWith("Unknown URI"));
            }
        }
    }
}
