/*
 * Names the competition table and its columns, so code that builds queries or rows uses a single
 * spelling of each.
 */
package com.obvero.logicalpuzzle.Methods.Database;

public class ScoreTable {
  public static final String TABLE_SCORE = "competition";

  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_PUZZLE = "puzzle";
  public static final String COLUMN_SCORE = "score";
  public static final String COLUMN_RANK = "rank";
}
