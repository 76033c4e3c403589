package com.selrefen.cat.notes;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class Notification extends Activity {
	// nacte data z databaze => zjisti ktera poznamka se zobrazuje zpozden => zobrazi ji
	long casBudiku;
	String casPridani;
	Bitmap[] ikona = new Bitmap[11];	// nahrane bitmapy pro zobrazeni
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0 when the extra is missing, which matches no stored time but the epoch.
		casBudiku = getIntent().getLongExtra("casBudiku", 0);	// cas od 1970 az po aktualni datum v ms, ktery se musi rovnat casStart || casStop
		casPridani = getIntent().getStringExtra("casPridani");	// cas pridani
		//otestovani a vypsani
		Log.i("casPridani", "CP:"+ casPridani);	// cas pro nalezeni poznamky, ktera se chysta
		Log.i("casBudiku", "CB:"+ casBudiku);	// cas, ktery se musi rovnat budoucimu datu pro uvedomeni
		// nahrani poznamek z databaze
		loadDataFromDatabase();
		// This activity has no layout. All work runs synchronously above, then it closes at once.
		finish();	// ukonceni aktivity
	}
	private void loadDataFromDatabase(){
		// nacteni databaze pro dany cas
		DataSave dbSQLite = new DataSave(this);
		// A missing extra makes String.valueOf return the text "null", which is then matched
		// literally.
		String sqlWhereCond = "note_insert_time" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(casPridani));	// jedina podminka - cas pridani
		// seznam nactenych poznamek
		List<String[]> values = dbSQLite.selectAllNotes(sqlWhereCond, null);
		dbSQLite.onDestroy();	// zavrit databazi
		String[] poznamka;	// jednotliva poznamka pro zpracovani
		int i = 0;
		for (int a = 0; a < values.size(); a++){
			poznamka = values.get(a);	// nacte poznamku ze seznamu
			// Notes without text in column 2 are skipped and not counted.
			if (poznamka[2] != null) {
				Log.i("notifikovana poznamka",poznamka[2]);
				porovnejCas(poznamka);
				i++;
			}
		}
		if (i==0){
			Log.i("stalo se neco jako, ze poznamka smazana, nebo blablbal","to uz zalezi na Tobe, jak to budes chtit osetrit :)");
		}

	}
	/**
	 * Columns 7 and 8 are the start and stop status: "1" means whole day, "2" means timed,
	 * anything else means no alarm. Start time is read from column 6 and stop time from column 4.
	 * A notification fires only when the parsed time equals casBudiku to the millisecond, so both
	 * can fire for one note.
	 */
	private void porovnejCas(String[] poznamka){
		// nejdrive start
		if (poznamka[7].equals("2") || poznamka[7].equals("1")){	// jestli existuje, pokud nema status - zadny zacatek neni
			DateFormat dateStart = new DateFormat(poznamka[6],true,getApplicationContext());
			Calendar dateStartCal = dateStart.getCalendar();
			long casBudikuStart = dateStartCal.getTimeInMillis();
			// porovnani s aktualnim casem
			if (casBudikuStart == casBudiku){
				boolean wholeDay = false;
				if (poznamka[7].equals("1")){	// jestli je cely den
					wholeDay = true;
				}
				notifyUser(true,poznamka, wholeDay);	// poznamka pro start a jestli je cel den
			}
		}
		if (poznamka[8].equals("2") || poznamka[8].equals("1")){
			DateFormat dateEnd = new DateFormat(poznamka[4],true,getApplicationContext());
			Calendar dateEndCal = dateEnd.getCalendar();
			long casBudikuEnd = dateEndCal.getTimeInMillis();
			// porovnani s aktualnim casem
			if (casBudikuEnd == casBudiku){
				boolean wholeDay = false;
				if (poznamka[8].equals("1")){	// jestli je cely den
					wholeDay = true;
				}
				notifyUser(false,poznamka, wholeDay);	// poznamka pro stop a jestli je cel den pro vypnuti
			}
		}
	}
	private void nactiIkony(){
		// The sizes are 0.75, 1, 1.5 and 2 times the 48 px base. Any other density keeps 48.
		int iconSize = 48;
		// vypocet velikosti ikony podle rozliseni
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		switch(metrics.densityDpi){
		case DisplayMetrics.DENSITY_LOW:
			iconSize = 36;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			iconSize = 48;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			iconSize = 72;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			iconSize = 96;
			break;
		default:
			break;
		}
		// nacteni bitmapy a prevedeni na spravnou velikost

        //ikony
		ikona[1]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_home);
		ikona[2]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_work);
		ikona[3]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_shopping);
		ikona[4]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_note);
		ikona[5]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_money);
		ikona[6]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_meeting);
		ikona[7]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_travel);
		ikona[8]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_study);
		ikona[9]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_idea);
		ikona[10]= BitmapFactory.decodeResource(getResources(), R.drawable.cathegory_present);
        //velikosti
		for (int i = 1; i < 11; i++) {
			ikona[i] = Bitmap.createScaledBitmap(
                    ikona[i],
                    iconSize,
                    iconSize, true);
        }
		Log.i("a", "width:"+ikona[1].getWidth());
	}
	private void notifyUser(boolean start, String[] poznamka, boolean wholeDay){

		// Icons are decoded again on every call, twice if both start and stop match.
		nactiIkony();	// nactu ikony

        // id oznameni
		DateFormat dfCasPridani = new DateFormat(poznamka[3], true, getApplicationContext());
		Calendar casPridaniCal = dfCasPridani.getCalendar();
		long lCasPridani = casPridaniCal.getTimeInMillis();
		// Worked number: 1,400,000,123,456 ms gives 1,400,000,123 s minus 1400 × 1,000,000, so the
		// id is 123. In effect this is the insert time in seconds modulo 1,000,000, so ids repeat
		// every 1,000,000 seconds and a later notification with the same id replaces the earlier
		// one.
		int noteId = (int)(((lCasPridani/1000)) - ((int)(lCasPridani/1000000000))*1000000);
		Log.i("noteid", "noteId:" + noteId);
		// pridani obrazku a textu k oznameni
		String timeString;
		if (start){
            timeString = "Start";
		}
        else {
            timeString = "Stop";
        }

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    NotificationCompat.Builder mBuilder =
	            new NotificationCompat.Builder(this)
	            .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(ikona[Integer.parseInt(poznamka[1])])
                .setContentTitle(timeString)
                .setTicker(poznamka[2])
                .setContentText(poznamka[2])
                .setAutoCancel(true);
        // pokud nema delku trvani, tzn. je cely den, pak se nastavi tiche
        if (!wholeDay){
            // nastaveni vlastnosti notifikace podle nastaveni
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // zvuk
            if (prefs.getBoolean("pref_notification_sound", true) == true){
                mBuilder.setSound(alarmSound);
            }
            // vibrace
            if (prefs.getBoolean("pref_notification_vibrate", true) == true){
                // No delay, then 100 ms on, 100 ms off, 100 ms on.
                mBuilder.setVibrate(new long [] {0l,100l,100l,100l});
            }
            // led dioda
            if (prefs.getBoolean("pref_notification_diode", true) == true){
                // 300 ms on, 200 ms off.
                mBuilder.setLights(Color.GREEN, 300, 200);
            }
        }

		// aktivita, ktera se zobrazi po kliknuti
	    Intent resultIntent = new Intent(this, CatNotes.class);
	    // This passes the received casPridani, not column 3 of the note.
	    resultIntent.putExtra("casPridani", casPridani);
        // vytvoreni staku
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	    // staku nastavim, ze ma jit na CatNotes.class, aby zpatku nesly projit vsechny aktivity, ktere uz nepotrebuji
	    stackBuilder.addParentStack(CatNotes.class);
	    // pridani aktivity na konec staku
	    stackBuilder.addNextIntent(resultIntent);
	    // The request code is the notification id, so notes with equal ids share one
	    // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the newest casPridani.
	    PendingIntent resultPendingIntent =
	        stackBuilder.getPendingIntent(
	            noteId, // id ma Notifikace
                // aktualizuju jen dodatecna data
	            PendingIntent.FLAG_UPDATE_CURRENT
	        );
	    mBuilder.setContentIntent(resultPendingIntent);
	    NotificationManager mNotificationManager =
	        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // Oznameni s ID ze stringu

	    mNotificationManager.notify(noteId, mBuilder.build());

	}
}
