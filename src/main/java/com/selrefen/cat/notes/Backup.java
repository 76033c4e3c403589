/*
 * Converts notes between the database, reached through DataSave, and a plain-text format of four
 * header lines followed by one semicolon-separated row per note, and writes, reads and shares such
 * files on external storage. Export and send turn each database row into a backup row: category
 * numbers become codes, text is escaped, and time fields are shortened according to their type.
 * Import splits each row, reverses those mappings and falls back to zero stamps for invalid times.
 * It inserts each well-formed row that no existing note matches, first on create stamp and then on
 * every field. Results are reported through dialogs and toasts on the Context given to the
 * constructor.
 */
package com.selrefen.cat.notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each instance holds the Context used for resources, the database and dialogs, plus the dayFirst
 * flag that is passed on when timers are scheduled for imported notes.
 */
public class Backup {

    /**
     * These paths are relative to the external storage root. generateFile creates the directory on
     * first write, and sendEmail and showExportDialog rebuild the same full path to find the file
     * again.
     */
    public final static String SD_BACKUP_PATH = "Selrefen/CatNotes/backup";
    public final static String SD_SEND_PATH = "Selrefen/CatNotes/send";
    public final static String SD_RECEIVED_PATH = "Selrefen/CatNotes/received";
    public final static String SD_RECEIVED_DEFAULT_FILENAME = "import.cat";

    private final static String BACKUP_FILE_HEADER = "CatNotes";
    /**
     * Column order of every data row; generateRowFromItem writes and getNoteFromLine reads the six
     * fields in exactly this order.
     */
    private final static String BACKUP_DATA_HEADER = "category;text;start;end;create;checked";

    /**
     * Each code is a literal backslash followed by a letter, standing in for a character that
     * would split a field or a row.
     */
    private final static String NEW_LINE_CODE = "\\n";
    private final static String CARRIAGE_RETURN_CODE = "\\r";
    private final static String SEMICOLON_CODE = "\\s";
    private final static String TAB_CODE = "\\t";
    
    private boolean dayFirst;
    private Context context;
    private Resources res;
	
	public Backup(Context context, boolean dayFirst) {
		this.context = context;
		this.dayFirst = dayFirst;
		res = this.context.getResources();
	}
	
	/**
	 * Maps a stored category number from 0 to 10 to its code; any other number falls back to CAT,
	 * which imports again as 0.
	 */
	private static String getCategoryBackupString(int category) {
		String categoryString = "CAT";
		switch (category) {
		case 0:
			categoryString = "CAT";
			break;
		case 1:
			categoryString = "HOME";
			break;
		case 2:
			categoryString = "WORK";
			break;
		case 3:
			categoryString = "SHOPP";
			break;
		case 4:
			categoryString = "NOTE";
			break;
		case 5:
			categoryString = "MONEY";
			break;			
		case 6:
			categoryString = "MEET";
			break;
		case 7:
			categoryString = "PACK";
			break;
		case 8:
			categoryString = "STUDY";
			break;
		case 9:
			categoryString = "IDEA";
			break;
		case 10:
			categoryString = "GIFT";
			break;
		}
		return categoryString;
	}
	
	/**
	 * Inverse of getCategoryBackupString. An unknown code yields 0, so a row with an unrecognised
	 * category still imports instead of counting as corrupted.
	 */
	private static int getCategoryIntFromBackupString(String category) {
		int categoryInt = 0;
		if (category.equals("CAT")) {
			categoryInt = 0;
		}
		else if (category.equals("HOME")) {
			categoryInt = 1;
		}
		else if (category.equals("WORK")) {
			categoryInt = 2;
		}
		else if (category.equals("SHOPP")) {
			categoryInt = 3;
		}
		else if (category.equals("NOTE")) {
			categoryInt = 4;
		}
		else if (category.equals("MONEY")) {
			categoryInt = 5;
		}
		else if (category.equals("MEET")) {
			categoryInt = 6;
		}
		else if (category.equals("PACK")) {
			categoryInt = 7;
		}
		else if (category.equals("STUDY")) {
			categoryInt = 8;
		}
		else if (category.equals("IDEA")) {
			categoryInt = 9;
		}
		else if (category.equals("GIFT")) {
			categoryInt = 10;
		}
		return categoryInt;
		
	};
	
	/**
	 * The stored flag must be an integer string, otherwise parseInt throws; 1 becomes T and every
	 * other number becomes F.
	 */
	private static String getCheckBackupFromDB(String checked) {
		String checkString = "F";
		switch (Integer.parseInt(checked)) {
		case 0:
			checkString = "F";
			break;
		case 1:
			checkString = "T";
			break;
		}
		return checkString;
	}
	
	/**
	 * Only T gives 1; F and any other value give 0.
	 */
	private static int getCheckIntFromBackup(String checked) {
		int checkInt = 0;
		if (checked.equals("T")) {
			checkInt = 1;
		}
		else if (checked.equals("F")) {
			checkInt = 0;
		}
		return checkInt;
	}
	
	/**
	 * typeDB decides how much of the stored stamp is kept: type 1 keeps the ten-character
	 * yyyy-MM-dd prefix, type 2 keeps the whole stamp, and type 0 or an unknown type writes 0.
	 */
	private static String getTimeBackupFromDB(String timeDB, String typeDB) {
		String timeBackup = "0";
		switch (Integer.parseInt(typeDB)) {
		case 0:
			timeBackup = "0"; //none
			break;
		case 1:
			timeBackup = timeDB.substring(0, 10); //date
			break;
		case 2:
			timeBackup = timeDB; //time
			break;
		}
		return timeBackup;
	}
	
	/**
	 * Reverses getTimeBackupFromDB by the value's shape. A ten-character date d becomes d-00-00-00
	 * with type 1, the value 0 means no time, and anything else is taken as a full stamp with type
	 * 2.
	 */
	private static TimeAndType getTimeAndTypeDBFromBackup(String timeBackup) {
		TimeAndType timeAndType = new TimeAndType("0000-00-00-00-00-00", "0");
		
		if (timeBackup.length() == 10) {
			//DATE
			timeAndType = new TimeAndType(timeBackup + "-00-00-00", "1");
		}
		else if (!timeBackup.equals("0")) {
			//TIME
			timeAndType = new TimeAndType(timeBackup, "2");
		}
		
		// Whatever branch was taken, a stamp that does not parse downgrades the field to the zero
		// stamp with type 0 instead of rejecting the row.
		if (!isTime(timeAndType.time)) {
			timeAndType = new TimeAndType("0000-00-00-00-00-00", "0");
		}
		
		return timeAndType;
	}
	
	/**
	 * An invalid create stamp is replaced by the zero stamp; importNote has already required it to
	 * be all digits once the dashes are removed.
	 */
	private static String getCreateDBFromBackup(String createBackup) {
		String createDB = createBackup;
		if (!isTime(createBackup)) {
			createDB = "0000-00-00-00-00-00";
		}
		return createDB;
	}
	
	/**
	 * Uses the pattern the stamps are written in. DateFormat.parse only needs the start of the
	 * string to match, so text after a valid stamp is not rejected.
	 */
	private static boolean isTime(String time) {
        //yyyy-MM-dd-HH-mm-ss
        SimpleDateFormat isDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

        try {
                isDate.parse(time);
                return true;
        } catch (ParseException e) {
                return false;
        }
	}
	
	/**
	 * One note in database form, as getNoteFromLine fills it: category, checked and both types are
	 * numeric strings, and the times are yyyy-MM-dd-HH-mm-ss stamps.
	 */
	public static class Note {
		public String category;
		public String text;
		public String startTime;
		public String startType;
		public String endTime;
		public String endType;
		public String create;
		public String checked;
	}
	
	/**
	 * Pairs a time stamp with its type code 0, 1 or 2 so that one call can return both.
	 */
	private static class TimeAndType {
		public String time;
		public String type;
		
		public TimeAndType(String time, String type) {
			this.time = time;
			this.type = type;
		}
	}

	/**
	 * The File is returned even if mkdirs fails, so the failure only surfaces when writing to it.
	 */
	public static File getDirectoryOrCreate(File baseDirectory, String path) {	    	
    	File directory = new File(baseDirectory, path);
    	if (!directory.exists()) {
    		directory.mkdirs();
    	}
    	return directory;
    }
	
	/**
	 * Result codes of importNote, counted by importBackup.
	 */
	private static final int NOTE_ADDED = 1;
	private static final int NOTE_SAME = 2;
	private static final int NOTE_CORRUPTED = 3;
	
	/**
	 * Reads the file at the Uri's path, skips the four lines that generateHeader writes, and
	 * passes each remaining line to importNote.
	 */
	public void importBackup(Uri uri) {
		DataSave dbSQLite = new DataSave(context);
		// Loaded once before reading, so rows added earlier in this import are not in the list
		// that later rows are compared with.
		List<String[]> values = dbSQLite.selectAllNotes(null,"note_insert_time DESC");
		
		// Only the Uri's path is used, so the Uri must name a file that FileReader can open.
		File file = new File(uri.getPath());	
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			br.readLine(); //header1
			br.readLine(); //header2
			br.readLine(); //empty line
			br.readLine(); //data header
			String readLine;
			// Zero-based index of data rows, starting at the first line after the headers; these
			// indices are what the dialog lists for corrupted rows.
			int readLineInt = 0;
			int added = 0;
			int same = 0;
			ArrayList<Integer> corruptedList = new ArrayList<Integer>();
	        while ((readLine = br.readLine()) != null) {        	
	        	//import note
	        	int result = importNote(readLine, values);
	        	switch (result) {
	        	case NOTE_ADDED:
	        		added++;
	        		break;
	        	case NOTE_SAME:
	        		same++;
	        		break;
	        	case NOTE_CORRUPTED:
	        		corruptedList.add(readLineInt);
	        		break;
	        	}        	
	        	readLineInt++;
	        }
	        br.close();
	        
	        showImportCompletedDialog(added, same, corruptedList);
	        
	    } catch (IOException e) {
	        // Any read error, including a missing file, shows this toast and no summary dialog.
	        Toast.makeText(context, res.getString(R.string.backup_corrupted_import), Toast.LENGTH_SHORT).show();
	    }
		
	} 

	
	/**
	 * Shows the three counts. When rows were corrupted it also lists their indices, each followed
	 * by a comma, so rows 0 and 3 appear as 0,3,.
	 */
	private void showImportCompletedDialog(int addNum, int sameNum, ArrayList<Integer> corruptedNum) {
        String title = res.getString(R.string.backup_import_completed);
        
        String message = res.getString(R.string.backup_import_added) + addNum + "\n";
        message += res.getString(R.string.backup_import_same) + sameNum + "\n";
        message += res.getString(R.string.backup_import_corrupted_notes) + corruptedNum.size() + "\n";
        if (corruptedNum.size() > 0) {
        	message += "\n" + res.getString(R.string.backup_import_error);
        	for (Integer lineErr : corruptedNum) {
        		message += lineErr + ",";
        	}
        }
        new AlertDialog.Builder(context)
	        .setTitle(title)
	        .setMessage(message)
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                //do nothing
	            }
	        })	        
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .show();
	}
	
	/**
	 * A well-formed row has exactly six fields. split drops trailing empty strings, so a blank
	 * line or an empty checked field counts as corrupted. Escaped text cannot add separators.
	 */
	private int importNote(String noteLine, List<String[]> values) {
		String[] item = noteLine.split(";");
	    if (item.length == 6) {
	    	String backupCreate = item[4];
	    	Log.w("import", "importTime:" + item[4]);
	    	// Removing the dashes from "yyyy-MM-dd-HH-mm-ss" leaves 14 digits, which fits in a
	    	// long. Two create stamps are equal exactly when those digits are equal. A create field
	    	// that is not such a stamp makes the row corrupted.
	    	long backupCreateNumber;
	    	try {
	    		backupCreateNumber = Long.parseLong(backupCreate.replace("-", ""));
	    	} catch (NumberFormatException e) {
	    		return NOTE_CORRUPTED;
	    	}
	    	// A matching create stamp alone is not enough. Only a note equal in every decoded
	    	// field counts as already present; otherwise the row is inserted even when a note with
	    	// the same stamp exists.
	    	for(String[] value: values) {
	    		long DBCreateNumber = Long.parseLong(value[3].replace("-", ""));
	    		//first check create field, if same find same note and compare
	    		if (backupCreateNumber == DBCreateNumber) {
	    			if (isBackupAndDBNoteSame(item, value)) {
	    				return NOTE_SAME;
	    			}
	    		}
     	    }
	    	addBackupNote(item);
	    	return NOTE_ADDED;
	    }
	    else {
	    	return NOTE_CORRUPTED;
	    }
	}
	
	/**
	 * Decodes the backup row first, then compares it with the database row by position: 1
	 * category, 2 text, 3 create, 4 end time, 5 checked, 6 start time, 7 start type, 8 end type.
	 * Column 0 is not compared.
	 */
	private boolean isBackupAndDBNoteSame(String[] backup, String[] db) {
		Note note = getNoteFromLine(backup);
		if (
				(note.category.equals(db[1])) &&
				(note.text.equals(db[2])) &&
				(note.create.equals(db[3])) &&
				(note.endTime.equals(db[4])) &&
				(note.checked.equals(db[5])) &&
				(note.startTime.equals(db[6])) &&
				(note.startType.equals(db[7])) &&
				(note.endType.equals(db[8]))
			) {
			return true;
		}
		return false;
	}
	
	/**
	 * Inserts the decoded note and then schedules its timer from the same decoded values.
	 */
	private void addBackupNote(String[] item) {
		Note note = getNoteFromLine(item);			
		DataSave dbSQLite = new DataSave(context);
		dbSQLite.insertNote(note.category, note.text, note.create, note.endTime, note.checked, note.startTime, note.startType, note.endType);
		CatNotes.setTimerForNote(note.create, note.startType, note.startTime, note.endType, note.endTime, dayFirst, context);
	}

	/**
	 * Turns the six backup fields into database form; importNote has already checked that all six
	 * are present.
	 */
	private Note getNoteFromLine(String[] line) {
		Note backupNote = new Note();
    	backupNote.category = ""+getCategoryIntFromBackupString(line[0]);
    	backupNote.text = replaceCodeToSpecials(line[1]);
	    
    	TimeAndType start = getTimeAndTypeDBFromBackup(line[2]);
	    backupNote.startTime = start.time;
	    backupNote.startType = start.type;
    	
	    TimeAndType end = getTimeAndTypeDBFromBackup(line[3]);
	    backupNote.endTime = end.time;
	    backupNote.endType = end.type;
    	
	    backupNote.create = getCreateDBFromBackup(line[4]);
	    backupNote.checked = ""+getCheckIntFromBackup(line[5]);
	    
		return backupNote;
	}
	
	/**
	 * Writes the header and this single row, with no trailing newline, to SD_SEND_PATH under a
	 * name built from the current minute, and then offers the file to a sending app.
	 */
	public void sendNote(String[] value) {
        String text = generateHeader();
        text += generateRowFromItem(value);
        String fileName = "SendNote_" + getDateStringForFilename() + ".cat";
        String path = SD_SEND_PATH;
        if (generateFile(fileName, text, path)) {
        	File file = new File(Environment.getExternalStorageDirectory(), path + "/" + fileName);
            String subject = res.getString(R.string.backup_note_subject);
			String email_text = res.getString(R.string.backup_note_text);
			String title = res.getString(R.string.backup_chooser_note);
			sendEmail(file, subject, email_text, title);
        } else {
            String message = res.getString(R.string.backup_note_create_failed);
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }
	}
	
	/**
	 * Writes every note, most recently inserted first, as one row per line after the header.
	 */
	public void exportBackup() {

        DataSave dbSQLite = new DataSave(context);
        List<String[]> values = dbSQLite .selectAllNotes(null, "note_insert_time DESC");

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(generateHeader());

        for (String[] item : values) {
        	String row = generateRowFromItem(item);
            stringBuilder.append(row);
            stringBuilder.append('\n');
        }
        // The name has minute precision, so a second export in the same minute reuses the name and
        // FileWriter replaces the earlier file.
        String fileName = "CatNotes_" + getDateStringForFilename() + ".cat";
        String notesString = stringBuilder.toString();
        String path = SD_BACKUP_PATH;
        if (generateFile(fileName, notesString, path)) {
	        showExportDialog(fileName);
		} else {
            String message = res.getString(R.string.backup_create_failed);
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }
	}
	
	/**
	 * importBackup skips these four lines with readLine before it reads rows; the second line
	 * holds the export time.
	 */
	private String generateHeader() {
		String text = BACKUP_FILE_HEADER + "\n";
		text += getTimestamp() + "\n";
		text += "\n";
		text += BACKUP_DATA_HEADER + "\n";

		return text;
	}
	
	private String getDateStringForFilename() {
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
		return simpleFormat.format(new Date());		
	}
	
	private String getTimestamp() {
		SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        return simpleFormat.format(new Date());
	}
	
	/**
	 * Reads database columns by the same positions that isBackupAndDBNoteSame compares. For
	 * example, category 2, start type 1, end type 0 and checked 1 give WORK;text;date;0;create;T,
	 * with the create stamp copied unchanged.
	 */
	private String generateRowFromItem(String[] item) {

        String category = getCategoryBackupString(Integer.parseInt(item[1]));

        String text = replaceSpecialsToCode(item[2]);

        String start = getTimeBackupFromDB(item[6], item[7]);

        String end = getTimeBackupFromDB(item[4], item[8]);

        String create = item[3];

        String check = getCheckBackupFromDB(item[5]);
        
        String row = category + ";" + text + ";" + start + ";" + end + ";" + create + ";" + check;
        
        return row;
	}
	
	/**
	 * Yes rebuilds the backup file's path and offers it for sending; No only closes the dialog.
	 */
	private void showExportDialog(final String fileName) {
	    String title = res.getString(R.string.backup_create_completed);
	    String file_part = res.getString(R.string.backup_message_file_part);
	    String send_part = res.getString(R.string.backup_message_send_part);
	    String message = file_part + " " + SD_BACKUP_PATH + "/" + fileName + "\n\n" + send_part;
	
	    new AlertDialog.Builder(context).setTitle(title).setMessage(message)
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	File file = new File(Environment.getExternalStorageDirectory(), SD_BACKUP_PATH + "/" + fileName);
					String subject = res.getString(R.string.backup_email_subject);
					String email_text = res.getString(R.string.backup_email_text) + " " + fileName;
					String title = res.getString(R.string.backup_chooser_backup);
					sendEmail(file, subject, email_text, title);
			    }
				})
	    		
	        .setNegativeButton(android.R.string.no,
		        new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            //do nothing
		        }
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
	}
	
	/**
	 * Returns false only when an IOException is thrown; the target directory is created first if
	 * it is missing.
	 */
	private boolean generateFile(String filename, String text, String path) {
        boolean status = false;
        try {
	        File baseDirectory = Environment.getExternalStorageDirectory();	        
	        File dir = getDirectoryOrCreate(baseDirectory, path);
	
	        File file = new File(dir, filename);
	        FileWriter fileWriter = new FileWriter(file);
	        fileWriter.append(text);
	        fileWriter.flush();
	        fileWriter.close();
	        status = true;
        } catch (IOException e) {
        	status = false;
        }
        return status;
	}
	
	/**
	 * Escapes the separator and line breaks so the text stays one field on one line.
	 */
	private String replaceSpecialsToCode(String text) {
		String newText = text.replace(";", SEMICOLON_CODE);
		newText = newText.replace("\n", NEW_LINE_CODE);
		newText = newText.replace("\r", CARRIAGE_RETURN_CODE);
		newText = newText.replace("\t", TAB_CODE);
		return newText;
	}
	
	/**
	 * Reverses each replacement, so any text that already held one of the backslash codes comes
	 * back as the character the code stands for.
	 */
	private String replaceCodeToSpecials(String text) {
		String newText = text.replace(SEMICOLON_CODE, ";");
		newText = newText.replace(NEW_LINE_CODE, "\n");
		newText = newText.replace(CARRIAGE_RETURN_CODE, "\r");
		newText = newText.replace(TAB_CODE, "\t");
		return newText;
	}
	
	/**
	 * The file must exist and be readable. It is attached as a file Uri to an ACTION_SEND intent
	 * shown through a chooser titled with title.
	 */
	private void sendEmail(File file, String subject, String email_text, String title) {

        Uri contentUri = Uri.fromFile(file);
        if (file.exists() && file.canRead()) {
        	
        	Intent sendIntent = new Intent(Intent.ACTION_SEND);        
            sendIntent.setType("text/html");
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, email_text);
            context.startActivity(Intent.createChooser(sendIntent, title));
        } else {
            String message = res.getString(R.string.backup_attachment_error);
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        }
	}
}
