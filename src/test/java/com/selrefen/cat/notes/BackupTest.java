/*
 * Exercises backup export and import through CatNotes menus, long presses and view intents, with
 * files written under external storage. Notes are seeded with the AppTest helpers and the activity
 * is driven. The results are read back from the backup folders, the latest AlertDialog, the
 * started intents and the database. A backup file has four header lines (the name, a stamp, a
 * blank line and the column names), followed by one semicolon-separated row per note, as HEADER
 * shows.
 */
package com.selrefen.cat.notes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BackupTest extends AppTest {

  /**
   * The second line is a stamp; tests replace its year to make one backup older or newer than
   * another, and that decides which one import offers.
   */
  static final String HEADER = "CatNotes\n2030-01-01-12-00-00\n\ncategory;text;start;end;create;checked\n";

  static File folder(String path) {
    return new File(Environment.getExternalStorageDirectory(), path);
  }

  static File write(File dir, String name, String text) throws IOException {
    dir.mkdirs();
    File file = new File(dir, name);
    try (FileWriter writer = new FileWriter(file)) {
      writer.write(text);
    }
    return file;
  }

  static List<String> lines(File file) throws IOException {
    return Files.readAllLines(file.toPath());
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String message() {
    return shadowOf(dialog()).getMessage().toString();
  }

  /**
   * Idles the main looper after the click, so anything the click posted has run before the next
   * assertion.
   */
  static void answer(int button) {
    dialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Unwraps the chooser that carries the ACTION_SEND intent, asserting both actions on the way.
   */
  static Intent sent(Intent chooser) {
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send;
  }

  static void addSampleNotes() {
    // The text holds a semicolon, a tab and a newline to exercise escaping; the start has format 2
    // and the end format 1.
    addNote("2", "a;b\tc\nd", "2020-01-01-10-00-00", "2030-05-01-08-00-00", "2", "2030-05-02-00-00-00", "1");
    addNote("0", "plain", "2020-01-02-10-00-00");
    // Marks the note with id "2", the second one inserted ("plain"), as checked; the export shows
    // it as T and the other as F.
    new DataSave(app()).updateNoteCheck("2", "1");
  }

  @Test
  public void exportWritesEveryNoteAndOffersToSendTheFile() throws IOException {
    notFirstRun();
    addSampleNotes();
    CatNotes activity = start();
    shadowOf(activity).clickMenuItem(R.id.export_backup);
    File[] files = folder(Backup.SD_BACKUP_PATH).listFiles();
    assertEquals(1, files.length);
    // Name pattern: CatNotes_, a four-digit group, four two-digit groups joined by underscores,
    // then .cat.
    assertTrue(files[0].getName().matches("CatNotes_\\d{4}(_\\d\\d){4}\\.cat"));
    List<String> lines = lines(files[0]);
    // Index 1 is skipped because it holds the export stamp. Expected escaping: a semicolon becomes
    // \s, a tab \t and a newline \n. A format-2 start is written whole, a format-1 end as its date
    // part only, and a format-0 date as 0. Category 0 is written as CAT and 2 as WORK.
    assertEquals(asList("CatNotes", "", "category;text;start;end;create;checked",
        "CAT;plain;0;0;2020-01-02-10-00-00;T", "WORK;a\\sb\\tc\\nd;2030-05-01-08-00-00;2030-05-02;2020-01-01-10-00-00;F"),
        asList(lines.get(0), lines.get(2), lines.get(3), lines.get(4), lines.get(5)));

    // Accepting the dialog shown after export starts a chooser whose send intent streams the
    // exported file.
    answer(DialogInterface.BUTTON_POSITIVE);
    Intent send = sent(shadowOf(activity).getNextStartedActivity());
    assertEquals(Uri.fromFile(files[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void longPressedNoteIsSentAsItsOwnFile() throws IOException {
    notFirstRun();
    addSampleNotes();
    CatNotes activity = start();
    ((ViewGroup) activity.findViewById(R.id.LayoutDyn)).getChildAt(1).performLongClick();
    File[] files = folder(Backup.SD_SEND_PATH).listFiles();
    assertEquals(1, files.length);
    List<String> lines = lines(files[0]);
    // Four header lines plus one note row.
    assertEquals(5, lines.size());
    assertEquals("WORK;a\\sb\\tc\\nd;2030-05-01-08-00-00;2030-05-02;2020-01-01-10-00-00;F", lines.get(4));
    assertEquals(Uri.fromFile(files[0]), sent(shadowOf(activity).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void importOffersNewestBackupAndCountsAddedSameAndCorrupted() throws IOException {
    notFirstRun();
    addSampleNotes();
    CatNotes activity = start();
    shadowOf(activity).clickMenuItem(R.id.export_backup);
    // This Downloads backup carries an older stamp than the fresh export, so import offers the
    // export instead.
    write(folder(Environment.DIRECTORY_DOWNLOADS), "old.cat", HEADER.replace("2030", "2000") + "HOME;old;0;0;2020-01-03-10-00-00;F\n");

    shadowOf(activity).clickMenuItem(R.id.import_backup);
    assertEquals(activity.getString(R.string.backup_import_found_backup), shadowOf(dialog()).getTitle().toString());
    // The message starts with the offered file's path and ends with its note count.
    assertTrue(message().startsWith(folder(Backup.SD_BACKUP_PATH).getPath()));
    assertTrue(message().endsWith(activity.getString(R.string.backup_import_notes_count) + " 2"));
    answer(DialogInterface.BUTTON_POSITIVE);
    // Both exported notes are already stored, so none is added and the store still holds two.
    assertEquals("Added: 0\nAlready there: 2\nCorrupted: 0\n", message());
    assertEquals(2, notes().size());

    // GIFT is valid, escapes \r as well, and has a date-only start. NOTE lacks the checked column
    // and PACK has a create value that is not a stamp, so both are corrupted. Rows are numbered
    // from 0 after the header, hence "1,2,".
    String rows = "GIFT;x\\sy\\tz\\nw\\r;2030-05-01;0;2020-01-04-10-00-00;T\nNOTE;missing;0;0;2020-01-05-10-00-00\nPACK;bad create;0;0;yesterday;F\n";
    // The newer stamp makes this received file outrank the export.
    write(folder(Backup.SD_RECEIVED_PATH), "new.cat", HEADER.replace("2030", "2040") + rows);
    shadowOf(activity).clickMenuItem(R.id.import_backup);
    answer(DialogInterface.BUTTON_POSITIVE);
    assertEquals("Added: 1\nAlready there: 0\nCorrupted: 2\n\nCorrupted rows: 1,2,", message());
    String[] gift = note("x;y\tz\nw\r");
    // GIFT is stored as category 10. The date-only start is padded with a zero time and gets
    // format 1, the 0 end becomes ZERO with format 0, and T becomes checked "1".
    assertEquals(asList("10", "2030-05-01-00-00-00", "1", ZERO, "0", "1"), asList(gift[1], gift[6], gift[7], gift[4], gift[8], gift[5]));
    assertTrue(rows(activity).contains("x;y\tz\nw\r"));
  }

  @Test
  public void withoutBackupsPickerCopiesPickedContentAndOffersIt() throws IOException {
    notFirstRun();
    CatNotes activity = start();
    // With no backup file present, import falls back to an ACTION_GET_CONTENT picker started for a
    // result.
    shadowOf(activity).clickMenuItem(R.id.import_backup);
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

    Uri picked = Uri.parse("content://downloads/picked");
    // The resolver answers the picked URI with a cursor giving its display name and a stream
    // giving the backup text.
    RoboCursor name = new RoboCursor();
    name.setColumnNames(asList("_display_name"));
    name.setResults(new Object[][] {{"picked.cat"}});
    shadowOf(activity.getContentResolver()).setCursor(picked, name);
    shadowOf(activity.getContentResolver()).registerInputStream(picked,
        new ByteArrayInputStream((HEADER + "IDEA;picked;0;0;2020-01-06-10-00-00;F\n").getBytes()));
    shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));

    // The picked content is copied into SD_RECEIVED_PATH under its display name and then offered
    // under its own dialog title.
    File copy = new File(folder(Backup.SD_RECEIVED_PATH), "picked.cat");
    assertEquals("IDEA;picked;0;0;2020-01-06-10-00-00;F", lines(copy).get(4));
    assertEquals(activity.getString(R.string.backup_import_picked_backup), shadowOf(dialog()).getTitle().toString());
    answer(DialogInterface.BUTTON_POSITIVE);
    // IDEA is expected to import as category 9.
    assertEquals("9", note("picked")[1]);
  }

  @Test
  public void viewedCatFileIsOfferedAndOtherFileIsRefused() throws IOException {
    notFirstRun();
    // A .cat file without the backup header is refused with a toast, and no dialog appears.
    File other = write(folder(Environment.DIRECTORY_DOWNLOADS), "list.cat", "milk\neggs\n");
    start(CatNotes.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
    assertEquals(app().getString(R.string.backup_import_mime_error), ShadowToast.getTextOfLatestToast());
    assertNull(dialog());

    File backup = write(folder(Environment.DIRECTORY_DOWNLOADS), "mail.cat", HEADER + "MEET;viewed;0;0;2020-01-07-10-00-00;F\n");
    // A file with the header, opened through ACTION_VIEW, is offered straight away with its path
    // at the start of the message.
    start(CatNotes.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup)));
    assertTrue(message().startsWith(backup.getPath()));
    answer(DialogInterface.BUTTON_POSITIVE);
    assertNotNull(note("viewed"));
  }
}
