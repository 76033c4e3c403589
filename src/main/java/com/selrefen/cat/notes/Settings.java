package com.selrefen.cat.notes;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences of R.xml.preferences. CatNotes reloads its settings only on RESULT_OK,
 * so that is the result however the screen is left.
 */
public class Settings extends PreferenceActivity
{
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    setResult(RESULT_OK);
  }
}
