/*
 * Opens the puzzles.db database through SQLiteAssetHelper, which supplies it from the app's
 * packaged assets, at version 1 with the default cursor factory.
 */
package com.obvero.logicalpuzzle.Methods.Database;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class PuzzleDb extends SQLiteAssetHelper{
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "puzzles.db";

    public PuzzleDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
}
