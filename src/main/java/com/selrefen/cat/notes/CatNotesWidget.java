/*
 * Builds the home-screen widget that lists the user's upcoming notes and keeps it current. Each
 * redraw goes through nakresliWidget, which reads the preferences, queries the notes through
 * DataSave, and turns each row into a RemoteViews with its category icon and an optional date/time
 * line. Redraws happen on the system update, on the MY_WIDGET_UPDATE broadcast, and on
 * MIDNIGHT_REFRESH. nastavBudikNaPulnoc arms a one-shot alarm for the next local midnight, and the
 * midnight handler re-arms it, so the date filter moves forward each day. dayFirst and numberNotes
 * are overwritten from preferences at the start of every draw.
 */
package com.selrefen.cat.notes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.List;

public class CatNotesWidget extends AppWidgetProvider {
	/**
	 * Nazev akce pro obnoveni widgetu
	 */
	public static String MY_WIDGET_UPDATE = "MY_OWN_WIDGET_UPDATE";
	/**
	 * Nazev akce pro obnoveni widgetu po pulnoci
	 */
	public static String MIDNIGHT_REFRESH = "MY_MIDNIGHT_REFRESH";
	/**
	 * Akce pro spusteni konfigurace widgetu po kliknuti
	 */
	public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
	/**
	 * Akce pro odchyceni kliknuti
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";

	/**
	 * Zda ma byt v datu den na prvnim miste.
	 */
	private boolean dayFirst;
	/**
	 * Kolik poznamek ma byt zobrazeno
	 */
	private int numberNotes;

	@Override
	public void onEnabled(Context context) {
		// Arms the midnight alarm when the widget is first enabled. After that, onReceive keeps
		// the chain going.
		nastavBudikNaPulnoc(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Every widget id gets the same freshly built view.
		appWidgetManager.updateAppWidget(appWidgetIds, nakresliWidget(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The superclass sends the standard widget broadcasts on to onUpdate and onEnabled. The
		// custom actions below are checked afterwards.
		super.onReceive(context, intent);
		if (MY_WIDGET_UPDATE.equals(intent.getAction())) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			// Updating by component redraws every instance of this widget, not one id.
			ComponentName cn = new ComponentName(context, CatNotesWidget.class);
			mgr.updateAppWidget(cn, nakresliWidget(context));
		}
		// The redraw lets notes that expired yesterday drop out of the date filter. The alarm is
		// set again because AlarmManager.set fires only once.
		if (MIDNIGHT_REFRESH.equals(intent.getAction())) {
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			ComponentName cn = new ComponentName(context, CatNotesWidget.class);
			mgr.updateAppWidget(cn, nakresliWidget(context));
			nastavBudikNaPulnoc(context);
		}
	}

	/**
	 * Nastavi budik tak, aby se widget obnovil o pulnoci.
	 * 
	 * @param context
	 */
	private void nastavBudikNaPulnoc(Context context) {
		// Example: at 15:42 on the 10th, hour, minute and second become 00:00:00 on the 10th, and
		// adding a day gives 00:00:00 on the 11th.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// Pridej den
		cal.add(Calendar.DAY_OF_MONTH, 1);

		Intent intent = new Intent(MIDNIGHT_REFRESH);
		// Request code 0 with the same action gives a matching PendingIntent each time, so setting
		// the alarm again replaces the earlier one rather than adding another.
		PendingIntent pIntent = PendingIntent
				.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// RTC does not wake the device, so a sleeping phone gets the refresh when it next wakes.
		alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pIntent);
	}

	/**
	 * Nakresli obsah widgetu a vrati ho.
	 * 
	 * @param context
	 * @return
	 */
	private RemoteViews nakresliWidget(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Settings are read again on every draw, so a change shows on the next refresh without
		// restarting anything.
		dayFirst = sharedPrefs.getBoolean("pref_dayFirst", false);
		// The note count is stored as a string and parsed here, with 4 shown by default.
		numberNotes = Integer.parseInt(sharedPrefs.getString(
				"pref_note_number", "4"));
		String bgColor = sharedPrefs
				.getString("background_color_widget", "Black");
		RemoteViews remoteViews = null;
		// Zjisti pozadi widgetu
		if (bgColor.equals("Black")) {
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.cat_notes_widget_black);
		} else {
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.cat_notes_widget_white);
		}
		// Clears old rows so a redraw does not append to the rows already there.
		remoteViews.removeAllViews(R.id.widget_main_layout);
		// Kliknuti na widget
		Intent configIntent = new Intent(context, CatNotes.class);
		configIntent.setAction(ACTION_WIDGET_CONFIGURE);
		Intent activeIntent = new Intent(context, CatNotesWidget.class);
		activeIntent.setAction(ACTION_WIDGET_RECEIVER);
		activeIntent.putExtra("msg", "Message for Button 1");
		PendingIntent configPendingIntent = PendingIntent.getActivity(context,
				0, configIntent, 4194304);
		// A tap anywhere on the list opens the CatNotes activity.
		remoteViews.setOnClickPendingIntent(R.id.widget_main_layout,
				configPendingIntent);
		// Ziskej poznamky
		DataSave dbSQLite = new DataSave(context);
		Calendar rightNow = Calendar.getInstance();
		// The current moment is turned into the same text layout as the stored times, because the
		// SQL below compares dates as strings.
		String datumString = new DateFormat(rightNow, dayFirst, context)
				.CalendarToString();
		// Notes with no time format sort under a constant string. Others sort by expire time when
		// there is no start, otherwise by start time. Ties show the most recently inserted note
		// first.
		String sqlOrderByCond = "CASE WHEN (note_time_format_start = 0 AND note_time_format_stop = 0 ) THEN 'note_time_format_start DESC' WHEN note_start_time = \"0000-00-00-00-00-00\" THEN note_expire_time ELSE note_start_time END ASC, note_insert_time DESC";
		// Keeps a note if its expire time is set and later than now, or its start time is set and
		// later than now, or neither time is set. The zero timestamp string marks an unset time.
		String sqlWhereCond = "(((note_start_time != \"0000-00-00-00-00-00\" AND note_expire_time != \"0000-00-00-00-00-00\") || note_expire_time != \"0000-00-00-00-00-00\") AND note_expire_time > \""
				+ datumString
				+ "\") OR"
				+ "(note_start_time != \"0000-00-00-00-00-00\" AND note_start_time > \""
				+ datumString
				+ "\") OR (note_start_time = \"0000-00-00-00-00-00\" AND note_expire_time = \"0000-00-00-00-00-00\")";
		List<String[]> values = dbSQLite.selectAllNotes(sqlWhereCond,
				sqlOrderByCond);
		// The database helper is closed as soon as the rows are copied into values.
		dbSQLite.onDestroy();

		// Nacti kategorie
		RemoteViews radek;
		int tlacitkoRes[] = new int[18];
		// Maps the category number in item[1] to its icon. Slots 0 to 10 are filled.
		tlacitkoRes[0] = R.drawable.cathegory_cat;
		tlacitkoRes[1] = R.drawable.cathegory_home;
		tlacitkoRes[2] = R.drawable.cathegory_work;
		tlacitkoRes[3] = R.drawable.cathegory_shopping;
		tlacitkoRes[4] = R.drawable.cathegory_note;
		tlacitkoRes[5] = R.drawable.cathegory_money;
		tlacitkoRes[6] = R.drawable.cathegory_meeting;
		tlacitkoRes[7] = R.drawable.cathegory_travel;
		tlacitkoRes[8] = R.drawable.cathegory_study;
		tlacitkoRes[9] = R.drawable.cathegory_idea;
		tlacitkoRes[10] = R.drawable.cathegory_present;
		int i = 0;
		for (String[] item : values) {
			// Stops after numberNotes rows. Example: with the default 4, only the first four query
			// results appear.
			if (i >= numberNotes) {
				break;
			}
			// item[7] and item[8] are the start and expire time formats. "0" means the time is
			// unset, so a note with neither uses the row layout without a time line.
			if ((item[7].equals("0")) && (item[8].equals("0"))) {
				if (bgColor.equals("Black")) {
					radek = new RemoteViews(context.getPackageName(),
							R.layout.widget_row_black);
				} else {
					radek = new RemoteViews(context.getPackageName(),
							R.layout.widget_row_white);
				}

			} else {
				String textCas = "";
				if (bgColor.equals("Black")) {
					radek = new RemoteViews(context.getPackageName(),
							R.layout.widget_row_time_black);
				} else {
					radek = new RemoteViews(context.getPackageName(),
							R.layout.widget_row_time_white);
				}
				if (!item[7].equals("0")) {
					// Start and expire time
					if (!item[8].equals("0")) {
						radek.setImageViewResource(R.id.ivCas,
								R.drawable.action_start_end_small);

						DateFormat dateStart = new DateFormat(item[6],
								dayFirst, context);
						DateFormat dateEnd = new DateFormat(item[4], dayFirst,
								context);
						// Both times set with format "1" shows dates only, and a single date is
						// enough when start and end fall on the same day.
						if (item[7].equals("1") && item[8].equals("1")) {
							if (dateStart.getDay() == dateEnd.getDay()
									&& dateStart.getMonth() == dateEnd
											.getMonth()
									&& dateEnd.getYear() == dateStart.getYear()) {
								textCas = " " + dateStart.getShortDateWidget();
							} else {
								textCas = " " + dateStart.getShortDateWidget()
										+ " - "
										+ dateEnd.getShortDateWidget();
							}
						} else if (item[7].equals("2") && item[8].equals("2")) {
							if (dateStart.getDay() == dateEnd.getDay()
									&& dateStart.getMonth() == dateEnd
											.getMonth()
									&& dateEnd.getYear() == dateStart.getYear()) {
								textCas = " " + dateStart.getShortDateWidget()
										+ " (" + dateStart.getTime() + "-"+ dateEnd.getTime() + ")";
							} else {
								textCas = " " + dateStart.getShortDateWidget()
										+ " (" + dateStart.getTime() + ") - "
										+ dateEnd.getShortDateWidget() + "("
										+ dateEnd.getTime() + ")";
							}
						} else if (item[7].equals("2")) {
							textCas = " " + dateStart.getShortDateWidget()
									+ " (" + dateStart.getTime() + ") - "
									+ dateEnd.getShortDateWidget();
						} else if (item[8].equals("2")) {
							textCas = " "
									+ dateStart.getShortDateWidget()
									+ " - "
									+ dateEnd.getShortDateWidget()
									+ "("
									+ dateEnd
											.getTime()
											+ ")";
						}
					} else {
						// Start time
						radek.setImageViewResource(R.id.ivCas,
								R.drawable.action_start_small);
						DateFormat date = new DateFormat(item[6], dayFirst,
								context);
						if (item[7].equals("2")) {
							textCas = date.getShortDateWidget() + "("
									+ date.getTime() + ")";
						} else {
							textCas = date.getShortDateWidget();
						}
					}
				} else {
					// Pouze expire time
					if (!item[8].equals("0")) {
						radek.setImageViewResource(R.id.ivCas,
								R.drawable.action_end_small);
						DateFormat date = new DateFormat(item[4], dayFirst,
								context);
						if (item[8].equals("2")) {
							textCas = date.getShortDateWidget() + "("
									+ date.getTime() + ")";
						} else {
							textCas = date.getShortDateWidget();
						}
					}
				}
				radek.setTextViewText(R.id.tvCas, textCas);
			}
			// Na lichych radcich bude jina barva pozadi
			if (i % 2 == 1) {
				if (bgColor.equals("Black")) {
					radek.setInt(R.id.note, "setBackgroundColor",
							context.getResources().getColor(
									R.color.widget_black_line));
				} else {
					radek.setInt(R.id.note, "setBackgroundColor",
							context.getResources().getColor(
									R.color.widget_white_line));
				}
			}
			radek.setTextViewText(R.id.tvText, item[2]);
			// item[1] must parse to an integer that indexes an icon filled in above.
			radek.setImageViewResource(R.id.imageView,
					tlacitkoRes[Integer.parseInt(item[1])]);
			// Rows are added in query order, so the SQL ordering decides the order on screen.
			remoteViews.addView(R.id.widget_main_layout, radek);
			i++;
		}
		return remoteViews;
	}
}
