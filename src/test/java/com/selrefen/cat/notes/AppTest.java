package com.selrefen.cat.notes;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app's activities as Android does and reads what they store and draw. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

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
}
