package com.selrefen.cat.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app's activities as Android does and reads what they store and draw. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  /** Each test is a new app process, so the connection that the last test left open goes. */
  @Before
  public void closeLastTestsDatabase() {
    if (DataSave.db != null) {
      DataSave.db.close();
    }
  }

  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app());
  }

  /** Marks the first run and both dialogs as done, so a start shows only the notes. */
  static void notFirstRun() {
    prefs().edit().putBoolean("firstrun", false).putString("last_version_name", "1.0")
        .putBoolean("gomokudialog", false).commit();
  }

  static long addNote(String cat, String text, String added, String start, String startFormat, String end, String endFormat) {
    DataSave data = new DataSave(app());
    long id = data.insertNote(cat, text, added, end, "0", start, startFormat, endFormat);
    data.onDestroy();
    return id;
  }

  static long addNote(String cat, String text, String added) {
    String zero = "0000-00-00-00-00-00";
    return addNote(cat, text, added, zero, "0", zero, "0");
  }

  static List<String[]> notes() {
    DataSave data = new DataSave(app());
    List<String[]> rows = data.selectAllNotes();
    data.onDestroy();
    return rows;
  }

  static String[] note(String text) {
    for (String[] row : notes()) {
      if (row[2].equals(text)) {
        return row;
      }
    }
    return null;
  }

  static <T extends Activity> T start(Class<T> type, Intent intent) {
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  static CatNotes start() {
    return Robolectric.buildActivity(CatNotes.class).setup().get();
  }

  static void type(Activity activity, String text) {
    ((EditText) activity.findViewById(R.id.editText1)).setText(text);
  }

  /** The text of each drawn note row, top to bottom: the row's last plain TextView. */
  static List<String> rows(Activity activity) {
    List<String> texts = new ArrayList<>();
    LinearLayout list = activity.findViewById(R.id.LayoutDyn);
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView text = lastText(list.getChildAt(i));
      if (text != null) {
        texts.add(text.getText().toString());
      }
    }
    return texts;
  }

  static TextView lastText(View view) {
    if (view instanceof ViewGroup) {
      for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
        TextView text = lastText(((ViewGroup) view).getChildAt(i));
        if (text != null) {
          return text;
        }
      }
    }
    return view instanceof TextView && !(view instanceof Button) ? (TextView) view : null;
  }

  /** The intents the activity started, oldest first. */
  static List<Intent> started(Activity activity) {
    List<Intent> intents = new ArrayList<>();
    Intent intent;
    while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
      intents.add(intent);
    }
    return intents;
  }

  static Intent startedFor(Activity activity, Class<?> type) {
    for (Intent intent : started(activity)) {
      if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
        return intent;
      }
    }
    return null;
  }

  static final String ZERO = "0000-00-00-00-00-00";

  /** Clicks (or long-presses) the calendar cell of the given day in the month it shows. */
  static void clickDay(Activity calendar, int day, boolean longPress) {
    View button = cell(calendar, day).getChildAt(0);
    if (longPress) {
      button.performLongClick();
    } else {
      button.performClick();
    }
  }

  /** The cell of a day in the shown month: its button, shade, number and maybe today's marker. */
  static FrameLayout cell(Activity calendar, int day) {
    int[] rows = {R.id.radek1, R.id.radek2, R.id.radek3, R.id.radek4, R.id.radek5, R.id.radek6};
    for (int id : rows) {
      LinearLayout row = calendar.findViewById(id);
      for (int i = 0; i < row.getChildCount(); i++) {
        FrameLayout cell = (FrameLayout) row.getChildAt(i);
        if (cell.getChildCount() > 2 && ((TextView) cell.getChildAt(2)).getText().toString().equals("" + day)) {
          return cell;
        }
      }
    }
    return null;
  }

  static int background(View view) {
    return shadowOf(view.getBackground()).getCreatedFromResId();
  }

  /** Runs the activity that CatNotes started for a result and hands its result back. */
  static Activity answer(CatNotes activity, Class<? extends Activity> type, Consumer<Activity> user) {
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(type.getName(), request.intent.getComponent().getClassName());
    Activity other = start(type, request.intent);
    user.accept(other);
    shadowOf(activity).receiveResult(request.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
    return other;
  }

  static String day(int dayOfMonth) {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + "-00-00-00";
  }

  static void open(Activity activity, int row) {
    ((ViewGroup) activity.findViewById(R.id.LayoutDyn)).getChildAt(row).performClick();
  }

  /** The buttons of an open note: category, start, end, check, edit, delete. */
  static ViewGroup header(Activity activity, int row) {
    return (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.LayoutDyn)).getChildAt(row)).getChildAt(0);
  }
}
