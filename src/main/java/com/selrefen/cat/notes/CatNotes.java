/*
 * Runs the main notes screen: a grid of category buttons, a box that files typed text as a note in
 * the tapped category, a date and sort bar, and a scrolling list of notes read through DataSave.
 * drawUI rebuilds every view with setContentView, then loads rows into values and fills the
 * parallel per-row lists noteLayout, noteId_tag, waitForDelete_tag and waitForCheck_tag, all
 * indexed by on-screen row. zmacklaKategorie, the sql fields and dateDBformatSave decide which
 * rows load. Dialogs and the calendar answer through onActivityResult, which updates the database
 * or cached row and redraws. Alarms and widget broadcasts follow note changes.
 */
package com.selrefen.cat.notes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CatNotes extends Activity {
	public static final String EXTRA_NOTE = "com.catNote.NOTE";
	
	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them to tell which
	 * dialog or picker answered, so each one must stay distinct.
	 */
	private static final int CHANGE_BUTTON_REQUEST_CODE = 1;
	private static final int CHANGE_CATEGORY_REQUEST_CODE = 2;
	
	private static final int TIME_START_REQUEST_CODE = 3;
	private static final int TIME_END_REQUEST_CODE  = 4;
	private static final int NOTES_BY_DATE_REQUEST_CODE = 5;
	private static final int SETTINGS_REQUEST_CODE = 6;
	private static final int PICK_FILE_REQUEST_CODE = 7;
	private static final String PREF_VERSION_NAME = "last_version_name";
	
	/**
	 * Category ids. The same number indexes tlacitkoRes and tlacitkoPressRes, is stored as a
	 * note's category string in row field 1, and becomes the view id of that category's grid
	 * button, which is how zmackleTlacitko finds the button with findViewById(catId).
	 */
	public static final int CAT = 0;
	public static final int DOMA = 1;
	public static final int PRACE = 2;
	public static final int NAKUPOVANI = 3;
	public static final int POZNAMKY = 4;
	public static final int PENIZE = 5;
	public static final int SCHUZKY = 6;
	public static final int BALENI = 7;
	public static final int STUDIUM = 8;
	public static final int NAPADY = 9;
	public static final int DARKY = 10;
	public static final int SPORT = 11;
	public static final int VENKU = 12;
	
	/**
	 * These values match the time format strings that are stored and compared for a note's start
	 * and end: "0" for no time, "1" for a day only, "2" for a day with a time of day.
	 */
	public static final int NO_DATE = 0;
	public static final int DATE_ONLY = 1;
	public static final int DATE_TIME = 2;
	
	/**
	 * These match the checked strings "0" and "1" kept in row field 5.
	 */
	public static final int CHECKED_FALSE = 0;
	public static final int CHECKED_TRUE = 1;
	
	
	/**
	 * View ids of the arrow buttons that switch the category grid between pages. nactiTlacitko
	 * gives them no long-click handler.
	 */
	private final int SIPKATAM = 100;
	private final int SIPKAZPET = 101;
	
	
	/**
	 * Sent as the typKalendare extra to CatNotesCalendar: browse a day, pick a note's start, or
	 * pick its end.
	 */
	private final int CALENDAR = 0;
	private final int START = 1;
	private final int END = 2;
	
	/**
	 * Sort direction shown on the right-hand bar button. DOWN goes with the SQL suffix DESC and UP
	 * with ASC.
	 */
	private final int UP = 0;
	private final int DOWN = 1;
	
	/**
	 * Filter state of the left-hand bar button. ALL loads every note, BY_EVENT_TIME loads only
	 * notes with a start or end time, and BY_ADD_TIME loads only notes with neither.
	 */
	private final int ALL = 0;
	private final int BY_EVENT_TIME = 1;
	private final int BY_ADD_TIME = 2;
	
	

	/**
	 * True while delete/check mode is on. In that mode rows get queued delete and check toggles
	 * and a final OK button, and the add box and the date button are disabled.
	 */
	private boolean deleteCheckMode=false;
	private EditText addNoteEditText;
	private LinearLayout mLayout;
	ScrollView mainScrollView;
	/**
	 * Page of the category grid. Page 1 shows slots 1 to 10. Page 2 is set by the SIPKATAM button.
	 */
	private int obrazovkaTlacitek=1;


	/**
	 * Category id of the selected filter button, or -1 when every category is shown. Grid buttons
	 * also use it to choose their pressed drawable.
	 */
	private int zmacklaKategorie=-1;

	private DataSave dbSQLite;
	/**
	 * Per-row state, rebuilt on every list draw, where index i matches noteLayout.get(i).
	 * waitForDelete_tag and waitForCheck_tag hold the choices made in delete/check mode until its
	 * OK button writes them. noteId_tag maps a row to its database id.
	 */
	private List<Boolean> waitForDelete_tag;
	private List<Integer> noteId_tag;
	private List<Boolean> waitForCheck_tag;
	/**
	 * Day shown in the day view, as YYYY-MM-DD-HH-MM-SS. The all-zero string means the normal
	 * list. saveNote gives new notes this day as their start and end.
	 */
	private String dateDBformatSave;
	private Calendar calendarNow;
	private List<RelativeLayout> noteLayout;
	private float oneDpInPx;//one dp to num of pixels (android determines it by size of screen)
	private int twoDP;//2 dp to pixels
	private int fourDP;//four dp to pixels
	private int defaultNoteHeight; // height of note
	private DisplayMetrics metrics;
	/**
	 * Slot-to-category map of the grid: posloupnostTlacitek[slot] is the category id drawn in that
	 * slot. Slots 1 to 18 are filled.
	 */
	private int posloupnostTlacitek[]=new int[20];
	private int orderByUpDown;
	private int orderByType;
	private String sqlWhereCond;
	private String sqlOrderByCond;
	private String sqlOrderByCondSuffix;
	/**
	 * Normal and pressed background drawables, indexed by category id.
	 */
	private int[] tlacitkoRes=new int[21];
	private int[] tlacitkoPressRes=new int[21];
	/**
	 * Rows of the current list as string arrays: [0] id, [1] category, [2] text, [3] add time, [4]
	 * end time, [5] checked, [6] start time, [7] start format, [8] end format. From
	 * nastavPosloupnostTlacitek until the next list draw, it briefly holds category rows instead.
	 */
	private List<String[]> values=null;//hodnoty z DB
	/**
	 * -1 when no row is expanded. Otherwise it is the index of the row that
	 * zobrazRozkliklouPoznamku expanded.
	 */
	private int rozkliklaPoznamka=-1;//pozice rozkliknute poznamky
	private boolean editacePoznamky=false;
	
	/**
	 * Text zoom read from the pref_ratio preference. 0.83333 is the baseline, so
	 * nastavParametryLayoutu divides by it to get a factor of 1 at the default setting.
	 */
	private float zoomRatio=0.83333f;
	private Boolean dayFirst=false;
	
	SharedPreferences sharedPref;
	private int noteHeight;
	private float textSize;
	private float defaultTextSize;
	private float smallTextSize;
	/**
	 * Drafts kept across a configuration change: the add box text, and the text being edited
	 * inside an open note.
	 */
	private String rozepsanaEditacePoznamky="";
	private String rozepsanaPoznamka="";

	/**
	 * Shared size objects. nastavParametryLayoutu rewrites their width and height, and every view
	 * given one of them shares that same instance.
	 */
	final RelativeLayout.LayoutParams noteOpenButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	final RelativeLayout.LayoutParams noteCategoryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
	private RelativeLayout.LayoutParams tlacitkoRozmery;
	private RelativeLayout.LayoutParams buttonCatParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);



	
	/**
	 * Schedules alarms for one note from its stored start and end. Format "2" (day with time)
	 * calls nastavAlarm with midnight false, and format "1" (day only) calls it with midnight
	 * true; "0" schedules nothing. casPridani is the note's add time, and it goes into both the
	 * request code and the notification extra. Example: start format "2" with end format "0" gives
	 * a single nastavAlarm call at the start moment.
	 */
	public static void setTimerForNote(String casPridani,String startTimeFormat, String startTime, String endTimeFormat, String endTime, boolean dayFirst, Context context)
	{
		if(startTimeFormat.equals("2")){
			DateFormat dateStart = new DateFormat(startTime,dayFirst,context);
			nastavAlarm(dateStart.getCalendar(),casPridani,false,context);
		}

		if(endTimeFormat.equals("2")){
			DateFormat dateEnd = new DateFormat(endTime,dayFirst,context);
			nastavAlarm(dateEnd.getCalendar(),casPridani,false,context);
		}
		
		if(startTimeFormat.equals("1")){
			DateFormat dateStart = new DateFormat(startTime,dayFirst,context);
			nastavAlarm(dateStart.getCalendar(),casPridani,true,context);
		}
		if(endTimeFormat.equals("1")){
			DateFormat dateEnd = new DateFormat(endTime,dayFirst,context);
			nastavAlarm(dateEnd.getCalendar(),casPridani,true,context);
		}
	}
	
	/**
	 * Sets up to two RTC_WAKEUP alarms at cal's time. Unless midnight is true, it schedules a
	 * CatNotesWidget.MY_WIDGET_UPDATE broadcast; in every case it starts the Notification activity
	 * with the alarm time and add time as extras. One PendingIntent is a broadcast and the other
	 * an activity, so sharing a request code does not merge them. With flags 0, a matching
	 * existing PendingIntent is reused, and AlarmManager.set then replaces its earlier alarm, so
	 * setting the same note and time twice leaves one alarm.
	 */
	public static void nastavAlarm(Calendar cal,String casPridani,boolean midnight,Context context){
			
			Intent notifikacniIntent;
			
			// One request code per note and alarm time, so alarms set in the same millisecond keep
			// their own PendingIntents. Both PendingIntents below use this same request code.
			int noteId = (casPridani + cal.getTimeInMillis()).hashCode(); // musim zadat unikátní request code, jinak by se mi předávala jen první uložená poznámka
			Log.i("noteid","noteId:"+noteId+" mils:"+System.currentTimeMillis());
			
			Long casBudiku = cal.getTimeInMillis();
			if (!midnight)
			{
				Intent intent = new Intent(CatNotesWidget.MY_WIDGET_UPDATE);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, noteId, intent, 0);//PendingIntent
		        AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);//AlarmManager
		        am.set(AlarmManager.RTC_WAKEUP, casBudiku, pendingIntent);
			}
			
			notifikacniIntent = new Intent(context, com.selrefen.cat.notes.Notification.class); // třída, spouštěná alarmem
			notifikacniIntent.putExtra("casBudiku", casBudiku);//cas alarmu
			notifikacniIntent.putExtra("casPridani", casPridani);//cas pridani poznamky
			notifikacniIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notifikacniIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			PendingIntent notifikacniPendingIntent = PendingIntent.getActivity(context, noteId, notifikacniIntent, 0);//PendingIntent
	        AlarmManager notifikacniAm = (AlarmManager)context.getSystemService(ALARM_SERVICE);//AlarmManager
	        notifikacniAm.set(AlarmManager.RTC_WAKEUP, casBudiku, notifikacniPendingIntent);
	        
	        Log.i("alarm","Cas Alarmu:"+casBudiku);
	}
	
	
	
	
	/**
	 * First method that is called.
	 * O - initialization of variables
	 * O - drawing
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// Settings load first because nastavParametryLayoutu scales sizes by zoomRatio and every
		// date display reads dayFirst.
		nactiNastaveni();
		
		// The database helper must exist before nastavPosloupnostTlacitek and drawUI, which both
		// query it.
		dbSQLite = new DataSave(this);//tzn. vytvorim novou instanci DataSave, db=data save
		
		

		
		
		//inicializuju promenne
		dateDBformatSave = "0000-00-00-00-00-00";
		// Default list: every note, sorted newest-added first.
		sqlWhereCond = null;
		sqlOrderByCond = "note_insert_time";
		sqlOrderByCondSuffix = "DESC";
		orderByUpDown = DOWN;
		orderByType = ALL;
		
		
		// Order matters here: drawables and sizes before drawing, saved grid positions before the
		// grid is laid out, and drawUI last so that values holds the note rows searched below.
		nakopirujResTlacitek();
		nastavParametryLayoutu();
		resetujPromenneUdavajiciStav();
		nastavPosloupnostTlacitek();
		drawUI();
		
		//pokud byla aktivita spustena z notifikace, rozklikni prislusnou poznamku
		String notifCasPridani = getIntent().getStringExtra("casPridani");
		// casPridani is the add-time key that nastavAlarm puts into its alarm intent, and it is
		// matched against row field 3. Every matching row is opened in turn, so the last match
		// stays expanded.
		int n=0;
		if(notifCasPridani!=null){
			for (String[] item : values){
				if(item[3].equals(notifCasPridani)){
					int noteIndex = n;//value counter
					zobrazRozkliklouPoznamku(n,values.get(n),false);
					
					// Posted so the scroll runs after layout; until then getTop() is still 0.
					mainScrollView.post(new Runnable() { 
					    public void run() { 
					    	mainScrollView.smoothScrollTo(0,noteLayout.get(noteIndex).getTop());
					    } 
					});
				}
				n++;
			}
		}
		
		// These steps run after the first draw because an opened backup file, the first-run setup
		// and the two dialogs may start activities over the list. isFirstRun clears its flag, so
		// its result is read once and passed on.
		tryHandleIntent();
		boolean firstRun = isFirstRun();
		tryDisplayNewVersionDialog(firstRun);
		if (firstRun) {
			doFirstRun();
		}
		tryDisplayGomokuDialog();
	}
	
	private void tryDisplayGomokuDialog() {
		// Counts notes outside the built-in CAT category in values, which drawUI has just filled
		// with the unfiltered list. GomokuDialog opens once at least 3 such notes exist while the
		// gomokudialog preference (default true) is still true.
		if (sharedPref.getBoolean("gomokudialog", true)) {
			int numUserNotes = 0;
			for (String[] item : values){
				if (Integer.parseInt(item[1]) != CAT) {
					numUserNotes++;
				}
			}
			if (numUserNotes >= 3) {
				startActivity(new Intent(this, GomokuDialog.class));
			}
		}
	}

	private boolean isFirstRun() {
		// Reads the firstrun flag (default true) and writes false at once, so only the first call
		// after installation, or after the preferences are cleared, returns true.
		boolean firstRun = sharedPref.getBoolean("firstrun", true);
		if (firstRun) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("firstrun", false);
			editor.commit();
		}
		return firstRun;
	}
	
	private void doFirstRun() {
		// Creates the three working folders on external storage and inserts eight guide notes in
		// category CAT with no times. drawUI runs again because onCreate has already drawn the
		// list without them, and the widget is told to refresh.
		Log.i("first run", "first run");
		//create Selrefen/CatNotes folders
		Backup.getDirectoryOrCreate(Environment.getExternalStorageDirectory(), "Selrefen/CatNotes/backup");
		Backup.getDirectoryOrCreate(Environment.getExternalStorageDirectory(), "Selrefen/CatNotes/send");
		Backup.getDirectoryOrCreate(Environment.getExternalStorageDirectory(), "Selrefen/CatNotes/received");
		//create first notes
		addCatNote(getResources().getString(R.string.cat_open_note));
		addCatNote(getResources().getString(R.string.cat_add_note));
		addCatNote(getResources().getString(R.string.cat_edit_note));
		addCatNote(getResources().getString(R.string.cat_add_time));
		addCatNote(getResources().getString(R.string.cat_check_and_delete));
		addCatNote(getResources().getString(R.string.cat_notes_sorting));
		addCatNote(getResources().getString(R.string.cat_backup_notes));
		addCatNote(getResources().getString(R.string.cat_sending_notes));
		drawUI();
		updatujWidget();
	}
	
	private void addCatNote(String noteText) {
		// Backup.Note is used only to hold the field strings. The all-zero strings mean no add,
		// start or end time, and the "0" formats mean no alarm, so these notes never schedule
		// anything.
		Backup.Note note = new Backup.Note();
		note.category = "0";
		note.text = noteText;
		note.create = "0000-00-00-00-00-00";
		note.startType = "0";
		note.startTime = "0000-00-00-00-00-00";
		note.endType = "0";
		note.endTime = "0000-00-00-00-00-00";
		note.checked = "0";
		DataSave dbSQLite = new DataSave(this);//tzn. vytvorim novou instanci DataSave, db=data save
		// (CATEGORY, TEXT, ADD_TIME, EXPIRE_TIME, CHECK, START_TIME, START_TIME_FORMAT, END_TIME_FORMAT)
		dbSQLite.insertNote(	note.category,note.text,note.create,note.endTime,note.checked, note.startTime, note.startType, note.endType);
	}
	
	private void tryDisplayNewVersionDialog(boolean firstRun) {
		// Compares the installed versionName with the one stored under PREF_VERSION_NAME. On the
		// first run it only stores the name. Later, any difference (including the default "0" when
		// nothing is stored) stores the new name and opens NewVersionDialog, so the dialog appears
		// once per version change.
		try {
			PackageInfo packageInfo;
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			String versionName = packageInfo.versionName;
			if (firstRun) {
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString(PREF_VERSION_NAME, versionName);
				editor.commit();
			} else {
				String lastVersionName = sharedPref.getString(PREF_VERSION_NAME, "0");
				
				Log.w("GomokuOnline", "versionCode:"+versionName+" lastVersionCode:"+lastVersionName);
				
				if (!lastVersionName.equals(versionName)) {
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString(PREF_VERSION_NAME, versionName);
					editor.commit();
					
					Intent StartNewVersionDialogIntent = new Intent(this, NewVersionDialog.class);
			        startActivity(StartNewVersionDialogIntent);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Unable to get version code. Will not show changelog", e);
		}		
	}
	
   @Override
	 public void onConfigurationChanged(Configuration newConfig){
	    // Handles the change in place by rebuilding the whole screen. Drafts are copied out first
	    // because drawUI replaces every view. The open note's editor is found by id 12345, the id
	    // that showNoteEditation gives it.
	    super.onConfigurationChanged(newConfig);
	    //zapamatuju si rozepsanou zpravu
	    rozepsanaPoznamka = addNoteEditText.getText().toString();
	    
	    if (editacePoznamky && rozkliklaPoznamka != -1)
	    {
	    	EditText textEditaceTake = (EditText) findViewById(12345);
	    	rozepsanaEditacePoznamky = textEditaceTake.getText().toString();
	    	Log.i("et","roz:"+rozepsanaEditacePoznamky);
	    }
	    
	    // A day view is drawn again for its day, so the open note's index points into the same list.
	    boolean denniVyber = "klikle".equals(findViewById(102).getTag());
	    nastavParametryLayoutu();
		drawUI();
		// After drawUI the date bar is back in normal mode, so the day view is rebuilt from
		// dateDBformatSave. The open note is then expanded again, in editing mode if it was being
		// edited.
		if (denniVyber)
		{
			DateFormat date = new DateFormat(dateDBformatSave,dayFirst,getApplicationContext());
			calendarNow = date.getCalendar();
			casovyVyber(date.getDateDBformat());
		}
		if (rozkliklaPoznamka!=-1)
		{
			noteLayout.get(rozkliklaPoznamka).removeAllViews();
			zobrazRozkliklouPoznamku(rozkliklaPoznamka,values.get(rozkliklaPoznamka),editacePoznamky);
		}
	 }
	
	
	
	private void resetujPromenneUdavajiciStav(){
		// Marks no note as open and none as being edited, so an old row index is not reused after
		// a redraw or delete.
		rozkliklaPoznamka=-1;
		editacePoznamky=false;
	}
	
	
	private void nactiNastaveni()
	{
		// setDefaultValues with readAgain set to false writes the XML defaults only if they have
		// not been applied before. pref_ratio is stored as a string and parsed as a float.
		PreferenceManager.setDefaultValues(this, R.xml.preferences,false);
		
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		zoomRatio = Float.parseFloat(sharedPref.getString("pref_ratio","0.83333"));
		dayFirst = sharedPref.getBoolean("pref_dayFirst",false);
	}
	
	/**
	 * obtains metrics (size of screen)
	 * then sets layout params (of buttons and so on)
	 */
	private void nastavParametryLayoutu() {
        // One dp is cast to int before it is stored, so fractional densities round down: 1.5 gives
        // 1. Example on a 1080 px screen at density 3 with default zoom: fourDP 12,
        // defaultNoteHeight (1080-12)/6 = 178, factor 1, textSize 60, smallTextSize about 49.1,
        // noteHeight 178. With pref_ratio 1.0 the factor is about 1.2, so textSize is about 72 and
        // noteHeight 213.
        oneDpInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        twoDP = (int)(oneDpInPx*2);
        fourDP = (int)(oneDpInPx*4);
        
        metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		float newZoomRatio = zoomRatio/0.83333F;
		
		
		defaultNoteHeight = (metrics.widthPixels-fourDP)/6;//default 1/6 of screen
		noteOpenButtonParams.height = defaultNoteHeight;
		noteOpenButtonParams.width = defaultNoteHeight;
		textSize = (metrics.widthPixels*newZoomRatio)/18;// default 18.   +value == smaller
		defaultTextSize = metrics.widthPixels/18;
		smallTextSize = (metrics.widthPixels*newZoomRatio)/22;
		
	    noteHeight = (int) (defaultNoteHeight*newZoomRatio);
	    
		noteCategoryParams.height = noteHeight;
		noteCategoryParams.width = noteHeight;
	}
	
	
	
	

	private void nakopirujResTlacitek(){
		// Maps category ids 0 to 10 to their normal and pressed drawables.
		tlacitkoRes[CAT] = R.drawable.button_cat;
		tlacitkoRes[DOMA] = R.drawable.button_home;
		tlacitkoRes[PRACE] = R.drawable.button_prace;
		tlacitkoRes[NAKUPOVANI] = R.drawable.button_shopping;
		tlacitkoRes[POZNAMKY] = R.drawable.button_note;
		tlacitkoRes[PENIZE] = R.drawable.button_money;
		tlacitkoRes[SCHUZKY] = R.drawable.button_meeting;
		tlacitkoRes[BALENI] = R.drawable.button_travel;
		tlacitkoRes[STUDIUM] = R.drawable.button_study;
		tlacitkoRes[NAPADY] = R.drawable.button_idea;
		tlacitkoRes[DARKY] = R.drawable.button_present;
		
		tlacitkoPressRes[CAT] = R.drawable.cathegory_cat_pressed;
		tlacitkoPressRes[DOMA] = R.drawable.cathegory_home_pressed;
		tlacitkoPressRes[PRACE] = R.drawable.cathegory_work_pressed;
		tlacitkoPressRes[NAKUPOVANI] = R.drawable.cathegory_shopping_pressed;
		tlacitkoPressRes[POZNAMKY] = R.drawable.cathegory_note_pressed;
		tlacitkoPressRes[PENIZE] = R.drawable.cathegory_money_pressed;
		tlacitkoPressRes[SCHUZKY] = R.drawable.cathegory_meeting_pressed;
		tlacitkoPressRes[BALENI] = R.drawable.cathegory_travel_pressed;
		tlacitkoPressRes[STUDIUM] = R.drawable.cathegory_study_pressed;
		tlacitkoPressRes[NAPADY] = R.drawable.cathegory_idea_pressed;
		tlacitkoPressRes[DARKY] = R.drawable.cathegory_present_pressed;
	}
	

	
	/**
	 * nastavi posloupnostTlacitek[] -> nastavi ktere tlacitko je na kterem miste
	 */
	private void nastavPosloupnostTlacitek() {
		// Default grid order: DOMA in slot 1 through VENKU in slot 12, while slots 13 to 18 hold
		// the id equal to the slot number. Slot 0 is left as it is.
		posloupnostTlacitek[1]=DOMA;
		posloupnostTlacitek[2]=PRACE;
		posloupnostTlacitek[3]=NAKUPOVANI;
		posloupnostTlacitek[4]=POZNAMKY;
		posloupnostTlacitek[5]=PENIZE;
		posloupnostTlacitek[6]=SCHUZKY;
		posloupnostTlacitek[7]=BALENI;
		posloupnostTlacitek[8]=STUDIUM;
		posloupnostTlacitek[9]=NAPADY;
		posloupnostTlacitek[10]=DARKY;
		posloupnostTlacitek[11]=SPORT;
		posloupnostTlacitek[12]=VENKU;
		posloupnostTlacitek[13]=13;
		posloupnostTlacitek[14]=14;
		posloupnostTlacitek[15]=15;
		posloupnostTlacitek[16]=16;
		posloupnostTlacitek[17]=17;
		posloupnostTlacitek[18]=18;
		
		// The saved order overrides the default. Each category row gives a category id in field 0
		// and its slot in field 1, applied only when both are at most 18 so they fit the grid.
		// This reuses values, and the next list draw replaces it with note rows.
		values=dbSQLite.selectAllCateg();
		for (String[] item : values){

			int catId = Integer.parseInt(item[0]);
			int pos = Integer.parseInt(item[1]); 
			if (catId <= 18 && pos <= 18)
			{
				posloupnostTlacitek[pos] = catId;	
			}
		}
	}

	
	private Button nactiTlacitko(Context context, final int id, int res, RelativeLayout.LayoutParams tlacitkoRozmery, final LinearLayout radek1, final LinearLayout radek2) {
		// Creates one grid button whose view id is its category id or an arrow id. A tap on an
		// arrow clears both rows and redraws the grid on the other page. A tap on a category tells
		// zmackleTlacitko whether it was already selected, which then either toggles the filter or
		// saves the typed note. The listener keeps the rows and size passed in, so it redraws into
		// the same rows.
		Button button = new Button(context);
		button.setBackgroundResource(res);
		button.setId(id);
		button.setLayoutParams(tlacitkoRozmery);
		button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v)
		    {
		    	//zmena obrazovky tlacitek z [+] na [<-].
		    	//zmena obrazovky tlacitek z [<-] na [+].
		    	if (id==SIPKATAM || id==SIPKAZPET)
		    	{
		    		if (id==SIPKATAM)
		    		{
		    			obrazovkaTlacitek=2;
		    			radek1.removeAllViews();
				    	radek2.removeAllViews();
				    	nakresliTlacitka(radek1,radek2,tlacitkoRozmery);
		    		}
		    		else
		    		{
		    			radek1.removeAllViews();
				    	radek2.removeAllViews();
		    			obrazovkaTlacitek=1;
		    			nakresliTlacitka(radek1,radek2,tlacitkoRozmery);
		    		}
		    	}
		    	else//jina tlacitka
		    	{
		    		if (zmacklaKategorie == id) //uz zmacknuto
					{
		    			zmackleTlacitko(v,id,true);
					}
					else
					{
						zmackleTlacitko(v,id,false);
					}
		    	}
		    }
		});
		
		
		
		// A long press on a category opens ChangeCategoryDialog, so the user can choose which
		// category sits in this slot.
		if (id!=SIPKATAM && id!=SIPKAZPET)//pokud to neni tlacitko sipka/+, muzu na nem nastavit OnLongClick
		{
			button.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// ZOBRAZ INTENT
					zmenaTlacitka(id);
					//vrat true pokud udalost zpracovana a false pokud nejak pokracovat
					return true;
				}
			});	
		}

		return button;
	}

	/**
	* Displays dialog with categories.
	* @param id ID of button clicked.
	*/
	private void zmenaTlacitka(int id)
	{
		// The dialog receives the slot map and drawables so it can show the choices. Its answer
		// arrives under CHANGE_BUTTON_REQUEST_CODE with idPuvodni and idChange, and zmenTlacitko
		// applies it.
		Intent ChangeCategoryIntent = new Intent(this, ChangeCategoryDialog.class);
		ChangeCategoryIntent.putExtra("id",id);
		ChangeCategoryIntent.putExtra("posloupnostTlacitek",posloupnostTlacitek);
		ChangeCategoryIntent.putExtra("tlacitkoRes",tlacitkoRes);
        startActivityForResult(ChangeCategoryIntent, CHANGE_BUTTON_REQUEST_CODE);
	}
	
	/**
	* Displays dialog with categories to change category of existed note.
	* @param catId Current category ID.
	* @param notePosition Position of note (see layout_note_pos)
	* @param noteId Id of note
	*/
	private void zmenaKategorie(int catId,int notePosition,int noteId){
		// The row position and note id are sent out and read back from the result, because
		// onActivityResult has no other link to the row that was tapped.
		Intent ChangeCategoryIntent = new Intent(this, ChangeCategoryDialog.class);
		ChangeCategoryIntent.putExtra("id",catId);
		ChangeCategoryIntent.putExtra("posloupnostTlacitek",posloupnostTlacitek);
		ChangeCategoryIntent.putExtra("tlacitkoRes",tlacitkoRes);

		
		ChangeCategoryIntent.putExtra("layout_note_pos",notePosition);
		ChangeCategoryIntent.putExtra("note_id",noteId);
		//ZOBRAZ INTENT
		super.startActivityForResult(ChangeCategoryIntent,CHANGE_CATEGORY_REQUEST_CODE);
		
	}
	
	
	/**
	 * Obtains results of started activities (ChangeCategoryDialog, CatNotesCalendar, Settings, file picker).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode)
		{
			case (CHANGE_BUTTON_REQUEST_CODE):
				switch (resultCode){
					case RESULT_OK:
						// onActivityResult is delivered before onResume, so dbSQLite.onResume is
						// called here to match the onPause made when the dialog covered this
						// activity. It runs before zmenTlacitko writes to the database.
						int idChange = data.getIntExtra("idChange",0);
						int idPuvodni = data.getIntExtra("idPuvodni",0);
						dbSQLite.onResume();
						zmenTlacitko(idPuvodni,idChange);
						break;
					case RESULT_CANCELED:
						break;
				}
				break;
			case (CHANGE_CATEGORY_REQUEST_CODE):
				switch (resultCode){
					case RESULT_OK:
						// The category change for a single note comes back with the row position
						// and id that zmenaKategorie sent. dbSQLite.onResume is called first, as
						// in the button case.
						int idChange = data.getIntExtra("idChange",0);
						int notePos = data.getIntExtra("layout_note_pos",-1);
						int noteId = data.getIntExtra("note_id",-1);
						//jednalo se o zmenu kategorie poznamky
						dbSQLite.onResume();
						zmenKategorii(notePos,noteId,idChange);
						break;
					case RESULT_CANCELED:
						break;
				}
				break;
			case (TIME_START_REQUEST_CODE):
				switch (resultCode){
					case RESULT_OK:
						// A start time was picked in CatNotesCalendar. date_final goes into field
						// 6 and its format into field 7 of the cached row. nastavCasovace then
						// schedules both start and end again from the cache, and the open note is
						// redrawn to show the new time.
						String datum = data.getStringExtra("date_final"); 
						String noteTimeFormatStart = data.getStringExtra("note_time_format_start"); 
						int layoutNotePos = data.getIntExtra("layout_note_pos",-1);
						
						//obnov values
						values.get(layoutNotePos)[6] =  datum;//DATE_FROM, DATE FINAL (pridavana v Calendar intent)
						values.get(layoutNotePos)[7] =  noteTimeFormatStart;//note_time_format (pridavany v Calendar intent)
						//updatuj vsechna alarmManahery
						nastavCasovace(layoutNotePos);
						
						//predej data funkci pro vykresleni rozkliknute poznamky
						zobrazRozkliklouPoznamku(layoutNotePos,values.get(layoutNotePos),false);
						break;
					case RESULT_CANCELED:
						break;
				}
				break;
			case (TIME_END_REQUEST_CODE):
				switch (resultCode){
					case RESULT_OK:
						// Same as the start case, but for the end time, which uses fields 4 and 8.
						String datum = data.getStringExtra("date_final"); 
						String noteTimeFormatStop = data.getStringExtra("note_time_format_stop"); 
						int layoutNotePos = data.getIntExtra("layout_note_pos",-1);
						
						//obnov values
						values.get(layoutNotePos)[4] =  datum;//DATE_TO, DATE FINAL (pridavana v Calendar intent)
						values.get(layoutNotePos)[8] =  noteTimeFormatStop;//note_time_format (pridavany v Calendar intent)
						//updatuj vsechna alarmManahery
						nastavCasovace(layoutNotePos);
						
						//predej data funkci pro vykresleni rozkliknute poznamky
						zobrazRozkliklouPoznamku(layoutNotePos,values.get(layoutNotePos),false);
						break;
					case RESULT_CANCELED:
						break;
				}
				break;
			case (NOTES_BY_DATE_REQUEST_CODE):
				switch (resultCode){
					case RESULT_OK:
						// A day was picked in the calendar. calendarNow follows it so the arrow
						// buttons step from that day, then casovyVyber switches the list to the
						// day view.
						String dateDBformat = data.getStringExtra("date_db_format"); //rok-mesic-den
						dateDBformatSave = data.getStringExtra("date_db_format_save");
						DateFormat date = new DateFormat(dateDBformatSave,dayFirst,getApplicationContext());
						calendarNow = date.getCalendar();
						//smaze radky, predela buttonNow na buttonCur a nakresli radky podle aktualniho data
						casovyVyber(dateDBformat);
	
						break;
					case RESULT_CANCELED:
						break;
				}
				break;
			case (SETTINGS_REQUEST_CODE):
				switch (resultCode){
					case RESULT_OK:
						// Settings may change zoom and day order, so settings are read again,
						// sizes recomputed and the whole screen redrawn.
						nactiNastaveni();
						nastavParametryLayoutu();
						drawUI();
						updatujWidget();
						break;
					case RESULT_CANCELED:
						break;
				}
				break;
			case PICK_FILE_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					onUserPickedFile(data);
				}
				break;
		}
		// The widget refresh runs for every request code and result, cancelled ones included.
		updatujWidget();
	}

	
	/**
	 * nastavi casovace poznamky na pozici layoutNotePos v ramci values
	 */
	private void nastavCasovace(Integer layoutNotePos)
	{
		// Reads the add time, formats and times from the cached row, not from the database, so
		// callers must update values first.
		String addTime = values.get(layoutNotePos)[3];//cas pridani poznamky
		String startType = values.get(layoutNotePos)[7];
		String startTime = values.get(layoutNotePos)[6];
		String endType = values.get(layoutNotePos)[8];
		String endTime = values.get(layoutNotePos)[4];
		setTimerForNote(addTime, startType, startTime, endType, endTime, dayFirst, getApplicationContext());
	}
	
	
	private void casovyVyber(String dateDBformat)
	{
		// Switches the current date bar into day view. The date button shows the chosen day and
		// gets the tag "klikle", which makes the listeners from nakresliCasNow step days instead
		// of changing sort and filter; the side buttons get arrow images. The label comes from
		// dateDBformatSave while the rows come from dateDBformat, so callers set dateDBformatSave
		// first. Tapping the date button redraws the normal list.
		Button buttonNow = (Button) findViewById(102);
		Button buttonNowNext = (Button) findViewById(103);
		Button buttonNowPrevious = (Button) findViewById(104);
		DateFormat date = new DateFormat(dateDBformatSave,dayFirst,getApplicationContext());//date_db_format (celkovy format YYYY-MM-DD-HH-MM-SS)
		buttonNow.setText(date.getLongDate());
		buttonNow.setTextColor(Color.WHITE);
		buttonNow.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v)
	    	{
	    		//draw noteLayout for current date
	    		drawUI();

	    		//set button of date to normal state
	    		buttonNow.setTag("neklikle");// neklikle = za "today"
				dateDBformatSave = "0000-00-00-00-00-00";//today
	    	}
	    });

		buttonNow.setTag("klikle");// klikle == date selected
		//nakresli tlacitko next a previous
		buttonNowNext.setBackgroundResource(R.drawable.button_forward);
		buttonNowPrevious.setBackgroundResource(R.drawable.button_backward);

		smazRadky();
		nakresliRadkyPodleData(dateDBformat);
		Log.i("casvyber", "DBformat:"+dateDBformat);
		Log.i("casvyber", "DBformatSave:"+dateDBformatSave);
	}
	
	/**
	 * Changes CATEGORY in database (for note) and calls drawRow()
	 */
	private void zmenKategorii(int notePos,int noteId, int idChange){
		
		// Updates the cached row, the database and the widget, then redraws only this row in its
		// closed form. The row stays on screen until the next full list draw, even if the active
		// category filter no longer matches it.
		values.get(notePos)[1] =  ""+idChange;
		noteLayout.get(notePos).removeAllViews();
		dbSQLite.updateNoteCategory(""+noteId,""+idChange);
		updatujWidget();
		
		drawRow(notePos,values.get(notePos));	
	}
	
	private void zmenTlacitko(int idPuvodni, int idChange){
		// Swaps the slots of two categories in the grid. Example: slot 2 holds PRACE (2) and slot
		// 5 holds PENIZE (5); choosing PENIZE for PRACE's button stores category 5 at position 2
		// and category 2 at position 5, swaps the array entries and redraws. If an id sits in
		// several slots, the last slot found is used.
		int posPuvodni=-1;
		int posChange=-1;
		for (int i=0; i<=18; i++){
			if (posloupnostTlacitek[i]==idPuvodni){
				posPuvodni = i;
				
			}
			if (posloupnostTlacitek[i]==idChange){
				posChange = i;
				
			}
		}
		dbSQLite.insertOrReplaceCategory(""+idChange,""+posPuvodni);
		dbSQLite.insertOrReplaceCategory(""+idPuvodni,""+posChange);
		posloupnostTlacitek[posPuvodni] = idChange;
		posloupnostTlacitek[posChange] = idPuvodni;
		drawUI();	
	}
	
	/**
	 * deletes focus from EditText (addNote)
	 */
	private void defokusujEdittext(){
		LinearLayout myLayout = (LinearLayout) findViewById(R.id.mylayout); 

		// Turning focusability off for a moment makes the add box give its focus to the parent
		// layout, so the box is not focused when the screen appears. It is made focusable again so
		// that a tap still works. The text size is set to 1/16 of the screen width.
		addNoteEditText.setFocusable(false);
        myLayout.requestFocus();
        addNoteEditText.setFocusable(true);
        addNoteEditText.setFocusableInTouchMode(true);
        addNoteEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,metrics.widthPixels/16);	
	}
	

	
	/**
	 * Draws Categories buttons 
	 */
	private void drawTop(){
		// setContentView replaces every view, so view fields such as addNoteEditText and
		// mainScrollView are fetched again here. Earlier references point at detached views.
		setContentView(R.layout.activity_cat_notes);

		// Integer division comes first. On 1080 px the width divided by 5 is 216, times 0.05 is
		// 10.8, which is cast to a 10 px margin.
		int addEditTextMargin = (int)(metrics.widthPixels/5*0.05);

		//velikosti elementu se napasuji na velikost displaye (widthPixels = sirka displaye)
		addNoteEditText = (EditText) findViewById(R.id.editText1);
		LinearLayout.LayoutParams addETParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		addETParams.setMargins(addEditTextMargin, addEditTextMargin, addEditTextMargin, addEditTextMargin);//left, top, right, bottom
		addNoteEditText.setLayoutParams(addETParams);
		// A draft saved across a configuration change is put back and focused once, then cleared,
		// so the next redraw starts empty.
		if (rozepsanaPoznamka.equals(""))
	    {
	    	defokusujEdittext();
	    }
	    else
	    {
	    	addNoteEditText.setText(rozepsanaPoznamka);
	    	addNoteEditText.requestFocus();
	    	rozepsanaPoznamka="";
	    }
		
		mainScrollView = (ScrollView) findViewById(R.id.scrollView1);

		// Each grid row holds five square buttons, each one fifth of the screen width.
		int sirkaIkony = metrics.widthPixels/5;
		final LinearLayout radek1 = (LinearLayout) findViewById(R.id.radek1);
		final LinearLayout radek2 = (LinearLayout) findViewById(R.id.radek2);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,sirkaIkony);
		radek1.setLayoutParams(parms);
		radek2.setLayoutParams(parms);
		tlacitkoRozmery = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		tlacitkoRozmery.height = sirkaIkony;
		tlacitkoRozmery.width = sirkaIkony;
		nakresliTlacitka(radek1,radek2,tlacitkoRozmery);
		nakresliCasNow();
		

	}

	/**
	 * This function draws everything
	 */
	private void drawUI(){

		// Draws the header, then loads rows with the current filters. It does not restore the day
		// view or an open note on its own.
		drawTop();
		//Now is Current date. If is Selected category draw this category.
		nakresliRadky();
	}
	
	
	/**
	 * Draw 3 buttons - 2 for date backgrounds and 1 for current date
	 */
	private void nakresliCasNow(){
		// Builds the date bar from left to right: filter button (id 104), date button (id 102) and
		// sort button (id 103). The buttons are new and carry no tag, so each "klikle" check below
		// takes the normal branch: the date shows today, calendarNow resets to now, and the side
		// buttons show the current sort and filter. casovyVyber later sets the tag, and the
		// listeners read it at click time. The identity check works because both sides are the
		// same interned literal.
		LinearLayout llNow = (LinearLayout) findViewById(R.id.casNow);
		
		
		Button buttonNow = new Button(this);
		Button buttonNowNext = new Button(this);
		Button buttonNowPrevious = new Button(this);
		
		if (buttonNow.getTag() != "klikle")
		{
			calendarNow = Calendar.getInstance();
			DateFormat date = new DateFormat(calendarNow,dayFirst,getApplicationContext());//calendar
			buttonNow.setText(date.getLongDate());
		}
			// The bar is emptied first so that a redraw does not add a second set of buttons.
			llNow.removeAllViews();//kvuli configuration changed (aby se mi to nenaduplikovavalo)
	        llNow.setPadding(0, 5, 0, 10);

	        llNow.setGravity(Gravity.CENTER_VERTICAL);


			
			buttonNow.setBackgroundColor(Color.TRANSPARENT);
			buttonNow.setTextColor(Color.LTGRAY);
			buttonNow.setId(102);
			buttonNow.setTextSize(TypedValue.COMPLEX_UNIT_PX,metrics.widthPixels/20);
			buttonNowNext.setId(103);
			buttonNowPrevious.setId(104);
			
			RelativeLayout.LayoutParams paramsNow = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The date button is 3/20 of the width tall and leaves room for two square side
			// buttons of that size. On a 1080 px screen that gives a height of 162 and a width of
			// 756.
			paramsNow.height = (metrics.widthPixels*3)/20;
			paramsNow.width = metrics.widthPixels-(paramsNow.height*2);
			buttonNow.setLayoutParams(paramsNow);
			
			
			buttonNow.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v)
		    	{
		    		//pokud jsem stiskl nejake tlacitko, nastav ho na normal
		    		if (zmacklaKategorie != -1)//normalni tlacitko
		    		{
		    			Button buttonBefore = (Button) findViewById(zmacklaKategorie);
		    			buttonBefore.setBackgroundResource(tlacitkoRes[zmacklaKategorie]);
		    			zmacklaKategorie=-1;
		    		}
		    		
					Intent startCalendar = new Intent(CatNotes.this, CatNotesCalendar.class);
					startCalendar.putExtra("typKalendare",CALENDAR);
					
					startActivityForResult(startCalendar,NOTES_BY_DATE_REQUEST_CODE);
		    	}
		    });
			
			//pokud zadrzel, zobraz poznamky k dnesnimu datu
			buttonNow.setOnLongClickListener(new View.OnLongClickListener() {
				   public boolean onLongClick(View v) {
					    calendarNow = Calendar.getInstance();
					    // The day view holds a date only, at midnight as a day picked in the calendar.
					    calendarNow.set(Calendar.HOUR_OF_DAY, 0);
					    calendarNow.set(Calendar.MINUTE, 0);
						DateFormat date = new DateFormat(calendarNow,dayFirst,getApplicationContext());
						dateDBformatSave = date.CalendarToString();
						
			    		//pokud jsem stiskl nejake tlacitko, nastav ho na normal
			    		if (zmacklaKategorie != -1)//normalni tlacitko
			    		{
			    			Button buttonBefore = (Button) findViewById(zmacklaKategorie);
			    			buttonBefore.setBackgroundResource(tlacitkoRes[zmacklaKategorie]);
			    			zmacklaKategorie=-1;
			    		}

						casovyVyber(date.getDateDBformat());
						return true;
				   }
			});
			
	
			
			RelativeLayout.LayoutParams paramsNowSipky = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsNowSipky.height = paramsNow.height;
			paramsNowSipky.width = paramsNow.height;
			buttonNowNext.setLayoutParams(paramsNowSipky);
			buttonNowPrevious.setLayoutParams(paramsNowSipky);

			//poradi co se rozsviti
			if (buttonNow.getTag() != "klikle"){
				if (orderByUpDown == DOWN)
				{
					buttonNowNext.setBackgroundResource(R.drawable.action_descend);
				}
				else{
					buttonNowNext.setBackgroundResource(R.drawable.action_ascend);
				}
				
				if (orderByType == BY_ADD_TIME)//podle pridani
				{
					buttonNowPrevious.setBackgroundResource(R.drawable.action_by_add_time);
				}
				else if (orderByType == BY_EVENT_TIME)//podle event
				{
					buttonNowPrevious.setBackgroundResource(R.drawable.action_by_event_time);
				}
				else{//vse
					buttonNowPrevious.setBackgroundResource(R.drawable.action_take_all);
				}
				}
			else
			{
				buttonNowNext.setBackgroundResource(R.drawable.button_forward);
				buttonNowPrevious.setBackgroundResource(R.drawable.button_backward);
			}
			
			buttonNowNext.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v)
		    	{
					// In normal mode this flips the sort direction and reloads the list. In day
					// mode it moves calendarNow one day forward and redraws the day view.
					if(buttonNow.getTag() != "klikle")//ZMENA RAZENI
					{
						if (orderByUpDown == UP)//ascend -> zmena na descend
						{
							orderByUpDown = DOWN;
							
							buttonNowNext.setBackgroundResource(R.drawable.action_descend);
							
							sqlOrderByCondSuffix = "DESC";
						}
						else//descend -> zmena na ascend
						{
							orderByUpDown = UP;
							buttonNowNext.setBackgroundResource(R.drawable.action_ascend);
							
							sqlOrderByCondSuffix = "ASC";
						}
						smazRadky();
						nakresliRadky();
					}
					else	//ZMENA DNE DALSI
					{
						calendarNow.add(Calendar.DATE, 1);//add day
						DateFormat date = new DateFormat(calendarNow,dayFirst,getApplicationContext());//date (calendar)
						dateDBformatSave = date.CalendarToString();
						
		    			casovyVyber(date.getDateDBformat());
						
					}
		    	}
		    });
			
			buttonNowPrevious.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v)
		    	{
					// Filter cycle: ALL, then BY_EVENT_TIME, then BY_ADD_TIME, then back to ALL.
					// BY_EVENT_TIME sorts by start time, or by end time when there is no start.
					// BY_ADD_TIME keeps only notes with neither time and sorts them by add time.
					if(buttonNow.getTag() != "klikle")//ZMENA FILTRU
					{

						if (orderByType == BY_EVENT_TIME){//podle eventu - dej podle pridavaciho casu
							orderByType = BY_ADD_TIME;
							
							buttonNowPrevious.setBackgroundResource(R.drawable.action_by_add_time);
							sqlOrderByCond = "note_insert_time";
							sqlWhereCond = "note_start_time = \"0000-00-00-00-00-00\" AND note_expire_time = \"0000-00-00-00-00-00\"";
						} 
						else if (orderByType == BY_ADD_TIME) {//podle pridavaciho - dej vsechny
							orderByType = ALL;
							
							buttonNowPrevious.setBackgroundResource(R.drawable.action_take_all);
							sqlOrderByCond = "note_insert_time";
							sqlWhereCond = null;
						}
						else//vse - dej podle eventu
						{
							orderByType = BY_EVENT_TIME;//setni podle eventu
							buttonNowPrevious.setBackgroundResource(R.drawable.action_by_event_time);
							sqlOrderByCond = "CASE WHEN note_start_time = \"0000-00-00-00-00-00\" THEN note_expire_time ELSE note_start_time END";
							sqlWhereCond = "note_start_time != \"0000-00-00-00-00-00\" OR note_expire_time != \"0000-00-00-00-00-00\"";
						}						

						smazRadky();
						nakresliRadky();
					}
					else//ZMENA DNE PREDCHOZI
					{
						calendarNow.add(Calendar.DATE, -1);//subtract day
						DateFormat date = new DateFormat(calendarNow,dayFirst,getApplicationContext());//date (calendar)
						dateDBformatSave = date.CalendarToString();
						
		    			casovyVyber(date.getDateDBformat());
						
					}
					
		    	}
		    });
			// Date browsing is turned off while delete/check mode is on.
			if (deleteCheckMode)
			{
				buttonNow.setEnabled(false);
				buttonNow.setTextColor(Color.BLACK);
			}
			llNow.addView(buttonNowPrevious);
			llNow.addView(buttonNow);
			llNow.addView(buttonNowNext);
	}
	
	/**
	 * draws delete check accept button.
	 * @param category current category to draw again after changes.
	 * @return Button.
	 */
	private Button deleteCheckButtonOK(final int category){
		//draw last OK button
		Button buttonOK = (Button)getLayoutInflater().inflate(R.layout.my_button_template, null);
		buttonOK.setHeight(defaultNoteHeight);
		buttonOK.setText("OK");
		buttonOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				deleteCheckProvedDotazy();
				smazRadky();				
				zmacklaKategorie=category;
				resetujPromenneUdavajiciStav();
				nakresliRadky();
				updatujWidget();

			}			
		});	
		return buttonOK;
	}
	
	private void deleteCheckProvedDotazy(){
		//deleteOrChecked rows
		int i=0;
		for (Boolean item_bool : waitForDelete_tag){
			
			if (item_bool)
			{
				deleteNote(i,noteId_tag.get(i));
			}
			i++;
		}
		
		i=0;
		for (Boolean item : waitForCheck_tag){
			if (item)
			{
				Log.i("klikleOK","Id:"+values.get(i)[0]);
				dbSQLite.updateNoteCheck(Integer.toString(noteId_tag.get(i)), "1");
			}
			else{
				dbSQLite.updateNoteCheck(Integer.toString(noteId_tag.get(i)), "0");
			}
			i++;
			

		}
		updatujWidget();
	}
	
	/**
	 * draws all lines of note.
	 */
	private void nakresliRadky(){
		
		mLayout = (LinearLayout) findViewById(R.id.LayoutDyn);
		mLayout.setPadding(0,10,0, 10);
		
		String mySqlWhereCond = sqlWhereCond;
		
		// The category filter is ANDed onto the sort filter. Example with BY_ADD_TIME and category
		// 3: note_start_time = "0000-00-00-00-00-00" AND note_expire_time = "0000-00-00-00-00-00"
		// AND note_cat_id = "3". With ALL the filter is just note_cat_id = "3".
		if (zmacklaKategorie != -1)
		{
			mySqlWhereCond = (sqlWhereCond!=null?sqlWhereCond+" AND ":"")+"note_cat_id = \""+zmacklaKategorie+"\"";
		}
		values = dbSQLite.selectAllNotes(mySqlWhereCond,sqlOrderByCond+" "+sqlOrderByCondSuffix);//select all notes from category (set-up in OnClick)
		int i=0;
		noteLayout = new ArrayList<RelativeLayout>();
		waitForDelete_tag = new ArrayList<Boolean>();//pozice true znamena radek, ktery bude smazan
		waitForCheck_tag = new ArrayList<Boolean>();
		noteId_tag = new ArrayList<Integer>();
		// i counts drawn rows only, and noteLayout and the three per-row lists each get entry i
		// together, so they stay aligned with one another.
		for (String[] item : values){
			//draw notes only for hit category
			if (zmacklaKategorie == -1 || zmacklaKategorie == Integer.parseInt(item[1]))
			{
				//check
				if (Integer.parseInt(item[5]) == 0)
				{
					waitForCheck_tag.add(i, false);	
				}
				else
				{
					waitForCheck_tag.add(i, true);
				}
				noteId_tag.add(i, Integer.parseInt(item[0]));
				waitForDelete_tag.add(i, false);
				
				noteLayout.add(i, new RelativeLayout(this));
				mLayout.addView(noteLayout.get(i));
				
				//SHOW NOTE (LAYOUT)
				drawRow(i,item);
				i++;
			}
			
		}
		// In delete/check mode the OK button is placed after the last row.
		if (deleteCheckMode )
		{
				mLayout.addView(deleteCheckButtonOK(zmacklaKategorie));
		}	
	}
	
	/**
	 * draws notes for current date
	 * @param date in DATE_DB_FORMAT
	 */
	private void nakresliRadkyPodleData(String date){
		// Day view draw. It fills the same per-row lists as nakresliRadky, but the rows come from
		// selectDateNotes for the given day, with no category filter and no OK button.
		mLayout = (LinearLayout) findViewById(R.id.LayoutDyn);
		mLayout.setPadding(0,10,0, 10);
		
		values = dbSQLite.selectDateNotes(date);
		int i=0;
		noteLayout = new ArrayList<RelativeLayout>();
		waitForDelete_tag = new ArrayList<Boolean>();//pozice true znamena radek, ktery bude smazan
		waitForCheck_tag = new ArrayList<Boolean>();
		noteId_tag = new ArrayList<Integer>();

		for (String[] item : values){
				//check
				if (Integer.parseInt(item[5]) == 0)
				{
					waitForCheck_tag.add(i, false);	
				}
				else
				{
					waitForCheck_tag.add(i, true);
				}
				noteId_tag.add(i, Integer.parseInt(item[0]));
				waitForDelete_tag.add(i, false);
				
				noteLayout.add(i, new RelativeLayout(this));
				mLayout.addView(noteLayout.get(i));
				
				//SHOW NOTE (LAYOUT)
				drawRow(i,item);
				i++;
			
		}
	}
	
	
	private void nakresliTlacitka(LinearLayout radek1, LinearLayout radek2, RelativeLayout.LayoutParams tlacitkoRozmery){
		//nakresleni tlacitek
		int i;
		// Creates buttons for category ids 1 to 18, giving the selected one its pressed drawable.
		// On page 1 the buttons of slots 1 to 5 go into the first row and slots 6 to 10 into the
		// second. The button index equals the category id, so posloupnostTlacitek turns a slot
		// into the button to show.
		Button button[]=new Button[21];

		for (i=1; i<=18; i++)
		{
			int res;
			if (zmacklaKategorie==i)
			{
				res = tlacitkoPressRes[i];
			}
			else
			{
				res = tlacitkoRes[i];
			}
			button[i] = nactiTlacitko(getApplicationContext(),i, res, tlacitkoRozmery,radek1,radek2);
		}
		
		
		if (obrazovkaTlacitek==1)
		{
			for (i=1;i<6; i++){
				radek1.addView(button[posloupnostTlacitek[i]]);
			}
			for (i=6;i<11; i++){
				radek2.addView(button[posloupnostTlacitek[i]]);
			}
		}

	}
				    
	/**
	 * noteDrawTemplate
	 * @param j NoteLayout layer
	 * @param item Values of note 
	 */
	private void drawRow(int j,final String[] item){
	
			// Builds the closed view of row j into noteLayout.get(j), which must be empty first.
			// It places the category icon on the left, then a column with an optional time line
			// above the text. Notes without times get up to two lines of text; with a time the
			// text gets one line.
			Context context = getApplicationContext();
			Button buttonCat = new Button(this);
			LinearLayout llCasText = new LinearLayout(this);//casova cara + text
			TextView text = new TextView(this);//text
			
			llCasText.setOrientation(LinearLayout.VERTICAL);
			llCasText.setPadding(twoDP, 0, twoDP, 0);
			
			

			buttonCat.setId(200);//nastav buttonCat id
			buttonCat.setBackgroundResource(tlacitkoRes[Integer.parseInt(item[1])]);//nastav buttonCat background= row[1] == category id
			buttonCat.setLayoutParams(noteCategoryParams);
			buttonCat.setGravity(Gravity.CENTER_VERTICAL);
			text.setText(item[2]);
			
			//strikethrough 
			if (Integer.parseInt(item[5]) != 0)
			{
				text.setPaintFlags(text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);

			//work on height
			noteLayout.get(j).setPadding(twoDP, twoDP, twoDP, twoDP);						// should be separated (..  >> 1px  << .. ) from other rows
			noteLayout.get(j).setGravity(Gravity.CENTER_VERTICAL);
			
			
			// Tags set by deleteNote keep the restriped pattern after a delete. Otherwise even
			// rows are dark and odd rows transparent.
			if(noteLayout.get(j).getTag() == "obarveno"){
				noteLayout.get(j).setBackgroundColor(getResources().getColor(R.color.app_black_line));
			} else if (noteLayout.get(j).getTag() == "neobarveno"){
				noteLayout.get(j).setBackgroundColor(getResources().getColor(R.color.app_black));
			} else {
				if ((j%2) == 0) {
					// color of even row 
					noteLayout.get(j).setBackgroundColor(0xFF222222); //app_black_dark
				} else {
					//color of odd row
					noteLayout.get(j).setBackgroundColor(0x00000000); //app_black
				}				
			}
			
			// buttonCatParams is a single shared field, so every row adds the same rules to the
			// same object.
			buttonCatParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			buttonCatParams.addRule(RelativeLayout.CENTER_VERTICAL);
			buttonCatParams.height = noteCategoryParams.height;
			buttonCatParams.width = noteCategoryParams.height;
			buttonCat.setLayoutParams(buttonCatParams);
			noteLayout.get(j).addView(buttonCat);
			
			if (item[7].equals("0") && item[8].equals("0"))//NO timer
			{
				text.setSingleLine(false);//set single line to false, to allow to maxLines to work
				text.setMaxLines(2);
			}
			else{
				
				LinearLayout llCas = new LinearLayout(this);//event timer
				ImageView imgCas = new ImageView(this);
				TextView textCas = new TextView(this);
				
				
				text.setSingleLine();
				textCas.setSingleLine(true);
				textCas.setEllipsize(TextUtils.TruncateAt.END);
				textCas.setTextSize(TypedValue.COMPLEX_UNIT_PX,smallTextSize);

				LinearLayout.LayoutParams paramsImgCas = new LinearLayout.LayoutParams((int)textSize, (int)textSize);
				imgCas.setLayoutParams(paramsImgCas);
				
				// Time line cases. End only shows the end day, plus the time for format "2". Start
				// and end on the same day show that day once, with both times when both formats
				// are "2". Different days show a range, and start only shows the start. The icon
				// tells which case applies.
				if (item[7].equals("0"))//ALARM - len END time
				{
					//END ALARM
					
					if (!item[8].equals("0"))
					{
						imgCas.setImageResource(R.drawable.action_end_small);
			    		DateFormat date = new DateFormat(item[4],dayFirst,context);
			            if (item[8].equals("2"))
			            {
			            	Log.i("TU SOM!!!","asdasd");
			            	textCas.setText(date.getShortDate()+"("+date.getTime()+")");
			            }
			            else {
			            	Log.i("UAAA TU SOM!!!","asdasd");
			            	textCas.setText(date.getShortDate());
			            }
			    	}
				}
				else
				{
					//START ALARM
					if (!item[8].equals("0"))//<-> ALARM END
					{
						imgCas.setImageResource(R.drawable.action_start_end_small);
						DateFormat dateStart = new DateFormat(item[6],dayFirst,context);
						DateFormat dateEnd = new DateFormat(item[4],dayFirst,context);
			    		
						if (item[7].equals("1") && item[8].equals("1"))//day-day
						{
							if ((dateStart.getDay() == dateEnd.getDay()) && (dateStart.getMonth() == dateEnd.getMonth()) && (dateEnd.getYear() == dateStart.getYear()))
							{
								textCas.setText(" "+dateStart.getShortDate());
							}
							else
							{
								textCas.setText(" "+dateStart.getShortDate()+ " - "+dateEnd.getShortDate());
							}	
						}
			            else if (item[7].equals("2") && item[8].equals("2"))//datetime-datetime
			            {
			        		if ((dateStart.getDay() == dateEnd.getDay()) && (dateStart.getMonth() == dateEnd.getMonth()) && (dateEnd.getYear() == dateStart.getYear()))
							{
			        			//Pokud je to v ten samej den
								textCas.setText(" "+dateStart.getShortDate()+ " ("+dateStart.getTime()+"-"+dateEnd.getTime()+")");
							}
							else
							{
								textCas.setText(" "+dateStart.getShortDate()+ " ("+dateStart.getTime()+") - "+dateEnd.getShortDate()+"("+dateEnd.getTime()+")");
							}
			            	
			            }
			            else if (item[7].equals("2"))//datetime-day
			            {
			            	textCas.setText(" "+dateStart.getShortDate()+ " ("+dateStart.getTime()+") - "+dateEnd.getShortDate());
			            }
			            else if (item[8].equals("2"))//day-datetime
			            {
			            	textCas.setText(" "+dateStart.getShortDate()+ " - "+dateEnd.getShortDate()+"("+dateEnd.getTime()+")");
			            }
		            	
					}
					else
					{
						imgCas.setImageResource(R.drawable.action_start_small);
						
			    		DateFormat date = new DateFormat(item[6],dayFirst,getApplicationContext());
			            if (item[7].equals("2"))
			            {
			            	textCas.setText(date.getShortDate()+"("+date.getTime()+")");
			            }
			            else {
			            	textCas.setText(date.getShortDate());
			            }
					}
				}
				llCas.addView(imgCas);
				llCas.addView(textCas);
				llCasText.addView(llCas);
			}

			text.setEllipsize(TextUtils.TruncateAt.END);
			llCasText.addView(text);
			
			RelativeLayout.LayoutParams llCasTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			llCasTextParams.addRule(RelativeLayout.RIGHT_OF, buttonCat.getId());
			llCasTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
			llCasText.setLayoutParams(llCasTextParams);
			noteLayout.get(j).addView(llCasText);
			
			
			Button buttonDelete = new Button(this);
			
			// In delete/check mode the delete toggle gets id 201, so the check toggle can be
			// placed LEFT_OF it.
			if (deleteCheckMode)
			{
				buttonDelete.setId(201);
				buttonDelete.setBackgroundResource(R.drawable.button_delete);
				
				RelativeLayout.LayoutParams buttonDelete_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				buttonDelete_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				buttonDelete_params.addRule(RelativeLayout.CENTER_VERTICAL);
				buttonDelete_params.height = defaultNoteHeight;
				buttonDelete_params.width = defaultNoteHeight;
				
				buttonDelete.setLayoutParams(buttonDelete_params);
				
				Log.i("delete","delete mode");

				buttonDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Only the queued flag and the image change here. Nothing is deleted until
						// OK is pressed.
						if(waitForDelete_tag.get(j)){
							waitForDelete_tag.set(j, false);
							buttonDelete.setBackgroundResource(R.drawable.action_delete);
						}
						else{
							waitForDelete_tag.set(j, true);
							buttonDelete.setBackgroundResource(R.drawable.action_delete_pressed);
						}
					}			
				});	
				noteLayout.get(j).addView(buttonDelete);				
			}

			if (deleteCheckMode)
			{
				Button buttonCheck2 = new Button(this);
				
				if (waitForCheck_tag.get(j))
				{
					buttonCheck2.setBackgroundResource(R.drawable.action_check_pressed);
				}
				else
				{
					buttonCheck2.setBackgroundResource(R.drawable.action_check);
				}
		    	buttonCheck2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(waitForCheck_tag.get(j))
						{

							waitForCheck_tag.set(j, false);
							buttonCheck2.setBackgroundResource(R.drawable.action_check);
						}
						else{
							waitForCheck_tag.set(j, true);
							buttonCheck2.setBackgroundResource(R.drawable.action_check_pressed);
						}
					}			
				});	
			    
			    
				
				RelativeLayout.LayoutParams buttonCheck2Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				if (deleteCheckMode)
				{
					buttonCheck2Params.addRule(RelativeLayout.LEFT_OF,buttonDelete.getId());
				}
				else
				{
					buttonCheck2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				buttonCheck2Params.addRule(RelativeLayout.CENTER_VERTICAL);
				buttonCheck2Params.height = defaultNoteHeight;
				buttonCheck2Params.width = defaultNoteHeight;				
				buttonCheck2.setLayoutParams(buttonCheck2Params);
				
				noteLayout.get(j).addView(buttonCheck2);
			
			}
			else
			{
				// Outside delete/check mode, a tap on the row or its icon expands the note, and a
				// long press sends the note through Backup.sendNote.
				noteLayout.get(j).setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v)
			    	{
			    		zobrazRozkliklouPoznamku(j,item,false);
			    	}
			    });
			    

				//long press
				noteLayout.get(j).setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Backup backupExport = new Backup(CatNotes.this,dayFirst);
						backupExport.sendNote(item);
					return true;
					}
				});
				
				buttonCat.setOnClickListener(new View.OnClickListener() {
			    	public void onClick(View v)
			    	{
			    		zobrazRozkliklouPoznamku(j,item,false);
			    	}
			    });
			}

	}
	
	/**
	 * Zobrazí rozkliknutou poznámku. Nastavuje editacePoznamky (true if text on poznámce je editable, false if not)
	 * @param j number of row
	 * @param item item (values array)
	 * @param editacePoznamky do you want to open editable text or not?
	 */
	private void zobrazRozkliklouPoznamku(final int j, final String[] item, boolean editacePoznamky){
		// Only one note is open at a time. The previously open one is rebuilt closed through
		// drawRow before row j is expanded.
		if (rozkliklaPoznamka != -1)
		{
			//zavri predchozi rozkliknutou poznamku
			noteLayout.get(rozkliklaPoznamka).removeAllViews();
			drawRow(rozkliklaPoznamka,values.get(rozkliklaPoznamka));
			
		}
		//set opened note = j
		rozkliklaPoznamka = j;
		
		
		Button buttonCat = new Button(this);
		buttonCat.setId(200);//nastav buttonCat id
		buttonCat.setBackgroundResource(tlacitkoRes[Integer.parseInt(item[1])]);//nastav buttonCat background= row[1] == category id
		buttonCat.setLayoutParams(noteCategoryParams);
		buttonCat.setGravity(Gravity.CENTER_VERTICAL);
		
		TextView text = new TextView(this);
		text.setText(item[2]);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
		
		Context context = getApplicationContext();
		
		noteLayout.get(j).removeAllViews();
		

		
		// The header holds six square buttons in this order: category, start, end, check, edit,
		// delete. The body sits BELOW the header's id 201 and shows the time details, then the
		// text.
		LinearLayout hlavicka = new LinearLayout(context);
		hlavicka.setId(201);
		LinearLayout telo = new LinearLayout(context);
		
		LinearLayout llText = new LinearLayout(context);
		LinearLayout.LayoutParams llTextParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		llText.setLayoutParams(llTextParms);
		
		LinearLayout.LayoutParams ll_parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_parms.height = metrics.widthPixels/6;
		hlavicka.setLayoutParams(ll_parms);
		noteLayout.get(j).setPadding(twoDP, twoDP, twoDP, twoDP);						// should be separated (..  >> 1px  << .. ) from other rows

		telo.setOrientation(LinearLayout.VERTICAL);//telo bude pod sebou
		int bodyPaddingHorizontal = (int)(metrics.widthPixels/6*0.05);
		int tenDP = (int)(oneDpInPx*10);
		telo.setPadding(bodyPaddingHorizontal, tenDP, bodyPaddingHorizontal, tenDP);
		
		
		final Button buttonCheck = new Button(context);
		final Button buttonTimeStart = new Button(context);
		final Button buttonTimeEnd = new Button(context);
		Button buttonDelete = new Button(context);
		Button buttonEdit = new Button(context);
			
		// A tap on the body closes the note again.
		telo.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View w)
	    	{
	            rozkliklaPoznamka = -1;
	    		noteLayout.get(j).removeAllViews();
	    		drawRow(j,item);
	    	}
	    });		
		
		buttonCat.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v)
	    	{
	    		//zmena kategorie poznamky
	    		zmenaKategorie(Integer.parseInt(item[1]),j,Integer.parseInt(item[0]));
	    	}
	    });
		buttonTimeStart.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View w)
	    	{
	    		//START ALARM
				Intent startCalendar = new Intent(CatNotes.this, CatNotesCalendar.class);
				startCalendar.putExtra("typKalendare",START);
				startCalendar.putExtra("note_id",""+item[0]);
				startCalendar.putExtra("layout_note_pos",j);
				startActivityForResult(startCalendar,TIME_START_REQUEST_CODE);
	    	}
	    });
		
		//pokud zadrzel, smaz start alarm
		buttonTimeStart.setOnLongClickListener(new View.OnLongClickListener() {
			   // A long press on start removes the start time and its format from item and from
			   // the database, then redraws the open note. The end button's long press does the
			   // same for the end.
			   public boolean onLongClick(View v) {

				    item[6] = "0000-00-00-00-00-00";
					int res = dbSQLite.updateNoteDateFrom(item[0],"0000-00-00-00-00-00");
					Log.i("hahahahahahha00",""+res);
					item[7] = "0";
					dbSQLite.updateNoteTimeFormatStart(item[0],"0");
					updatujWidget();
					//predej data funkci pro vykresleni rozkliknute poznamky
					zobrazRozkliklouPoznamku(j,item,false);
					return false;
			   }
		});
		
		
		
		buttonTimeEnd.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View w)
	    	{
	    		//END ALARM
				Intent startCalendar = new Intent(CatNotes.this, CatNotesCalendar.class);
				startCalendar.putExtra("typKalendare",END);
				startCalendar.putExtra("note_id",""+item[0]);
				startCalendar.putExtra("layout_note_pos",j);
				startActivityForResult(startCalendar,TIME_END_REQUEST_CODE);
	    	}
	    });		
		buttonTimeEnd.setOnLongClickListener(new View.OnLongClickListener() {
			   public boolean onLongClick(View v) {
				   
					item[4] = "0000-00-00-00-00-00";
					int res = dbSQLite.deleteNoteDateTo(item[0],"0000-00-00-00-00-00");
					Log.i("hahahahahahha00",""+res);
					item[8] = "0";
					dbSQLite.updateNoteTimeFormatStop(item[0],"0");
					updatujWidget();
					//predej data funkci pro vykresleni rozkliknute poznamky
					zobrazRozkliklouPoznamku(j,item,false);
					return false;
			   }
		});
		
		
		//check button
		buttonCheck.setOnClickListener(new View.OnClickListener() {
	    	// Flips field 5 between "0" and "1" in the database and in item, then redraws the open
	    	// note.
	    	public void onClick(View w)
	    	{
	    		String checkedString;
	    		if (Integer.parseInt(item[5]) == 0) // == 0 means unchecked
	    		{
	    			checkedString = "1";//1 means checked
	    		}
	    		else
	    		{
	    			checkedString = "0";// 0 means unchecked
	    		}
	    		
				dbSQLite.updateNoteCheck(item[0],checkedString);
	    		updatujWidget();
	    		item[5] = checkedString;
	    		
				zobrazRozkliklouPoznamku(j,item,false);
	    		
	    	}
	    });
		
		
		//delete button
		buttonDelete.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View w)
	    	{
	    		// Deleting takes two taps. The first tap arms the button with tag 1 and the
	    		// pressed image; the second deletes. The tag lives on this button, so redrawing
	    		// the note disarms it.
	    		Object tag = buttonDelete.getTag();
	    		if (tag != null && (int) tag == 1)//pokud uz jednou zmacknul
	    		{
				
	    			resetujPromenneUdavajiciStav();
	    			deleteNote(j,Integer.parseInt(item[0]));//item[0] = id
	    		}
	    		else
	    		{
			    	buttonDelete.setBackgroundResource(R.drawable.action_delete_pressed);
			    	buttonDelete.setTag(1);
	    		}
	    	}
	    });

		
		buttonCat.setLayoutParams(noteOpenButtonParams);		

	    if (Integer.parseInt(item[5]) != 0)
	    {
	    	buttonCheck.setBackgroundResource(R.drawable.action_check_pressed);
	    }
	    else
	    {
	    	buttonCheck.setBackgroundResource(R.drawable.button_check);
	    }
		buttonCheck.setLayoutParams(noteOpenButtonParams);
		

	    //pokud je nastaven start alarm
	    if (!item[7].equals("0"))
	    {
	    	buttonTimeStart.setBackgroundResource(R.drawable.action_start_pressed);
	    }
	    else
	    {
	    	buttonTimeStart.setBackgroundResource(R.drawable.button_start);
	    }
		buttonTimeStart.setLayoutParams(noteOpenButtonParams);
		//pokud je nastaven end alarm
	    if (!item[8].equals("0"))
	    {
	    	buttonTimeEnd.setBackgroundResource(R.drawable.action_end_pressed);
	    }
	    else
	    {
	    	buttonTimeEnd.setBackgroundResource(R.drawable.button_end);
	    }
		buttonTimeEnd.setLayoutParams(noteOpenButtonParams);
		
		
		//delete button
		buttonDelete.setBackgroundResource(R.drawable.button_delete);
		buttonDelete.setLayoutParams(noteOpenButtonParams);		
		
		//editacePoznamky button
		buttonEdit.setBackgroundResource(R.drawable.button_edit);
		buttonEdit.setLayoutParams(noteOpenButtonParams);
		hlavicka.addView(buttonCat);
		hlavicka.addView(buttonTimeStart);
		hlavicka.addView(buttonTimeEnd);
		hlavicka.addView(buttonCheck);
		
		hlavicka.addView(buttonEdit);
		hlavicka.addView(buttonDelete);
		
		LinearLayout llCasDetail = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParamsCas = new LinearLayout.LayoutParams((int)textSize, (int)textSize);
		llCasDetail.setOrientation(LinearLayout.VERTICAL);
		
		// Details show the date only for format "1", and the date and time for any other non-zero
		// format.
		if (!item[7].equals("0") || !item[8].equals("0"))
		{
			//START DETAIL
			
			if (!item[7].equals("0"))
			{
				LinearLayout llCasStartDetail = new LinearLayout(context);
				ImageView startDetail = new ImageView(context);
				TextView textViewDateFromDetail = new TextView(context);
				textViewDateFromDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX,smallTextSize);
				llCasStartDetail.setOrientation(LinearLayout.HORIZONTAL);
				
				startDetail.setLayoutParams(layoutParamsCas);
				startDetail.setImageResource(R.drawable.action_start_pressed);
				DateFormat date = new DateFormat(item[6],dayFirst,context);
				
				if (item[7].equals("1"))
				{
					textViewDateFromDetail.setText(date.getDate());
				}
				else
				{
					textViewDateFromDetail.setText(date.getDateTime());
				}
				
				llCasStartDetail.addView(startDetail);
				llCasStartDetail.addView(textViewDateFromDetail);
				
				llCasDetail.addView(llCasStartDetail);
			}
			
			//END DETAIL
			if (!item[8].equals("0"))
			{
				LinearLayout llCasStopDetail = new LinearLayout(context);
				ImageView stopDetail = new ImageView(context);
				TextView textViewDateToDetail = new TextView(context);
				textViewDateToDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX,smallTextSize);
				llCasStopDetail.setOrientation(LinearLayout.HORIZONTAL);
				
				stopDetail.setLayoutParams(layoutParamsCas);
				stopDetail.setImageResource(R.drawable.action_end_pressed);
				DateFormat date = new DateFormat(item[4],dayFirst,context);
				
				if (item[8].equals("1"))
				{
					textViewDateToDetail.setText(date.getDate());
				}
				else
				{
					textViewDateToDetail.setText(date.getDateTime());
				}
				
				llCasStopDetail.addView(stopDetail);
				llCasStopDetail.addView(textViewDateToDetail);
				
				llCasDetail.addView(llCasStopDetail);
			}
		}

		telo.addView(llCasDetail);
		
		llText.addView(text);
		telo.addView(llText);

		noteLayout.get(j).addView(hlavicka);

		//telo je pod hlavickou
		RelativeLayout.LayoutParams teloParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		teloParams.addRule(RelativeLayout.BELOW, hlavicka.getId());
		telo.setLayoutParams(teloParams);
		noteLayout.get(j).addView(telo);
		
		// Posted so the scroll uses the row's position after layout.
		mainScrollView.post(new Runnable() { 
		    public void run() { 
		    	mainScrollView.smoothScrollTo(0,noteLayout.get(j).getTop());
		    } 
		});
		// The open row ignores taps on itself. The body handles closing instead.
		noteLayout.get(j).setOnClickListener(null);
	
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View w) {
				//pri editaci telo nesmi reagovat na kliknuti
				telo.setOnClickListener(null);
				showNoteEditation(j,item,buttonEdit,llText,text);
				
			}
		});
		//pokud jsme chteli otevrit rozepsanou EditationPoznamky (kvuli rotaci displaye)
		if (rozkliklaPoznamka != -1 && editacePoznamky)
		{
			// After a configuration change, the draft edit text is restored and the editor is
			// opened again.
			text.setText(rozepsanaEditacePoznamky);
			showNoteEditation(j,item,buttonEdit,llText,text);
		}
	//pokud je true, jsme v rezimu editacePoznamky	
	this.editacePoznamky = editacePoznamky;	
	}
	
	private void showNoteEditation(final int j, final String[] item, Button buttonEdit, final LinearLayout llText, final TextView text ){
		
		// The edit button's tag shows whether the editor is open. If it is, the note is redrawn
		// from item without saving and the keyboard is toggled. Otherwise the text view is
		// replaced by an EditText with id 12345, which onConfigurationChanged reads, plus an OK
		// button, and the keyboard is shown.
		Object tag = buttonEdit.getTag();
		if (tag != null && (int) tag == R.drawable.action_edit_pressed)//tzn. uz klikl
		{
			zobrazRozkliklouPoznamku(j,item,false);
			buttonEdit.setTag(0);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {//if keyboard is shown
			    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}
		else
		{
			editacePoznamky=true;
			buttonEdit.setBackgroundResource(R.drawable.action_edit_pressed);
			int backgroundId = R.drawable.action_edit_pressed;
			buttonEdit.setTag(backgroundId);
			final EditText textEditace = (EditText)getLayoutInflater().inflate(R.layout.my_edit_text_template, null);
			final Button ok = (Button)getLayoutInflater().inflate(R.layout.my_button_template, null);
	    	
			textEditace.setId(12345);
			textEditace.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultTextSize);
			
			ok.setText("OK");
			ok.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultTextSize);
			
			llText.removeAllViews();
			
			textEditace.setText(text.getText());
			llText.addView(textEditace);
			llText.addView(ok);

		    LinearLayout.LayoutParams textEditaceParams = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT,
		            LinearLayout.LayoutParams.WRAP_CONTENT, 0.15f);
		    
		    textEditaceParams.topMargin = twoDP;
		    textEditace.setLayoutParams(textEditaceParams);
			
		    LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.MATCH_PARENT,
		            LinearLayout.LayoutParams.MATCH_PARENT, 0.85f);
		    okParams.setMargins(fourDP, twoDP, 0, 0);
		    ok.setLayoutParams(okParams);
			ok.setOnClickListener(new View.OnClickListener() {
				// OK writes the text to the database, to item and to the cached row in values, so
				// a later redraw of row j shows it. It then closes the editor by redrawing the
				// note.
				public void onClick(View w) {
					//pokud otevrena klavesnice, zavri
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textEditace.getWindowToken(), 0);
					//save changes to database
					dbSQLite.updateNoteText(""+item[0],textEditace.getText().toString());
					updatujWidget();
					//change text in row				
					item[2] = textEditace.getText().toString();
					values.get(j)[2] = item[2];
					zobrazRozkliklouPoznamku(j,item,false);
				}			
			});	
			textEditace.requestFocus();//EditText.focus
	    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	mgr.showSoftInput(textEditace, InputMethodManager.SHOW_FORCED);
		}
	}
	private void smazRadky(){
		// Removes every note row from the list container. The per-row lists stay until the next
		// draw replaces them.
		mLayout = (LinearLayout) findViewById(R.id.LayoutDyn);
		mLayout.removeAllViews();
		
	}
	
	
	private void saveNote(int catId, boolean preserveCategory){
    	// Saves the typed text as a note in catId; blank or whitespace-only text does nothing. In
    	// day view the note gets the shown day as both start and end with format "1", plus a
    	// day-only alarm. Otherwise it has no times and format "0". The add time is now, as
    	// yyyy-MM-dd-HH-mm-ss, and it also serves as the note's alarm key.
    	String note = addNoteEditText.getText().toString();
    	//datum = now
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String now = sdf.format(new Date());
		if ( note.trim().length() != 0 ){

			String zeroDate = "0000-00-00-00-00-00";
			String dateTimeFormat;
			if (zeroDate.equals(dateDBformatSave))
			{
			    dateTimeFormat = "0";
			}
			else
			{
				dateTimeFormat = "1";
			}
    		// Built from the shown day so that the day-only alarm below is set for that day.
    		DateFormat date = new DateFormat(dateDBformatSave,dayFirst,getApplicationContext());//date_db_format (celkovy format YYYY-MM-DD-HH-MM-SS)
    		// (CATEGORY, TEXT, ADD_TIME, EXPIRE_TIME, CHECKED, START_TIME, START_TIME_FORMAT, END_TIME_FORMAT)
    		
			dbSQLite.insertNote(""+catId,note,now,dateDBformatSave,"0",dateDBformatSave, dateTimeFormat, dateTimeFormat);//note = content, now = add_time
    		if (dateTimeFormat.equals("1"))
			{
				nastavAlarm(date.getCalendar(),now,true,getApplicationContext());
			}
			updatujWidget();
			//ZATVOR KLAVESNICI pokud otevrena
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive(addNoteEditText)) {//if keyboard is shown
			    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			
			
			// Choice of redraw. Day view reloads that day from the year, month and day parts of
			// dateDBformatSave joined without dashes. preserveCategory stays in catId with default
			// sorting. Otherwise the whole screen is rebuilt with no filter, and drawTop replaces
			// the add box.
			if (!dateDBformatSave.equals(zeroDate))
			{
				addNoteEditText.setText("");
				smazRadky();
				String[] tmpDate = dateDBformatSave.split("-");
				nakresliRadkyPodleData(tmpDate[0]+tmpDate[1]+tmpDate[2]);
			}
			else if (preserveCategory)
			{
				addNoteEditText.setText("");
				smazRadky();
				zmacklaKategorie=catId;
				
				sqlWhereCond = null;
				sqlOrderByCond = "note_insert_time";
				sqlOrderByCondSuffix = "DESC";
				orderByUpDown = DOWN;
				orderByType = ALL;
				
				nakresliRadky();
			}
			else
			{
				sqlWhereCond = null;
				zmacklaKategorie = -1;
				sqlOrderByCond = "note_insert_time";
				sqlOrderByCondSuffix = "DESC";
				orderByUpDown = DOWN;
				orderByType = ALL;
				
				drawUI();								
			}
		}
	}
	
	public void updatujWidget()
	{
	    //send broadcast to widget to order to update
	    
	    Intent intent = new Intent(this, CatNotesWidget.class);
	    
	    // Sends ACTION_APPWIDGET_UPDATE directly to CatNotesWidget, with the ids of all its placed
	    // widgets.
	    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	    // Use an array and EXTRA_APPWIDGET_IDS instead of AppWidgetManager.EXTRA_APPWIDGET_ID,
	    // since it seems the onUpdate() is only fired on that:
	    int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), CatNotesWidget.class));
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
	    sendBroadcast(intent);
	   
	}
	
	public void zmackleTlacitko(View view, int catId, boolean uzZmacknuto){

		// A category tap does one of two jobs. With text in the add box, it saves the note in that
		// category and keeps the category view if it was already selected. With an empty box, it
		// changes the filter: a new category is highlighted and shown, or tapping the selected one
		// again clears the filter.
		String note = addNoteEditText.getText().toString();
		
		
		if ( note.trim().length() != 0 )
		{
			if (uzZmacknuto)
			{
				saveNote(catId,true);
			}
			else
			{
				saveNote(catId,false);
			}
		}
		else//note is empty 
		{
			// An empty-box tap closes any open note and leaves the day view; nakresliCasNow below
			// rebuilds the date bar in normal mode.
			rozkliklaPoznamka = -1;
			
			dateDBformatSave = "0000-00-00-00-00-00";
			//pokud jsem stiskl nejake tlacitko, nastav predchozi na normal a aktualnimu nastav pressed
			if (!uzZmacknuto)
			{
		    	// -1 means no category is selected, so the previous button is reset only when one
		    	// exists.
		    	if (zmacklaKategorie>=0)
		    	{
		    		Button buttonBefore = (Button) findViewById(zmacklaKategorie);
		    		buttonBefore.setBackgroundResource(tlacitkoRes[zmacklaKategorie]);
		    	}
		    	smazRadky();
		    	nakresliCasNow();
		    	zmacklaKategorie=catId;
		    	
		    	nakresliRadky();
		    	Button button = (Button) findViewById(catId);
		    	button.setBackgroundResource(tlacitkoPressRes[catId]);
			}
			else
			{
				zmacklaKategorie=-1;
				Button button = (Button) findViewById(catId);
				button.setBackgroundResource(tlacitkoRes[catId]);
				smazRadky();
				nakresliRadky();
			}
		}
	}
	
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	      // Inflate the menu; this adds items to the action bar if it is present.
	      getMenuInflater().inflate(R.menu.activity_cat_notes, menu);
	      return true;
	   }
	
     /*
      *  Called before menu is shown. This function enables/disables menu items according to deleteCheckMode
      */
      @Override
      public boolean onPrepareOptionsMenu(Menu menu) {
    	  // Exactly one of the first two menu items is enabled: the first in delete/check mode and
    	  // the second outside it, so only a switch to the other mode is offered.
    	  if (deleteCheckMode)
    	  {
    		  	menu.getItem(1).setEnabled(false);
    		  	menu.getItem(0).setEnabled(true);
    	  }
    	  else
    	  {
    		    menu.getItem(1).setEnabled(true);
  				menu.getItem(0).setEnabled(false);
    	  }
         return true;
      }
      
      
	/**
	 * Deletes note from DB and from Noteslayout
	 */
	public void deleteNote(int j, int id){
		
		//delete from DB
		dbSQLite.deleteNote(id);
		
		//mimo deleteCheck mode se poznamka oznaci jako smazana, aby se zbyle radky mohly prebarvit
		if (!deleteCheckMode)
		{
			noteLayout.get(j).setTag("deleted");
		}
		updatujWidget();
		// The layout is removed from the screen but stays in noteLayout, so later rows keep their
		// indexes in the queued lists and in the open-note index.
		mLayout.removeView(noteLayout.get(j));
		
		Log.i("delete", "smazana zprava:"+j+" s id:"+id);
		
		//kazdy zbyvajici nesmazany radek prebarvi (strida tmavou a pruhlednou barvu)
		int i  = 0;
		// Restripes the remaining rows and tags them "obarveno" or "neobarveno", so drawRow keeps
		// the same colors when a row is redrawn. Example: deleting row 1 of rows 0 to 3 makes rows
		// 0, 2 and 3 dark, clear and dark. In delete/check mode the OK handler reloads the whole
		// list right after.
		for (RelativeLayout radek : noteLayout)
		{
				if (radek.getTag() != "deleted")
				{
					if((i%2) == 0)
					{
						radek.setBackgroundColor(0xFF222222);
						radek.setTag("obarveno");
					}
					else
					{
						radek.setBackgroundColor(0x00000000);
						radek.setTag("neobarveno");
					}	
					i++;
				}
		}

	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	               // Handle item selection
	   switch (item.getItemId()) {
			case R.id.normal_mode:
				// Mode switches rebuild the screen, so rows gain or lose their delete and check
				// toggles.
				deleteCheckMode = false;
				drawUI();
		    	addNoteEditText.setEnabled(true);
		    	Button buttonNow1 = (Button) findViewById(102);
				buttonNow1.setTextColor(Color.DKGRAY);
				buttonNow1.setEnabled(true);
				return true;
			case R.id.delete_mode: 		
				deleteCheckMode = true;
				drawUI();
		    	addNoteEditText.setEnabled(false);
		    	Button buttonNow2 = (Button) findViewById(102);
				buttonNow2.setTextColor(Color.BLACK);
				buttonNow2.setEnabled(false);
				return true;
			case R.id.settings:
				Intent StartSettingsIntent = new Intent(this, Settings.class);
		        startActivityForResult(StartSettingsIntent,SETTINGS_REQUEST_CODE);
				return true;
		case R.id.help:
			Intent StartHelpIntent = new Intent(this, Help.class);
			startActivity(StartHelpIntent);
		   return true;
		case R.id.import_backup:
			// Import first offers the newest backup found on storage, or opens the file picker if
			// none is found.
			tryFindLatestBackup();
			return true;
		case R.id.export_backup:
			Backup backupExport = new Backup(this,dayFirst);
			backupExport.exportBackup();
			return true;
		default:
		    return super.onOptionsItemSelected(item);
	    }
	}
	
	private void tryHandleIntent() {
		// Handles a launch with ACTION_VIEW and data. The data becomes a readable file path, is
		// checked for the CatNotes header line, and is offered in the import dialog. A failure at
		// either step shows a toast.
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			if (intent.getData() != null) {
				Uri uri = getUriFromIntent(intent);
				if (uri == null) {
					Toast.makeText(this, getResources().getString(R.string.backup_import_corrupted_attachment), Toast.LENGTH_LONG).show();
				} else {
					File file = new File(uri.getPath());
					if (!checkIfCatNotesBackup(file)) {
						Toast.makeText(this, getResources().getString(R.string.backup_import_mime_error), Toast.LENGTH_LONG).show();
						return;
					}
					showImportBackupDialog(uri, false);
				}
			}
		}
	}

	private void onUserPickedFile(Intent intent) {
		// Result of the picker started by pickBackupFile, with the same checks as tryHandleIntent.
		Log.w("import","import uri:"+intent.getData().toString());
		Uri uri = getUriFromIntent(intent);
		Log.w("import","import uri:"+uri);
		
		if (uri == null) {
			Toast.makeText(this, getResources().getString(R.string.backup_import_file_browser_error), Toast.LENGTH_LONG).show();
		} else {
			File file = new File(uri.getPath());
			if (!checkIfCatNotesBackup(file)) {
				Toast.makeText(this, getResources().getString(R.string.backup_import_mime_error), Toast.LENGTH_LONG).show();
				return;
			}
			showImportBackupDialog(uri, false);
		}
	}
	
	private Uri getUriFromIntent(Intent intent) {
		// Returns a Uri whose getPath() names a readable file. file URIs are returned as they are,
		// content URIs only after copying into a file, and other schemes or a failed copy give
		// null.
		Uri uri = intent.getData();
		String scheme = intent.getScheme();
		if (scheme.equals("file")) {
			// file uri is used as is
		} else if (scheme.equals("content")) {
			Uri tempUri = copyToTemp(uri);
			if (tempUri != null) {
				uri = tempUri;
			} else {
				uri = null;
			}
		} else {
			uri = null;
		}
		return uri;
	}

	private Uri copyToTemp(Uri uri) {
	    // Copies the content behind uri into the received folder under its display name, or under
	    // import.cat when the provider gives no name.
	    String filename = "import.cat";

		Cursor cursor = getContentResolver().query(uri, new String[] {"_display_name"}, null, null, null);
		// A missing or empty cursor keeps the default name.
		int nameIndex = (cursor != null && cursor.moveToFirst()) ? cursor.getColumnIndex("_display_name") : -1;
		if (nameIndex >= 0) {
		//only the file name itself, without any directory part
		filename = new File(cursor.getString(nameIndex)).getName();
		}
		if (cursor != null) cursor.close();

		File root = Backup.getDirectoryOrCreate(Environment.getExternalStorageDirectory(), "Selrefen/CatNotes/received");
	    File tempFile = new File(root,filename);
	    // An existing file of that name is not overwritten. The copy goes to import.cat in the app
	    // cache instead, replacing any earlier copy there.
	    if (tempFile.exists()) {
	    	tempFile = new File(getApplicationContext().getCacheDir(), "import.cat");
	    }
	    
	    InputStream attachment;
	    OutputStream temp;
		try {
			attachment = getContentResolver().openInputStream(uri);
		    if (attachment != null) {
		    	temp = new FileOutputStream(tempFile.getPath());
		    	
		    	byte[] buffer = new byte[1024];
		        int length;
		    	// Copies in 1024-byte chunks and stops when read returns -1 at the end of the
		    	// stream.
		    	while ((length = attachment.read(buffer)) > 0) {
		    	    temp.write(buffer, 0, length);
		    	}
		    	temp.close();
		    	attachment.close();
		    	// Uri.parse of a bare path gives a Uri with no scheme whose getPath() is that
		    	// path, which callers then open with FileReader.
		    	return Uri.parse(tempFile.getPath());
		    }
		} catch (FileNotFoundException e) {
		} catch (IOException e) {}
		// null when the stream cannot be opened or the copy throws.
		return null;
	}
	
	private void tryFindLatestBackup() {
		// Gathers backups from Downloads and the three CatNotes folders, sorts them ascending by
		// date and offers the last one, the newest. With none found, the file picker opens at
		// once.
		ArrayList<BackupFile> backups = new ArrayList<BackupFile>();
		File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		backups.addAll(getBackupsFromFolder(downloadsDirectory));
		File catNotesBackupDirectory = new File(Environment.getExternalStorageDirectory(),"Selrefen/CatNotes/backup");
		backups.addAll(getBackupsFromFolder(catNotesBackupDirectory));
		File catNotesReceivedDirectory = new File(Environment.getExternalStorageDirectory(),"Selrefen/CatNotes/received");
		backups.addAll(getBackupsFromFolder(catNotesReceivedDirectory));
		File catNotesSendDirectory = new File(Environment.getExternalStorageDirectory(),"Selrefen/CatNotes/send");
		backups.addAll(getBackupsFromFolder(catNotesSendDirectory));
		
		if (backups.size() != 0) {
			Collections.sort(backups,new BackupDateComparator());
			
			showImportBackupDialog(backups.get(backups.size()-1).uri, true);
		} else {
			pickBackupFile();
		}
	}
	
	private ArrayList<BackupFile> getBackupsFromFolder(File directory) {
		ArrayList<BackupFile>backups = new ArrayList<BackupFile>();
		// Files that pass the header check and whose second line parses as a number become
		// BackupFile entries. Others are skipped, including an empty second line, since
		// Long.parseLong("") throws NumberFormatException.
		File[] files = directory.listFiles();
		if (files != null) {
			for (int i=0;i<files.length;i++) {
				if (checkIfCatNotesBackup(files[i])) {
					String date = getBackupDateString(files[i]);
					Log.d("Import", "date:"+date);
					long simpledDate;
					try {
						simpledDate = getSimpledDate(date);
						Log.d("Import", "simpledDate:"+date);
					} catch (NumberFormatException e) {
						// skip files with an invalid date
						continue;
					}
					backups.add(new BackupFile(Uri.fromFile(files[i]), simpledDate));
				}
			}
		}
		return backups;
	}
	
	private Long getSimpledDate(String stringDate) {
		// Example: YYYY-MM-DD-HH-MM-SS becomes the 14-digit YYYYMMDDHHMMSS, whose numeric order is
		// the same as time order.
		return Long.parseLong(stringDate.replace("-", ""));
	}

	private boolean checkIfCatNotesBackup(File file) {
	    // A backup is a file whose first line is exactly CatNotes. Unreadable or empty files do
	    // not count as backups.
	    BufferedReader br;
		Log.w("import","import file:"+file.getPath());
		try {
			br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			Log.w("import","import line:"+line);
		    br.close();
		    if (line != null && line.equals("CatNotes")) {
		    	return true;
		    }
		} catch (IOException e) {
		}
		return false;
	}
	
	private void showImportBackupDialog(final Uri uri, final boolean automacicFound) {
		// The message shows the path, the export date when the second line parses, and line count
		// minus 4 as the note count, shown only when positive. Confirming imports this file; the
		// other button opens the picker.
		Log.d("import", "import uri:"+uri);
		String message = uri.getPath();
		String dateString = getDateStringFromCatFile(uri);
		if (dateString != null) {
			message += "\n\n"+getString(R.string.backup_import_export_date)+" "+dateString;
		}

		try {
			BufferedReader reader = new BufferedReader(new FileReader(uri.getPath()));
			int lineCount = 0;
			while (reader.readLine() != null) {
				lineCount++;
			}
			reader.close();
			int noteCount = lineCount-4;
			if (noteCount > 0) {
				message += "\n"+getString(R.string.backup_import_notes_count)+" "+noteCount;
			}
			
		} catch (IOException e) {
		}
		
		String title;
		if (automacicFound) {
			title = getString(R.string.backup_import_found_backup);
		} else {
			title = getString(R.string.backup_import_picked_backup);
		}
		
		new AlertDialog.Builder(this)
	    .setTitle(title)
	    .setMessage(message)
	    .setPositiveButton(getString(R.string.backup_import_this_backup), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) { 
	        	importBackup(uri);
	        }
	     })
	    .setNegativeButton(getString(R.string.backup_import_pick_backup_from_file), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) { 
	        	pickBackupFile();
	        }
	     })
	    .setIcon(android.R.drawable.ic_dialog_alert)
	     .show();
	}
	
	private String getDateStringFromCatFile(Uri uri) {
		// Reads the date from the backup's second line and shows it day-first or month-first
		// according to dayFirst. An empty or malformed line gives null, and the caller then leaves
		// the date out.
		SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		try {
			Date date = fileDateFormat.parse(getBackupDateString(new File(uri.getPath())));
			SimpleDateFormat userDateFormat;
			if (dayFirst) {
				userDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			} else {
				userDateFormat = new SimpleDateFormat("MM.dd.yyyy HH:mm");
			}
			return userDateFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	private String getBackupDateString(File file) {
		// Returns the second line, or an empty string when the file cannot be read.
		String line="";
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
		    br.readLine();
		    line = br.readLine();
		    br.close();
		    // A file without a second line has no date, like an unreadable one.
		    if (line == null) line = "";
		} catch (IOException e) {
		}
		return line;
	}
	
	private void pickBackupFile() {
		// Any MIME type is allowed because the chosen file is checked for the header line
		// afterwards.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
	}
	
	private void importBackup(Uri uri) {
		// Redraws afterwards so the imported notes appear.
		Backup backupImport = new Backup(this, dayFirst);
		backupImport.importBackup(uri);
		drawUI();
	}
	
	/**
	 * When application closes (for example when back button is pressed)
	*/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("stav","onDestroy");
		// Lifecycle calls are forwarded to DataSave, so it follows the activity's state.
		dbSQLite.onDestroy();
	}

	/**
	 * Called when the Activity goes to background
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("stav","onPause");
		dbSQLite.onPause();
	}
	
	
	/**
	 * Called when the Activity comes to foreground
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Focus is taken off the add box every time the activity returns to the foreground.
		defokusujEdittext();
		Log.i("stav","onResume");
		dbSQLite.onResume();
	}
	
    /**
     * Candidate backup: its file Uri and its date as a YYYYMMDDHHMMSS number.
     */
    private class BackupFile {
    	public Uri uri = null;
		public long simpledDate = 0;
		public BackupFile(Uri uri, long simpledDate)
		{
		   this.uri  = uri;
		   this.simpledDate = simpledDate;
		   }
    }
    
	/**
	 * Sorts ascending by date, so the newest backup comes last.
	 */
	class BackupDateComparator implements Comparator<BackupFile> {
		@Override
		public int compare(BackupFile file1, BackupFile file2) {
			Long l1 = file1.simpledDate;
			Long l2 = file2.simpledDate;
			return l1.compareTo(l2);
		}
	}
}
