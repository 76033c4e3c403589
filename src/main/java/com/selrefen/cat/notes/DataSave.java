/*
 * Stores notes and categories in a local SQLite database and returns them as lists of string
 * arrays. All instances share one connection through the static db field. Each instance keeps its
 * own compiled insert statements and records in statementDb which connection they were compiled
 * on. Every data method first calls onResume, which reopens the connection after onPause or
 * onDestroy closed it and recompiles the statements when the connection has changed. The queries
 * treat stored times as yyyy-MM-dd-HH-mm-ss text, comparing them as strings or cutting yyyyMM and
 * yyyyMMdd keys out of them with substr.
 */
package com.selrefen.cat.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class DataSave
{
  private static final String NOTES_DATA = "saveNotes.db";
  /**
   * note_id is left out, so its INTEGER PRIMARY KEY column takes the new row id. The eight
   * placeholders follow the parameter order of insertNote(...).
   */
  private static final String INSERT_NOTE = "insert into " + DataSave.TABLE_NOTES + " (note_cat_id, note_text, note_insert_time, note_expire_time, note_checked, note_start_time, note_time_format_start, note_time_format_stop) values (?,?,?,?,?,?,?,?)";
  /**
   * OR REPLACE keys on cat_id, the primary key, so writing an existing id replaces its position
   * instead of failing.
   */
  private static final String INSERT_CATEGORY = "INSERT OR REPLACE INTO " + DataSave.TABLE_CATAGORIES + " (cat_id, cat_position) values (?,?)";
  private SQLiteStatement insertNote;
  private SQLiteStatement insertCategory;
  // The connection that insertNote and insertCategory were compiled on.
  private SQLiteDatabase statementDb;
  /**
   * Passed to SQLiteOpenHelper; raising it runs onUpgrade, which drops both tables.
   */
  private static final int DATABASE_VERSION = 1;
  static final String TABLE_NOTES = "cn_notes";
  static final String TABLE_CATAGORIES = "cn_categories";
  /**
   * Static, so closing it from any instance closes it for all, and the next data call on any
   * instance reopens it.
   */
  static SQLiteDatabase db;
  private OpenHelper openHelper;

  public DataSave(Context context)
  {
    openHelper = new OpenHelper(context);
    // An open shared connection is kept, so no earlier one is left open.
    if ((db == null) || (!db.isOpen())) db = openHelper.getWritableDatabase();
    // Compiled statements belong to this connection, so onResume rebuilds them whenever the
    // shared connection is another one.
    insertNote = db.compileStatement(INSERT_NOTE);
    insertCategory = db.compileStatement(INSERT_CATEGORY);
    statementDb = db;
  }

  /**
   * Returns the new note_id, or -1 when executeInsert throws. The arguments are bound before the
   * try block and bindString rejects null, so a null argument throws instead of returning -1. The
   * statement is reused, so each call overwrites the previous bindings.
   */
  public long insertNote( String  noteCatId, String  noteText, String  noteInsertTime,String  noteExpireTime,String  noteChecked, String  noteStartTime, String  noteTimeFormatStart, String  noteTimeFormatStop)
  {
	onResume();
    long l = -1;

    insertNote.bindString(1, noteCatId);
    insertNote.bindString(2, noteText);
    insertNote.bindString(3, noteInsertTime);
    insertNote.bindString(4, noteExpireTime);
    insertNote.bindString(5, noteChecked);
    insertNote.bindString(6, noteStartTime);
    insertNote.bindString(7, noteTimeFormatStart);
    insertNote.bindString(8, noteTimeFormatStop);
    
    try
    {
      l = insertNote.executeInsert();
    }catch (Exception e){}
    return l;
  }

  /**
   * Returns the row id of the written category, or -1 when the insert throws; an existing cat_id
   * is replaced, not duplicated.
   */
  public long insertOrReplaceCategory( String  catId,  String  catPosition)
  {
	onResume();
    long l = -1;

    insertCategory.bindString(1, catId);
    insertCategory.bindString(2, catPosition);
    try
    {
      l = insertCategory.executeInsert();
    }catch (Exception e){} ;
    return l;
  }

  /**
   * Changes only note_text of the row with the matching note_id, on a statement compiled fresh on
   * the current connection; the next three update methods follow the same pattern for other
   * columns.
   */
  public long updateNoteText( String  noteId,  String  noteText)
  {
	onResume();
    long l = 1;

    SQLiteStatement stmtUpdate = db.compileStatement("UPDATE " + TABLE_NOTES + " SET note_text=? WHERE note_id=?");

    stmtUpdate.bindString(1, noteText);
    stmtUpdate.bindString(2, String.valueOf(noteId));
    try
    {
      l = stmtUpdate.executeInsert();
    }catch (Exception e){}
    return l;
  }

  public long updateNoteTimeFormatStart( String  noteId,  String  noteTimeFormatStart)
  {
	onResume();
    long l = 1;

    SQLiteStatement stmtUpdate = db.compileStatement("UPDATE " + TABLE_NOTES + " SET note_time_format_start=? WHERE note_id=?");

    stmtUpdate.bindString(1, noteTimeFormatStart);
    stmtUpdate.bindString(2, String.valueOf(noteId));
    try
    {
      l = stmtUpdate.executeInsert();
    }catch (Exception e) {};

    return l;
  }

  public long updateNoteTimeFormatStop( String  noteId,  String  noteTimeFormatStop)
  {
	onResume();

    long l = 1;

    SQLiteStatement stmtUpdate = db.compileStatement("UPDATE " + TABLE_NOTES + " SET note_time_format_stop=? WHERE note_id=?");

    stmtUpdate.bindString(1, noteTimeFormatStop);
    stmtUpdate.bindString(2, String.valueOf(noteId));
    try
    {
      l = stmtUpdate.executeInsert();
    }catch (Exception e) {};

    return l;
  }

  public long updateNoteCategory( String  noteId, String  noteCatId)
  {
	onResume();

    long l = 1L;

    SQLiteStatement stmtUpdate = db.compileStatement("UPDATE " + TABLE_NOTES + " SET note_cat_id=? WHERE note_id=?");

    stmtUpdate.bindString(1, noteCatId);
    stmtUpdate.bindString(2, String.valueOf(noteId));
    try
    {
      l = stmtUpdate.executeInsert();
    }catch (Exception e) {};
    return l;
  }

  /**
   * Moves the start time only if it is not after the stored expire time, or if the expire time
   * holds the zero placeholder named in the clause. The text comparison orders correctly as long
   * as every field is zero-padded to a fixed width. Returns the count of changed rows, so 0 means
   * the note is missing or the new start is later than its end, and -1 means update threw.
   */
  public int updateNoteDateFrom( String  noteId, String  noteDate)
  {
	onResume();
    int l = -1;
    try
    {
      ContentValues args = new ContentValues();
      args.put("note_start_time", noteDate);
      l = db.update(
    		  TABLE_NOTES, 
    		  args, 
    		  "note_id=? AND ((? <= note_expire_time) OR note_expire_time = \"0000-00-00-00-00-00\")", 
    		  new String[] { String.valueOf(noteId), String.valueOf(noteDate) }
      );
    } catch (Exception e) {};
    return l;
  }

  /**
   * Sets the expire time only if it is not before the stored start time; returns 0 when the check
   * fails and -1 when update throws.
   */
  public int updateNoteDateTo( String  noteId, String  noteDate)
  {
	onResume();
    int l = -1;
    try
    {
      ContentValues args = new ContentValues();
      args.put("note_expire_time", noteDate);
      l = db.update(
    		  TABLE_NOTES, 
    		  args, 
    		  "note_id=? AND (? >= note_start_time)", 
    		  new String[] { String.valueOf(noteId), String.valueOf(noteDate) }
      );
    } catch (Exception e) {}
    return l;
  }
  /**
   * Writes note_expire_time with no check against the start time and returns the count of changed
   * rows.
   */
  public int deleteNoteDateTo( String  noteId, String  noteDate)
  {
	onResume();
    int l = 1;
    try
    {
      ContentValues args = new ContentValues();
      args.put("note_expire_time", noteDate);
      l = db.update(
    		  TABLE_NOTES, 
    		  args, 
    		  "note_id=?", 
    		  new String[] { String.valueOf(noteId) }
      );
    } catch (Exception e) {}
    return l;
  }

  /**
   * The value is bound as text; SQLite's INTEGER affinity stores a numeric string such as "1" as
   * an integer.
   */
  public long updateNoteCheck( String  noteId, String  noteChecked)
  {
	onResume();
    long l = 1;

    SQLiteStatement stmtUpdate = db.compileStatement("UPDATE " + TABLE_NOTES + " SET note_checked=? WHERE note_id=?");

    stmtUpdate.bindString(1, noteChecked);
    stmtUpdate.bindString(2, String.valueOf(noteId));
    try
    {
      l = stmtUpdate.executeInsert();
    }catch (Exception e) {}
    return l;
  }

  /**
   * Empties cn_notes only; the categories remain.
   */
  public void deleteAll()
  {
	  onResume();
      db.delete(TABLE_NOTES, null, null);
  }

  public List<String[]> selectAllNotes()
  {
    return selectAllNotes(null, "note_insert_time DESC");
  }

  /**
   * whereCond is raw SQL with no bound arguments and sort is an ORDER BY clause; null for either
   * means no filter or default order. Each entry holds nine strings in the order of the column
   * array, starting with note_id.
   */
  public List<String[]> selectAllNotes(String whereCond, String sort)
  {
	onResume();
    List<String[]> list = new ArrayList<String[]>();
    Cursor cursor = db.query(
    		TABLE_NOTES,
    		new String[] { "note_id", "note_cat_id", "note_text", "note_insert_time", "note_expire_time", "note_checked", "note_start_time", "note_time_format_start", "note_time_format_stop" },
    		whereCond,
    		null,
    		null,
    		null, 
    		sort
	);

    if (cursor.moveToFirst()) {
      do {
        String[] b1 = new String[9];
        b1[0] = cursor.getString(0);
        b1[1] = cursor.getString(1);
        b1[2] = cursor.getString(2);
        b1[3] = cursor.getString(3);
        b1[4] = cursor.getString(4);
        b1[5] = cursor.getString(5);
        b1[6] = cursor.getString(6);
        b1[7] = cursor.getString(7);
        b1[8] = cursor.getString(8);

        list.add(b1);
      }
      while (cursor.moveToNext());
    }
    if ((cursor != null) && (!cursor.isClosed())) {
      cursor.close();
    }

    return list;
  }


  /**
   * date is a yyyyMMdd key like the one DateFormat.getDateDBformat builds. A note matches when it
   * starts or ends on that day, or when the day lies strictly between its start and end and
   * neither end is the zero placeholder. SELECT * puts the nine table columns first, so each
   * ten-string entry ends with date_from at index 9.
   */
  public List<String[]> selectDateNotes( String  date)
  {
	onResume();

    List<String[]> list = new ArrayList<String[]>();

    // Characters 1-4, 6-7 and 9-10 of yyyy-MM-dd-HH-mm-ss give yyyyMMdd. All keys have eight
    // digits, so comparing them as text orders them like numbers.
    String selectQuery = "SELECT  *, substr(note_start_time,1,4) || substr(note_start_time,6,2) || substr(note_start_time,9,2)  AS date_from, substr(note_expire_time,1,4) || substr(note_expire_time,6,2) || substr(note_expire_time,9,2)  AS date_to FROM " +
            TABLE_NOTES + "\t\t\t\tWHERE date_from = ? OR date_to = ? OR (date_to > ?" +
            " AND date_from < ?" +
            " AND (date_to != '00000000' AND date_from != '00000000'));";

    String dateArg = String.valueOf(date);

    Cursor cursor = db.rawQuery(selectQuery, new String[] { dateArg, dateArg, dateArg, dateArg });

    if (cursor.moveToFirst())
    {
      do
      {
        String[] b1 = new String[10];
        b1[0] = cursor.getString(0);
        b1[1] = cursor.getString(1);
        b1[2] = cursor.getString(2);
        b1[3] = cursor.getString(3);
        b1[4] = cursor.getString(4);
        b1[5] = cursor.getString(5);
        b1[6] = cursor.getString(6);
        b1[7] = cursor.getString(7);
        b1[8] = cursor.getString(8);
        b1[9] = cursor.getString(9);

        list.add(b1);
      }
      while (cursor.moveToNext());
    }

    if ((cursor != null) && (!cursor.isClosed()))
    {

      cursor.close();

    }

    return list;
  }

  // Returns one entry per day of the month (index 0..lastDay): { "1" if a note falls on that day, else "0"; category id }
  public List<String[]> selectNotesInMonth(int year, int selectedMonth, int lastDay)
  {
    onResume();

    String temp_date = "";
    // Builds the month key: month 3 of year yyyy becomes yyyy03, and months above 9 are appended
    // as they are.
    if (selectedMonth > 9) {
      temp_date = temp_date + selectedMonth;
    }
    else {
      temp_date = temp_date + "0" + selectedMonth;
    }

    temp_date = year + temp_date;
    // The loop compares the notes' yyyyMM keys with this key, so a span across a year end matches.
    selectedMonth = Integer.parseInt(temp_date);

    List<String[]> list = new ArrayList<String[]>();
    // After SELECT * the extra columns sit at 9 selected_month_from, 10 selected_month_to, 11
    // mesic_start, 12 mesic_stop, 13 den_start and 14 den_stop. The loop reads 9, 10, 13 and 14
    // by position, so adding a table column shifts them.
    String selectQuery = "SELECT  *, substr(note_start_time,1,4) || substr(note_start_time,6,2)  AS selected_month_from, substr(note_expire_time,1,4) || substr(note_expire_time,6,2)  AS selected_month_to, substr(note_start_time,6,2) AS mesic_start, substr(note_expire_time,6,2) AS mesic_stop, substr(note_start_time,9,2) AS den_start, substr(note_expire_time,9,2) AS den_stop FROM " +
            TABLE_NOTES + " " +
            "WHERE selected_month_from = '" + temp_date + "' OR selected_month_to = '" + temp_date + "' OR (selected_month_to > '" +
            temp_date + "' AND selected_month_from < '" + temp_date + "'" +
            " AND (selected_month_to != '000000' AND selected_month_from != '000000'))" +
            " ORDER BY note_start_time, note_expire_time ASC" +
            ";";

    Cursor cursor = db.rawQuery(selectQuery, null);
    // Slot i stands for day i of the month, so the list has lastDay + 1 slots and slot 0 is
    // written only when a stored day field is 00.
    for(int i = 0; i <= lastDay; i++) {
      list.add(new String[] { "0", "0" });
    }
    if (cursor.moveToFirst())
    {
      do
      {
        // Rows arrive ordered by start, so where two notes share a day, the later note's category
        // overwrites the earlier one's.
        int mesic_start = Integer.parseInt(cursor.getString(9));
        int mesic_stop = Integer.parseInt(cursor.getString(10));
        int den_start = Integer.parseInt(cursor.getString(13));
        int den_stop = Integer.parseInt(cursor.getString(14));

        // A month key of 000000 parses to 0 and marks the placeholder end. With no real start only
        // the end day is marked, and with no real end only the start day is marked.
        if (mesic_start == 0) {
          list.set(den_stop, new String[] { "1", cursor.getString(1) });
        }
        else if (mesic_stop == 0) {
          list.set(den_start, new String[] { "1", cursor.getString(1) });
        }
        else {
          int i;
          // Four overlap cases: a span inside the month marks den_start..den_stop, one covering it
          // marks every day, one ending in it marks 1..den_stop, and one starting in it marks
          // den_start..lastDay. For example, a note from an earlier month ending on day 5 marks
          // days 1 to 5.
          if ((mesic_start == selectedMonth) && (mesic_stop == selectedMonth))
          {
            for (i = den_start; i <= den_stop; i++) {
              list.set(i, new String[] { "1", cursor.getString(1) });
            }
          }
          else if ((mesic_start < selectedMonth) && (mesic_stop > selectedMonth))
          {
            for (i = 1; i <= lastDay; i++) {
              list.set(i, new String[] { "1", cursor.getString(1) });
            }
          }
          else if ((mesic_start < selectedMonth) && (mesic_stop == selectedMonth))
          {
            for (i = 1; i <= den_stop; i++) {
              list.set(i, new String[] { "1", cursor.getString(1) });
            }
          }
          else if ((mesic_start == selectedMonth) && (mesic_stop > selectedMonth))
          {
            for (i = den_start; i <= lastDay; i++) {
              list.set(i, new String[] { "1", cursor.getString(1) });
            }
          }

        }
      }
      while (cursor.moveToNext());
    }

    if ((cursor != null) && (!cursor.isClosed()))
      cursor.close();

    return list;
  }

  /**
   * Every category as {cat_id, cat_position}, ordered by id.
   */
  public List<String[]> selectAllCateg() {
	onResume();
    List<String[]> list = new ArrayList<String[]>();
    Cursor cursor = db.query(TABLE_CATAGORIES, new String[] { "cat_id", "cat_position" }, null, null, null, null, "cat_id ASC");
    if (cursor.moveToFirst()) {
      do {
        String[] b1 = new String[2];
        b1[0] = cursor.getString(0);
        b1[1] = cursor.getString(1);

        list.add(b1);
      }
      while (cursor.moveToNext());
    }
    if ((cursor != null) && (!cursor.isClosed())) {
      cursor.close();
    }

    return list;
  }

  /**
   * Removes one note by note_id; the categories table is not touched.
   */
  public void deleteNote(int noteId) {
	  onResume();
    String whereClause = "note_id" + " = ?";
    String[] whereArgs = { noteId + "" };
    db.delete(TABLE_NOTES, whereClause, whereArgs); }

  /**
   * Removes all notes of a category but keeps the category row itself.
   */
  public void clearNotesByCatId(int catId) { onResume();
    String whereClause = "note_cat_id" + " = ?";
    String[] whereArgs = { catId + "" };
    db.delete(TABLE_NOTES, whereClause, whereArgs);
  }

  /**
   * onDestroy and onPause both close the shared connection. A later data call reopens it through
   * onResume, so the object stays usable.
   */
  public void onDestroy()
  {
     

    if ((db != null) && (db.isOpen()))
    {
      db.close();

    }
  }

  public void onPause()
  {
      if ((db != null) && (db.isOpen()))
    {
      db.close();

    }
  }

  public void onResume()
  {
      // Reopens only when the connection is closed, and recompiles only when the statements
      // belong to another connection, so repeated calls reuse the same connection and statements.
      if((db == null) || (!db.isOpen())) {
		db = openHelper.getWritableDatabase();
      }
      if (statementDb != db) {
	    insertNote = db.compileStatement(INSERT_NOTE);
	    insertCategory = db.compileStatement(INSERT_CATEGORY);
	    statementDb = db;
      }
  }

  /**
   * Creates both tables on first open, with columns matching the INSERT and query column lists
   * above.
   */
  private static class OpenHelper extends SQLiteOpenHelper
  {
    OpenHelper(Context context)
    {
      super(context, NOTES_DATA, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase database) {
      database.execSQL("CREATE TABLE cn_notes (note_id INTEGER PRIMARY KEY, note_cat_id INTEGER, note_text TEXT, note_insert_time TEXT, note_expire_time TEXT, note_checked INTEGER, note_start_time TEXT, note_time_format_start INT, note_time_format_stop INT)");
      database.execSQL("CREATE TABLE cn_categories (cat_id INTEGER PRIMARY KEY, cat_position INTEGER)");
    }

    /**
     * On a version increase both tables are dropped, losing every note and category, and then
     * recreated empty.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      database.execSQL("DROP TABLE IF EXISTS cn_notes");
      database.execSQL("DROP TABLE IF EXISTS cn_categories");
      onCreate(database);
    }
  }
}
