/*
 * Shows the gomoku_dialog layout with three click handlers: one opens a market search through
 * ACTION_VIEW, one stores "gomokudialog" as false and then closes, and one just closes.
 */
package com.selrefen.cat.notes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Offers the Gomoku game. CatNotes opens it while the preference "gomokudialog" is true.
 */
public class GomokuDialog extends Activity
{
public void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);
  setContentView(R.layout.gomoku_dialog);
}

public void download(View v)
{
  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=gomoku")));
}

public void closeNeverShowAgain(View v)
{
  // commit writes synchronously, so the flag is stored before the activity finishes.
  PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("gomokudialog", false).commit();
  finish();
}

public void close(View v)
{
  finish();
}
}
