/*
 * Exposes two SQLite tables from PuzzleDb through content URIs: the puzzles path reads and writes
 * the puzzles table, and the scores path reads and writes the competition table. A static
 * UriMatcher turns each incoming URI into one of four codes, a whole-table code and a single-row
 * code for each table. Every operation switches on that code and throws IllegalArgumentException
 * for anything else. Single-row codes add an escaped _id condition taken from the last path
 * segment, combined with any selection the caller gives. Insert, update and delete notify the
 * content resolver on the given URI, and query registers that URI on its cursor, so observers of a
 * URI can re-read after changes.
 */
package com.obvero.logicalpuzzle.Methods.Adapters;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.obvero.logicalpuzzle.Methods.Database.PuzzleDb;

public class ContentProviderPuzzles extends ContentProvider {
    private static final String AUTHORITY = "com.obvero.logicalpuzzle.Methods.Adapters.ContentProviderPuzzles";

    private static final String BASE_PATH = "puzzlecp";

    public static final Uri ALL_PUZZLE_URI = Uri.parse("content://" + AUTHORITY
            + "/" + BASE_PATH + "/puzzles");

    /**
     * Although named for groups, this URI uses the scores path, which the matcher and every
     * operation map to the competition table.
     */
    public static final Uri ALL_GROUP_URI = Uri.parse("content://" + AUTHORITY
            + "/" + BASE_PATH + "/scores");

    private static final String PUZZLE_PATH = "puzzles";
    private static final String GROUP_PATH = "scores";

    private static final int ALL_PUZZLE_ID = 10;
    private static final int SINGLE_PUZZLE_ID = 20;
    private static final int ALL_GROUP_ID = 12;
    private static final int SINGLE_GROUP_ID = 22;
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + PUZZLE_PATH,
                ALL_PUZZLE_ID);
        // The * wildcard matches any single segment, so puzzles/abc also lands here; the segment
        // is not checked to be numeric, but it is escaped before use as _id.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + PUZZLE_PATH + "/*",
                SINGLE_PUZZLE_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + GROUP_PATH,
                ALL_GROUP_ID);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/" + GROUP_PATH + "/*",
                SINGLE_GROUP_ID);
    }

    /**
     * Opened in onCreate and shared by all operations; each one asks it for a writable database,
     * query included.
     */
    private PuzzleDb database;

    @Override
    public boolean onCreate() {
        database = new PuzzleDb(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase sqlDb = database.getWritableDatabase();
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case ALL_PUZZLE_ID:
                // Set the table
                queryBuilder.setTables("puzzles");
                break;
            // For .../puzzles/7 the last segment is 7, and sqlEscapeString wraps it in quotes,
            // giving _id='7', which the builder combines with the caller's selection.
            case SINGLE_PUZZLE_ID:
                // Set the table
                queryBuilder.setTables("puzzles");
                // Adding the ID to the original query
                queryBuilder.appendWhere("_id="
                        + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                break;

            case ALL_GROUP_ID:
                // Set the table
                queryBuilder.setTables("competition");
                break;
            case SINGLE_GROUP_ID:
                // Set the table
                queryBuilder.setTables("competition");
                // Adding the ID to the original query
                queryBuilder.appendWhere("_id="
                        + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // groupBy and having are passed as null, so callers control only projection, selection,
        // arguments and sort order.
        Cursor cursor = queryBuilder.query(sqlDb, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;


    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only whole-table URIs accept inserts; a single-row URI falls to the default branch and
        // throws before anything is written.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        long id = 0;
        switch (uriType) {
            case ALL_PUZZLE_ID:
                id = sqlDB.insert("puzzles", null, values);
                break;
            case ALL_GROUP_ID:
                id = sqlDB.insert("competition", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The notification runs even when SQLiteDatabase.insert fails, in which case id is -1.
        getContext().getContentResolver().notifyChange(uri, null);

        // This second switch picks the base URI for the result; a puzzle stored as row 15 yields
        // ALL_PUZZLE_URI with /15 appended. Its default branch is never reached, because the first
        // switch already threw for other codes.
        switch (uriType) {
            case ALL_PUZZLE_ID:
                return ContentUris.withAppendedId(ContentProviderPuzzles.ALL_PUZZLE_URI, id);
            case ALL_GROUP_ID:
                return ContentUris.withAppendedId(ContentProviderPuzzles.ALL_GROUP_URI, id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // On whole-table URIs the caller's selection passes unchanged, so a null selection deletes
        // every row of that table; the result is the number of rows removed.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        String id;
        switch (uriType) {
            case ALL_PUZZLE_ID:
                rowsDeleted = sqlDB.delete("puzzles", selection,
                        selectionArgs);
                break;
            case SINGLE_PUZZLE_ID:
                id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                // With no extra selection the arguments are dropped and only the escaped _id
                // filters; otherwise the two are joined by "and", e.g. _id='3' and is_seen=?, with
                // selectionArgs filling the caller's placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(
                            "puzzles",
                            "_id=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "puzzles",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;

            case ALL_GROUP_ID:
                rowsDeleted = sqlDB.delete("competition", selection,
                        selectionArgs);
                break;

            case SINGLE_GROUP_ID:
                id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(
                            "competition",
                            "_id=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete(
                            "competition",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The request URI is used as given, so a change made through a single-row URI is reported
        // on that row's URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        // Mirrors delete, with values holding the new column contents; the result counts changed
        // rows and is zero when the filter matches nothing.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        String id;
        switch (uriType) {
            case ALL_PUZZLE_ID:
                rowsUpdated = sqlDB.update("puzzles",
                        values,
                        selection,
                        selectionArgs);
                break;
            case SINGLE_PUZZLE_ID:
                id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("puzzles",
                            values,
                            "_id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("puzzles",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;

            case ALL_GROUP_ID:
                rowsUpdated = sqlDB.update("competition",
                        values,
                        selection,
                        selectionArgs);
                break;

            case SINGLE_GROUP_ID:
                id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("competition",
                            values,
                            "_id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("competition",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

}
