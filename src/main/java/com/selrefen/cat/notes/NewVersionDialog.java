/*
 * Shows the news string resource rendered from HTML and finishes when close is called from a view.
 */
package com.selrefen.cat.notes;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class NewVersionDialog extends Activity
{
public void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);
  setContentView(R.layout.new_version_dialog);

  TextView newsText = (TextView)findViewById(R.id.NewsText);

  newsText.setText(Html.fromHtml(getString(R.string.news_text)));
}

public void close(View v)
{
  finish();
}
}
