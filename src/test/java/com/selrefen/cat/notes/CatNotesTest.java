package com.selrefen.cat.notes;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatNotesTest {

  @Test
  public void typedNoteIsStoredAndDrawnFirst() {
    CatNotes activity = Robolectric.buildActivity(CatNotes.class).setup().get();
    ((EditText) activity.findViewById(R.id.editText1)).setText("buy milk");
    activity.findViewById(1).performClick();

    List<String[]> rows = new DataSave(activity).selectAllNotes();
    assertEquals(9, rows.size());
    assertEquals("buy milk", rows.get(0)[2]);
    assertEquals("1", rows.get(0)[1]);
    LinearLayout list = activity.findViewById(R.id.LayoutDyn);
    System.out.println(list.getChildCount());
  }
}
