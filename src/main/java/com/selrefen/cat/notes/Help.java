/*
 * Shows the help screen and opens the project's Facebook page, preferring the Facebook app and
 * choosing the Czech or the default page by the device language.
 */
package com.selrefen.cat.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.Locale;

public class Help extends Activity
{
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);
  }

  public static Intent getOpenFacebookIntent(Context context) {
    try {
     // getPackageInfo throws when the Facebook app is absent, so the catch builds web links
     // instead.
     context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
      // getDisplayLanguage names the language in the default locale, and this string appears when
      // the default locale is Czech.
      if (Locale.getDefault().getDisplayLanguage().equals("Čeština"))
        return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000001"));
      return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000002"));
    }
    catch (Exception e) {
      if (Locale.getDefault().getDisplayLanguage().equals("Čeština"))
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePageCZ"));
      return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage"));
    }
  }

  public void fbOpen(View view)
  {
    Intent fb = getOpenFacebookIntent(this);
    startActivity(fb);
  }
}
