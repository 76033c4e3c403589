/*
 * Drives the main CatNotes screen through its views and menu and checks the outcome in the
 * database and in the drawn rows. Notes are seeded straight into storage with the AppTest helpers
 * before start(), so each activity reads them when it is created. Results from the category
 * dialog, the calendar and the settings screen flow back through answer. Many views are found by
 * plain numeric ids, and an open note's header holds its category, start, end, check, edit and
 * delete buttons in that order.
 */
package com.selrefen.cat.notes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class CatNotesTest extends AppTest {

  @Test
  public void typedNoteIsStoredWithCategoryAndDrawnFirst() {
    notFirstRun();
    addNote("2", "older", "2020-01-01-10-00-00");
    CatNotes activity = start();
    type(activity, "buy milk");
    // The view with id 1 stores the typed text with category "1" and an added stamp of six
    // dash-joined fields; the new note is drawn above the older one.
    activity.findViewById(1).performClick();

    String[] row = notes().get(0);
    assertEquals("buy milk", row[2]);
    assertEquals("1", row[1]);
    assertTrue(row[3].matches("\\d{4}(-\\d\\d){5}"));
    assertEquals(asList("buy milk", "older"), rows(activity));

    // Text made only of spaces is not stored.
    type(activity, "   ");
    activity.findViewById(2).performClick();
    assertEquals(2, notes().size());

    // One DataSave pauses and another opens the shared connection before the first stores again.
    DataSave paused = new DataSave(app());
    paused.onPause();
    new DataSave(app());
    paused.insertNote("4", "after pause", "2020-01-02-10-00-00", ZERO, "0", ZERO, "0", "0");
    assertNotNull(note("after pause"));
  }

  @Test
  public void categoryTapFiltersAndBarSortsAndFilters() {
    notFirstRun();
    addNote("1", "home", "2020-01-01-10-00-00");
    addNote("2", "work", "2020-01-02-10-00-00");
    addNote("3", "trip", "2020-01-03-10-00-00", "2030-05-01-00-00-00", "1", ZERO, "0");
    CatNotes activity = start();
    // Rows are drawn newest-added first.
    assertEquals(asList("trip", "work", "home"), rows(activity));

    // Tapping category 1 filters to its notes, and tapping it again shows all of them.
    activity.findViewById(1).performClick();
    assertEquals(asList("home"), rows(activity));
    activity.findViewById(1).performClick();
    assertEquals(asList("trip", "work", "home"), rows(activity));

    // View 103 switches the order to oldest first.
    activity.findViewById(103).performClick();
    assertEquals(asList("home", "work", "trip"), rows(activity));
    // Repeated clicks on view 104 step through dated notes only, undated only, and all.
    activity.findViewById(104).performClick();
    assertEquals(asList("trip"), rows(activity));
    activity.findViewById(104).performClick();
    assertEquals(asList("home", "work"), rows(activity));
    activity.findViewById(104).performClick();
    assertEquals(asList("home", "work", "trip"), rows(activity));
  }

  @Test
  public void dayViewShowsTodayPickedDayAndNeighbours() {
    notFirstRun();
    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-00-00-00";
    addNote("1", "today", "2020-01-01-10-00-00", today, "1", today, "1");
    // The picked day lies in the other half of the month, so it never equals today.
    int picked = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= 14 ? 20 : 5;
    addNote("2", "picked", "2020-01-02-10-00-00", day(picked), "1", day(picked), "1");
    addNote("3", "undated", "2020-01-03-10-00-00");
    CatNotes activity = start();

    // A long press on view 102 shows only today's notes.
    activity.findViewById(102).performLongClick();
    assertEquals(asList("today"), rows(activity));
    type(activity, "now");
    // A note added while today's view is shown gets today as its start and end, both with format
    // 1.
    activity.findViewById(1).performClick();
    assertEquals(asList(today, "1", today, "1"), asList(note("now")[6], note("now")[7], note("now")[4], note("now")[8]));
    // A plain click on view 102 leaves the day view and lists all notes, newest added first.
    activity.findViewById(102).performClick();
    assertEquals(asList("now", "undated", "picked", "today"), rows(activity));

    // In the full list, view 102 opens the calendar, and the day picked there becomes the shown
    // day.
    activity.findViewById(102).performClick();
    answer(activity, CatNotesCalendar.class, calendar -> clickDay(calendar, picked, false));
    assertEquals(asList("picked"), rows(activity));
    // In this view, 103 leaves no rows and 104 brings the picked note back.
    activity.findViewById(103).performClick();
    assertEquals(asList(), rows(activity));
    activity.findViewById(104).performClick();
    assertEquals(asList("picked"), rows(activity));

    type(activity, "pack");
    // View 7 adds the typed note dated to the shown day and arms an alarm at that day's stamp,
    // keyed by the note's added time.
    activity.findViewById(7).performClick();
    String[] pack = note("pack");
    assertEquals(asList(day(picked), "1", day(picked), "1"), asList(pack[6], pack[7], pack[4], pack[8]));
    assertTrue(rows(activity).contains("pack"));
    AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    boolean found = false;
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      found |= pack[3].equals(intent.getStringExtra("casPridani"))
          && alarm.triggerAtTime == new DateFormat(day(picked), false, app()).getCalendar().getTimeInMillis();
    }
    assertTrue(found);
  }

  @Test
  public void openNoteIsCheckedEditedClearedRecategorisedAndDeleted() {
    notFirstRun();
    addNote("1", "walk", "2020-01-01-10-00-00", "2030-05-01-08-00-00", "2", "2030-05-02-00-00-00", "1");
    CatNotes activity = start();
    open(activity, 0);
    // Header child 3 marks the note as checked.
    header(activity, 0).getChildAt(3).performClick();
    assertEquals("1", note("walk")[5]);

    // Edit opens an EditText with id 12345 whose sibling at index 1 confirms; the checked flag
    // survives the edit.
    header(activity, 0).getChildAt(4).performClick();
    EditText edit = activity.findViewById(12345);
    edit.setText("run");
    ((ViewGroup) edit.getParent()).getChildAt(1).performClick();
    assertEquals("1", note("run")[5]);

    // Long presses on the start and end buttons clear both dates back to ZERO with format 0.
    header(activity, 0).getChildAt(1).performLongClick();
    header(activity, 0).getChildAt(2).performLongClick();
    String[] run = note("run");
    assertEquals(asList(ZERO, "0", ZERO, "0"), asList(run[6], run[7], run[4], run[8]));

    header(activity, 0).getChildAt(0).performClick();
    // Picking view 5 in the category dialog stores category 5.
    answer(activity, ChangeCategoryDialog.class, dialog -> dialog.findViewById(5).performClick());
    assertEquals("5", note("run")[1]);

    // The note is opened again before deleting; the first delete click keeps it, and only the
    // second removes it.
    open(activity, 0);
    header(activity, 0).getChildAt(5).performClick();
    assertNotNull(note("run"));
    header(activity, 0).getChildAt(5).performClick();
    assertNull(note("run"));
    assertEquals(asList(), rows(activity));
  }

  @Test
  public void longPressedCategorySwapsWithChosenOneAcrossRestarts() {
    notFirstRun();
    CatNotes activity = start();
    // A long press on category 1 opens the dialog with 1 shown pressed; choosing 3 swaps their
    // places in the top row.
    activity.findViewById(1).performLongClick();
    answer(activity, ChangeCategoryDialog.class, dialog -> {
      assertEquals(R.drawable.cathegory_home_pressed, background(dialog.findViewById(1)));
      assertEquals(R.drawable.button_shopping, background(dialog.findViewById(3)));
      dialog.findViewById(3).performClick();
    });
    // The swap is stored, so a fresh start shows the same order.
    for (CatNotes shown : asList(activity, start())) {
      ViewGroup top = shown.findViewById(R.id.radek1);
      assertEquals(asList(3, 2, 1, 4, 5), asList(top.getChildAt(0).getId(), top.getChildAt(1).getId(),
          top.getChildAt(2).getId(), top.getChildAt(3).getId(), top.getChildAt(4).getId()));
    }
  }

  @Test
  public void deleteCheckModeAppliesMarksOnOk() {
    notFirstRun();
    addNote("1", "old", "2020-01-01-10-00-00");
    addNote("2", "new", "2020-01-02-10-00-00");
    CatNotes activity = start();
    shadowOf(activity).clickMenuItem(R.id.delete_mode);
    ViewGroup list = activity.findViewById(R.id.LayoutDyn);
    ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
    ((ViewGroup) list.getChildAt(1)).getChildAt(3).performClick();
    list.getChildAt(2).performClick();
    assertNull(note("new"));
    assertEquals("1", note("old")[5]);

    shadowOf(activity).clickMenuItem(R.id.normal_mode);
    // Leaving the mode enables input again, and an opened note gets header id 201 as usual.
    assertTrue(activity.findViewById(R.id.editText1).isEnabled());
    open(activity, 0);
    assertEquals(201, header(activity, 0).getId());
  }

  @Test
  public void firstRunMakesTutorialAndFoldersAndNewVersionShowsNews() {
    // Without notFirstRun, the first start stores eight tutorial notes, creates the three backup
    // folders and starts no other activity.
    CatNotes activity = start();
    assertEquals(8, notes().size());
    for (String folder : asList(Backup.SD_BACKUP_PATH, Backup.SD_SEND_PATH, Backup.SD_RECEIVED_PATH)) {
      assertTrue(new File(Environment.getExternalStorageDirectory(), folder).isDirectory());
    }
    assertEquals(asList(), started(activity));

    // A second start adds no notes.
    assertEquals(asList(), started(start()));
    assertEquals(8, notes().size());
    // An older stored version name makes the next start launch NewVersionDialog, which shows news
    // and stores the current name.
    prefs().edit().putString("last_version_name", "0.9").commit();
    Activity news = start(NewVersionDialog.class, startedFor(start(), NewVersionDialog.class));
    assertTrue(((TextView) news.findViewById(R.id.NewsText)).length() > 0);
    assertEquals("1.0", prefs().getString("last_version_name", null));
  }

  @Test
  public void gomokuDialogOpensForThreeUserNotesUntilNeverShowAgain() {
    notFirstRun();
    // The prompt starts only once three user notes exist; closing it with never-show-again keeps
    // it away on later starts.
    prefs().edit().putBoolean("gomokudialog", true).commit();
    addNote("1", "a", "2020-01-01-10-00-00");
    addNote("2", "b", "2020-01-02-10-00-00");
    assertNull(startedFor(start(), GomokuDialog.class));
    addNote("3", "c", "2020-01-03-10-00-00");
    Intent gomoku = startedFor(start(), GomokuDialog.class);
    Activity dialog = start(GomokuDialog.class, gomoku);
    dialog.findViewById(R.id.close_never_show_again).performClick();
    assertTrue(dialog.isFinishing());
    assertNull(startedFor(start(), GomokuDialog.class));
  }

  @Test
  public void notificationExtraOpensItsNoteInViewAsATapDoes() {
    notFirstRun();
    // Eleven notes make the list taller than the scroll view, so reaching a note needs scrolling.
    for (int i = 10; i <= 20; i++) {
      addNote("1", "note " + i, "2020-01-" + i + "-10-00-00");
    }
    // The casPridani extra names the newest note's added stamp; that note is drawn first and open,
    // with header id 201 against 200 for a closed one.
    CatNotes activity = start(CatNotes.class, new Intent(app(), CatNotes.class).putExtra("casPridani", "2020-01-20-10-00-00"));
    ViewGroup list = activity.findViewById(R.id.LayoutDyn);
    assertEquals(201, ((ViewGroup) list.getChildAt(0)).getChildAt(0).getId());
    assertEquals(200, ((ViewGroup) list.getChildAt(1)).getChildAt(0).getId());
    assertHeaderInView(activity, 0);

    // Opening a note by tap also scrolls its header into view.
    open(activity, 1);
    assertHeaderInView(activity, 1);
  }

  static void assertHeaderInView(CatNotes activity, int row) {
    // A second of idling lets any delayed scroll finish before positions are read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    ScrollView scroll = activity.findViewById(R.id.scrollView1);
    View note = ((ViewGroup) activity.findViewById(R.id.LayoutDyn)).getChildAt(row);
    View header = header(activity, row);
    // The header's top within the scrolled content is the row's top plus the header's top inside
    // the row.
    int top = note.getTop() + header.getTop();
    // The content must be taller than the scroll view, or the visibility check would pass without
    // any scrolling.
    assertTrue(scroll.getHeight() < ((View) note.getParent()).getHeight());
    // The whole header must lie inside the visible window, from scrollY to scrollY plus the
    // height.
    assertTrue(top >= scroll.getScrollY() && top + header.getHeight() <= scroll.getScrollY() + scroll.getHeight());
  }

  @Test
  public void rotationKeepsDraftAndNoteBeingEdited() {
    notFirstRun();
    addNote("1", "note", "2020-01-01-10-00-00");
    ActivityController<CatNotes> controller = Robolectric.buildActivity(CatNotes.class).setup();
    CatNotes activity = controller.get();
    type(activity, "draft");
    open(activity, 0);
    header(activity, 0).getChildAt(4).performClick();
    ((EditText) activity.findViewById(12345)).setText("half edited");
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    // The same instance survives the orientation change, so the draft and the half-edited text
    // remain.
    assertSame(activity, controller.get());
    assertEquals("draft", ((EditText) activity.findViewById(R.id.editText1)).getText().toString());
    assertEquals("half edited", ((EditText) activity.findViewById(12345)).getText().toString());

    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-00-00-00";
    // The today note gets an earlier added time, yet the day view still shows it alone.
    addNote("2", "today", "2020-01-01-09-00-00", today, "1", today, "1");
    controller = Robolectric.buildActivity(CatNotes.class).setup();
    activity = controller.get();
    // Both the day view and the open note remain after rotation.
    activity.findViewById(102).performLongClick();
    open(activity, 0);
    controller.configurationChange(landscape);
    assertEquals(asList("today"), rows(activity));
    assertEquals(201, header(activity, 0).getId());
  }

  @Test
  public void settingsReturnOkAndChangedDateOrderApplies() {
    notFirstRun();
    CatNotes activity = start();
    shadowOf(activity).clickMenuItem(R.id.settings);
    // Finishing Settings after changing pref_dayFirst should put the day first in the date shown
    // on view 102.
    answer(activity, Settings.class, settings -> {
      prefs().edit().putBoolean("pref_dayFirst", true).commit();
      settings.finish();
    });
    assertEquals(new SimpleDateFormat("E d.M.y").format(new Date()), ((Button) activity.findViewById(102)).getText());
  }

  @Test
  public void helpOpensFacebookPage() {
    notFirstRun();
    CatNotes activity = start();
    shadowOf(activity).clickMenuItem(R.id.help);
    Activity help = start(Help.class, startedFor(activity, Help.class));
    ViewGroup content = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
    ViewGroup column = (ViewGroup) content.getChildAt(0);
    // The last item of Help's first column opens a web page through ACTION_VIEW.
    column.getChildAt(column.getChildCount() - 1).performClick();
    Intent page = shadowOf(help).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertTrue(page.getDataString().contains("facebook"));
  }
}
