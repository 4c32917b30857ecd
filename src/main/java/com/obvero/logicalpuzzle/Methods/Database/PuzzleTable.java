/*
 * Holds the name of the puzzles table and its column names, which are used as ContentValues keys
 * when rows are written.
 */
package com.obvero.logicalpuzzle.Methods.Database;

public class PuzzleTable {

   public static final String TABLE_PUZZLE = "puzzles";

    /**
     * _id is the key name that Android cursor adapters expect for row ids.
     */
    public static final String COLUMN_ID = "_id";


    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_QUESTION = "question";
    public static final String COLUMN_HINT = "hint";
    public static final String COLUMN_ANSWER = "answer";
    public static final String COLUMN_SOLUTION = "solution";
    public static final String COLUMN_IS_LIKED = "is_liked";
    public static final String COLUMN_PUZZLE_TYPE = "puzzle_type";
    public static final String COLUMN_DRAWABLE = "drawable";
    public static final String COLUMN_TIME_NEEDED = "time_needed";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_QUESTION_IMAGE = "question_image";
    public static final String COLUMN_OPTIONS_IMAGE = "options_image";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_IS_SEEN = "is_seen";
    public static final String COLUMN_RATING = "rating";

    /**
     * These are stored values, not column keys. UpdateService copies type and puzzle_type from the
     * server as sent, so a row matches these only when the server sends exactly these strings.
     */
    public static final String PUZZLE_TYPE_TEXT = "text";
    public static final String COLUMN_TYPE_IMAGE_Q_IMAGE_A = "imqa";
    public static final String COLUMN_TYPE_IMAGE_Q = "imq";

}
