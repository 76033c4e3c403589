/*
 * Drives CatNotesCalendar, the alarm-started Notification activity and CatNotesWidget, and checks
 * what they draw, store and schedule. Calendars are started either directly with a type, a note id
 * and a position, or through CatNotes so that their result flows back. Alarms are armed with
 * CatNotes.setTimerForNote and read from the shadow AlarmManager; their saved intents are then
 * started to see which notification is posted. Days come from the current month, so expectations
 * are built with day() and dayOfMonth() rather than fixed stamps.
 */
package com.selrefen.cat.notes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class CalendarTest extends AppTest {

  /**
   * The note id travels as a string extra. Type 0 shows the plain month, and the tests below use
   * type 1 to set a note's start and type 2 its end.
   */
  static CatNotesCalendar calendar(int type, long noteId) {
    Intent intent = new Intent(app(), CatNotesCalendar.class).putExtra("typKalendare", type)
        .putExtra("note_id", "" + noteId).putExtra("layout_note_pos", 0);
    return start(CatNotesCalendar.class, intent);
  }

  /**
   * Blank cells before day 1 have no children, so counting the leading empty cells in the first
   * row gives the offset.
   */
  static int blanksBeforeFirstDay(Activity calendar) {
    LinearLayout first = calendar.findViewById(R.id.radek1);
    int blanks = 0;
    while (((ViewGroup) first.getChildAt(blanks)).getChildCount() == 0) {
      blanks++;
    }
    return blanks;
  }

  static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
    return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
  }

  /**
   * Keeps the yyyy-MM-dd part of day(day) and appends the given time suffix; day 20 with
   * "-09-05-00" gives that day of this month at 09:05.
   */
  static String dayOfMonth(int day, String time) {
    return day(day).substring(0, 10) + time;
  }

  @Test
  public void monthGridMarksNoteDaysAndTodayAndCrossesYearEnds() {
    // A single-day category-2 note on day 10 should give that cell the button_prace background,
    // while day 11 keeps button_day.
    addNote("2", "work", "2020-01-01-10-00-00", dayOfMonth(10, "-00-00-00"), "1", dayOfMonth(10, "-00-00-00"), "1");
    int year = Calendar.getInstance().get(Calendar.YEAR);
    // A category-3 note runs from late December into the following January, so its marks must
    // cross the year boundary.
    addNote("3", "trip", "2020-01-02-10-00-00", year + "-12-28-00-00-00", "1", (year + 1) + "-01-03-00-00-00", "1");
    CatNotesCalendar calendar = calendar(0, 0);
    assertEquals(R.drawable.button_prace, background(cell(calendar, 10).getChildAt(0)));
    assertEquals(R.drawable.button_day, background(cell(calendar, 11).getChildAt(0)));
    // Today's cell carries a fourth child, the marker, besides the button, shade and number.
    assertEquals(4, cell(calendar, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).getChildCount());

    Calendar now = Calendar.getInstance();
    TextView title = calendar.findViewById(R.id.dnes);
    for (int i = 0; i < 12; i++) {
      calendar.findViewById(R.id.buttonRight).performClick();
    }
    // Twelve forward steps reach the same month a year ahead; the title shows the 1-based month, a
    // dot and the year.
    assertEquals((now.get(Calendar.MONTH) + 1) + "." + (now.get(Calendar.YEAR) + 1), title.getText().toString());
    // The day-10 note belongs to this month only, so the same day a year on stays plain.
    assertEquals(R.drawable.button_day, background(cell(calendar, 10).getChildAt(0)));
    for (int i = 0; i < 24; i++) {
      calendar.findViewById(R.id.buttonLeft).performClick();
    }
    assertEquals((now.get(Calendar.MONTH) + 1) + "." + (now.get(Calendar.YEAR) - 1), title.getText().toString());

    // From month m of last year, 23 - m forward steps reach month 23 counted from last year's
    // January, which is this year's December.
    for (int i = now.get(Calendar.MONTH); i < 23; i++) {
      calendar.findViewById(R.id.buttonRight).performClick();
    }
    assertEquals("12." + year, title.getText().toString());
    // Both ends of the span are marked: day 28 in December and day 3 in January, while the days
    // just outside stay plain.
    assertEquals(R.drawable.button_shopping, background(cell(calendar, 28).getChildAt(0)));
    assertEquals(R.drawable.button_day, background(cell(calendar, 27).getChildAt(0)));
    calendar.findViewById(R.id.buttonRight).performClick();
    assertEquals(R.drawable.button_shopping, background(cell(calendar, 3).getChildAt(0)));
    assertEquals(R.drawable.button_day, background(cell(calendar, 4).getChildAt(0)));
  }

  @Test
  public void weekStartingMondayMovesFirstDay() {
    Calendar first = Calendar.getInstance();
    first.set(Calendar.DAY_OF_MONTH, 1);
    // DAY_OF_WEEK is 1 for Sunday, so with Sunday-first weeks the number of blanks is that value
    // minus 1.
    int sundayFirst = first.get(Calendar.DAY_OF_WEEK) - 1;
    assertEquals(sundayFirst, blanksBeforeFirstDay(calendar(0, 0)));
    prefs().edit().putBoolean("pref_startsMonday", true).commit();
    // Starting on Monday moves each weekday one place earlier and wraps Sunday to 6, so a Sunday
    // first gives 0 blanks before and 6 after.
    assertEquals((sundayFirst + 6) % 7, blanksBeforeFirstDay(calendar(0, 0)));
  }

  /** Picks a time in the TimePickerFragment that the calendar shows and confirms it. */
  static void pickTime(CatNotesCalendar calendar, int hour, int minute) {
    // The picker is a fragment shown by pending main-thread work, so the looper is idled before it
    // is looked up by tag.
    shadowOf(Looper.getMainLooper()).idle();
    TimePickerFragment picker = (TimePickerFragment) calendar.getSupportFragmentManager().findFragmentByTag("timePicker");
    TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
    dialog.updateTime(hour, minute);
    dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void startTimeFromPickerIsStoredReturnedAndArmed() {
    notFirstRun();
    addNote("4", "dentist", "2020-01-01-10-00-00");
    CatNotes activity = start();
    open(activity, 0);
    // Header child 1 is the start button; it opens the calendar for a result, which answer hands
    // back to CatNotes.
    header(activity, 0).getChildAt(1).performClick();
    answer(activity, CatNotesCalendar.class, calendar -> {
      // A plain click on a day asks for a time; confirming 9:05 stores a timed start with format 2
      // and finishes the calendar.
      clickDay(calendar, 20, false);
      pickTime((CatNotesCalendar) calendar, 9, 5);
      assertTrue(calendar.isFinishing());
    });
    String start = dayOfMonth(20, "-09-05-00");
    String[] dentist = note("dentist");
    assertEquals(asList(start, "2"), asList(dentist[6], dentist[7]));
    boolean armed = false;
    // Looks for an alarm aimed at Notification that carries the note's added stamp in casPridani
    // and fires at the new start, converted to millis with DateFormat.
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      armed |= "2020-01-01-10-00-00".equals(intent.getStringExtra("casPridani"))
          && alarm.triggerAtTime == new DateFormat(start, false, app()).getCalendar().getTimeInMillis()
          && Notification.class.getName().equals(intent.getComponent().getClassName());
    }
    assertTrue(armed);
    // All six header buttons remain, so the note is still drawn open after the result.
    assertEquals(6, header(activity, 0).getChildCount());
  }

  @Test
  public void longPressStoresDateOnlyWithTheCommonLayout() {
    long id = addNote("4", "trip", "2020-01-01-10-00-00");
    CatNotesCalendar calendar = calendar(2, id);
    // A long press stores only the date, with format 1, and returns it in date_final without
    // asking for a time.
    clickDay(calendar, 12, true);
    String end = dayOfMonth(12, "-00-00-00");
    assertEquals(asList(end, "1"), asList(note("trip")[4], note("trip")[8]));
    assertEquals(end, shadowOf(calendar).getResultIntent().getStringExtra("date_final"));
    assertTrue(calendar.isFinishing());
  }

  @Test
  public void startAfterEndAndEndBeforeStartAreRefused() {
    // The note runs from day 10 to day 15 of this month.
    long id = addNote("4", "fair", "2020-01-01-10-00-00", dayOfMonth(10, "-00-00-00"), "1", dayOfMonth(15, "-00-00-00"), "1");
    CatNotesCalendar start = calendar(1, id);
    // A start on day 20 falls after the end, so it is refused with a toast and the calendar stays
    // open.
    clickDay(start, 20, true);
    assertEquals(app().getString(R.string.startTimeIsAfterEnd), ShadowToast.getTextOfLatestToast());
    assertFalse(start.isFinishing());

    CatNotesCalendar end = calendar(2, id);
    // An end on day 5 at 9:00 falls before the start and is refused the same way.
    clickDay(end, 5, false);
    pickTime(end, 9, 0);
    assertEquals(app().getString(R.string.endTimeIsBeforeStart), ShadowToast.getTextOfLatestToast());
    assertFalse(end.isFinishing());
    String[] fair = note("fair");
    // Both refusals leave the stored start and end unchanged.
    assertEquals(asList(dayOfMonth(10, "-00-00-00"), dayOfMonth(15, "-00-00-00")), asList(fair[6], fair[4]));
  }

  /** Arms the note's alarms as the app does and returns the intent that the given alarm starts. */
  static Intent alarm(String added, String startFormat, String start, String endFormat, String end, String at) {
    // Arms the note's alarms, then returns the intent of the alarm due at the stamp at; alarms
    // whose saved intent has no component are passed over.
    CatNotes.setTimerForNote(added, startFormat, start, endFormat, end, false, app());
    long time = new DateFormat(at, false, app()).getCalendar().getTimeInMillis();
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      if (alarm.triggerAtTime == time && intent.getComponent() != null) {
        return intent;
      }
    }
    // Failing here tells the caller that no component-bearing alarm was scheduled for that stamp.
    throw new AssertionError("no alarm at " + at);
  }

  static List<android.app.Notification> posted() {
    NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    List<android.app.Notification> all = shadowOf(manager).getAllNotifications();
    // Cancelling after reading means each call returns only what was posted since the previous
    // one.
    manager.cancelAll();
    return all;
  }

  @Test
  public void alarmsPostStartAndStopNotificationsThatOpenTheNote() {
    addNote("2", "meeting", "2020-01-01-10-00-00", "2030-05-01-08-00-00", "2", "2030-05-01-09-00-00", "2");
    // Starting the intent of the start alarm should post one notification titled Start, with the
    // note text, a large icon, sound, vibration and a green LED.
    start(Notification.class, alarm("2020-01-01-10-00-00", "2", "2030-05-01-08-00-00", "2", "2030-05-01-09-00-00", "2030-05-01-08-00-00"));
    List<android.app.Notification> posted = posted();
    assertEquals(1, posted.size());
    android.app.Notification shown = posted.get(0);
    assertEquals("Start", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
    assertEquals("meeting", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    assertNotNull(shown.getLargeIcon());
    assertNotNull(shown.sound);
    assertNotNull(shown.vibrate);
    assertEquals(Color.GREEN, shown.ledARGB);
    // The content intent holds a stack of intents; the last one must open CatNotes with the note's
    // added stamp.
    Intent[] back = shadowOf(shown.contentIntent).getSavedIntents();
    Intent open = back[back.length - 1];
    assertEquals(CatNotes.class.getName(), open.getComponent().getClassName());
    assertEquals("2020-01-01-10-00-00", open.getStringExtra("casPridani"));

    // The alarm at the end stamp posts a notification titled Stop.
    start(Notification.class, alarm("2020-01-01-10-00-00", "2", "2030-05-01-08-00-00", "2", "2030-05-01-09-00-00", "2030-05-01-09-00-00"));
    assertEquals("Stop", posted().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
  }

  @Test
  public void notificationFollowsSettingsWholeDayIsSilentAndMissingNoteGivesNone() {
    // With sound, vibration and LED switched off, the notification carries none of them.
    prefs().edit().putBoolean("pref_notification_sound", false).putBoolean("pref_notification_vibrate", false)
        .putBoolean("pref_notification_diode", false).commit();
    addNote("2", "timed", "2020-01-01-10-00-00", "2030-05-01-08-00-00", "2", ZERO, "0");
    start(Notification.class, alarm("2020-01-01-10-00-00", "2", "2030-05-01-08-00-00", "0", ZERO, "2030-05-01-08-00-00"));
    android.app.Notification quiet = posted().get(0);
    assertEquals(asList(null, null, 0), asList(quiet.sound, quiet.vibrate, quiet.ledARGB));

    // Clearing restores the default settings, yet a note with a format-1 start still posts
    // silently.
    prefs().edit().clear().commit();
    addNote("3", "all day", "2020-01-02-10-00-00", "2030-06-01-00-00-00", "1", ZERO, "0");
    start(Notification.class, alarm("2020-01-02-10-00-00", "1", "2030-06-01-00-00-00", "0", ZERO, "2030-06-01-00-00-00"));
    android.app.Notification wholeDay = posted().get(0);
    assertEquals(asList(null, null, 0), asList(wholeDay.sound, wholeDay.vibrate, wholeDay.ledARGB));

    // No stored note has this added stamp, so the Notification activity finishes without posting.
    Intent gone = alarm("2020-01-09-10-00-00", "2", "2030-07-01-08-00-00", "0", ZERO, "2030-07-01-08-00-00");
    assertTrue(start(Notification.class, gone).isFinishing());
    assertEquals(0, posted().size());
  }

  static List<String> widgetRows(ViewGroup widget) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < widget.getChildCount(); i++) {
      // Each widget row keeps its text in tvText.
      texts.add(((TextView) widget.getChildAt(i).findViewById(R.id.tvText)).getText().toString());
    }
    return texts;
  }

  @Test
  public void widgetListsUpcomingAndUndatedNotesInItsColourAndCount() {
    // Four notes: one without dates, one with only a past start, one with a timed start and end
    // ahead, and one with only an end date ahead.
    addNote("1", "undated", "2020-01-01-10-00-00");
    addNote("2", "past", "2020-01-02-10-00-00", "2020-01-05-08-00-00", "2", ZERO, "0");
    addNote("3", "soon", "2020-01-03-10-00-00", "2030-05-01-08-00-00", "2", "2030-05-01-09-30-00", "2");
    addNote("4", "later", "2020-01-04-10-00-00", ZERO, "0", "2031-01-01-00-00-00", "1");
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
    ViewGroup black = (ViewGroup) widgets.getViewFor(widgets.createWidgets(CatNotesWidget.class, R.layout.cat_notes_widget_black, 1)[0]);
    // The past note is left out, and the dated notes come before the undated one.
    assertEquals(asList("soon", "later", "undated"), widgetRows(black));
    View soon = black.getChildAt(0);
    assertEquals(R.drawable.action_start_end_small, shadowOf(((ImageView) soon.findViewById(R.id.ivCas)).getDrawable()).getCreatedFromResId());
    // Both times of a format-2 range are shown, with hours written without a leading zero.
    assertTrue(((TextView) soon.findViewById(R.id.tvCas)).getText().toString().endsWith("(8:00-9:30)"));
    // A note with only an end date shows the end icon.
    assertEquals(R.drawable.action_end_small, shadowOf(((ImageView) black.getChildAt(1).findViewById(R.id.ivCas)).getDrawable()).getCreatedFromResId());
    // The undated category-1 note shows the cathegory_home image.
    assertEquals(R.drawable.cathegory_home, shadowOf(((ImageView) black.getChildAt(2).findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
    assertEquals(app().getColor(R.color.widget_black), ((ColorDrawable) black.getBackground()).getColor());
    // Clicking the widget starts CatNotes from the application context.
    black.performClick();
    assertEquals(CatNotes.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

    // pref_note_number caps the rows at two, and background_color_widget switches the background
    // to the white colour.
    prefs().edit().putString("pref_note_number", "2").putString("background_color_widget", "White").commit();
    ViewGroup white = (ViewGroup) widgets.getViewFor(widgets.createWidgets(CatNotesWidget.class, R.layout.cat_notes_widget_black, 1)[0]);
    assertEquals(asList("soon", "later"), widgetRows(white));
    assertEquals(app().getColor(R.color.widget_white), ((ColorDrawable) white.getBackground()).getColor());
  }

  @Test
  public void newNoteRedrawsWidgetAndMidnightRefreshRearms() {
    notFirstRun();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
    int id = widgets.createWidgets(CatNotesWidget.class, R.layout.cat_notes_widget_black, 1)[0];
    // The widget exists before CatNotes starts, so adding a note must redraw it.
    CatNotes activity = start();
    type(activity, "fresh");
    // The view with id 2 adds the typed note; idling lets any posted widget update run.
    activity.findViewById(2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(asList("fresh"), widgetRows((ViewGroup) widgets.getViewFor(id)));

    // Next midnight is today at 00:00:00 plus one day; milliseconds are left as they are, so times
    // are compared in whole seconds.
    Calendar midnight = Calendar.getInstance();
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 0);
    midnight.set(Calendar.SECOND, 0);
    midnight.add(Calendar.DAY_OF_MONTH, 1);
    // Both the MIDNIGHT_REFRESH broadcast and the widget-enabled broadcast must schedule the next
    // refresh.
    for (Intent broadcast : asList(new Intent(CatNotesWidget.MIDNIGHT_REFRESH),
        new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app(), CatNotesWidget.class))) {
      AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
      // The pending alarm is cancelled first, so any alarm found afterwards comes from this
      // broadcast.
      alarmManager.cancel(PendingIntent.getBroadcast(app(), 0, new Intent(CatNotesWidget.MIDNIGHT_REFRESH), 0));
      assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
      app().sendBroadcast(broadcast);
      shadowOf(Looper.getMainLooper()).idle();
      ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarmManager).getNextScheduledAlarm();
      assertEquals(CatNotesWidget.MIDNIGHT_REFRESH, shadowOf(next.operation).getSavedIntent().getAction());
      assertEquals(midnight.getTimeInMillis() / 1000, next.triggerAtTime / 1000);
    }
  }
}
