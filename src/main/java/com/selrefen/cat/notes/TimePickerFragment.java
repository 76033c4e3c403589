package com.selrefen.cat.notes;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Trida pro vybirani casu.
 */
public class TimePickerFragment extends DialogFragment implements
		OnTimeSetListener {

	final int RESULT_OK = -1; // hodnota okna po jeho navratu

	private final int START = 1; // promenna znacici, se jedna o zacatek eventu
									// a kam se ma ulozit
	private final int END = 2; // promenna znacici, se jedna o konec eventu a
								// kam se ma ulozit
	private final String SHOW_DATE_TIME = "2"; // promenna ukazujici, se ma
												// pouzit format datum cas

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute,
				DateFormat.is24HourFormat(getActivity()));

	}

	/**
	 * Ulozi vybrany cas k poznamce a vrati vysledek volajici aktivite.
	 */
	
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		String sHourOfDay;
		String sMinute;
		DataSave dbSQLite = new DataSave(getActivity());
		String datum = getActivity().getIntent().getExtras().getString("datum");
		int typKalendare = getActivity().getIntent().getExtras()
				.getInt("typKalendare");
		String noteId = getActivity().getIntent().getExtras()
				.getString("note_id");
		// Pads to two digits so every stored time has the same width.
		if (hourOfDay < 10) {
			sHourOfDay = "0" + hourOfDay;
		} else {
			sHourOfDay = "" + hourOfDay;
		}
		if (minute < 10) {
			sMinute = "0" + minute;
		} else {
			sMinute = "" + minute;
		}
		// Appends the time as zero-padded "-HH-MM-00" with seconds fixed at zero, so 9:05 turns
		// datum into datum + "-09-05-00".
		datum = datum + "-" + sHourOfDay + "-" + sMinute + "-00";
		
		Intent returnIntent = new Intent();
		// res starts at RESULT_OK (-1), not 1. If typKalendare is neither START nor END, nothing
		// is saved, returned or finished.
		int res = RESULT_OK;
		if (typKalendare == START) {
			// Only a result of 1 counts as saved. Any other value shows the start-after-end
			// message.
			res = dbSQLite.updateNoteDateFrom(noteId, "" + datum);
			if (res == 1) {
				dbSQLite.updateNoteTimeFormatStart(noteId, SHOW_DATE_TIME);
				returnIntent.putExtra("note_time_format_start",
						SHOW_DATE_TIME);
			} else {
				// The database is closed here because the success block below only runs when res
				// is 1.
				dbSQLite.onDestroy();
				Toast toast = Toast.makeText(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.startTimeIsAfterEnd), Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (typKalendare == END) {
			res = dbSQLite.updateNoteDateTo(noteId, "" + datum);
			if (res == 1) {
				dbSQLite.updateNoteTimeFormatStop(noteId, SHOW_DATE_TIME);
				returnIntent
						.putExtra("note_time_format_stop", SHOW_DATE_TIME);
			} else {
				dbSQLite.onDestroy();
				Toast toast = Toast.makeText(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.endTimeIsBeforeStart), Toast.LENGTH_LONG);
				toast.show();
			}
		}
		if (res == 1) {
			dbSQLite.onDestroy();
			returnIntent.putExtra("date_final", datum);

			Bundle bundle = getActivity().getIntent().getExtras();
			// Passes the note position from the launching intent back unchanged.
			int note_pos = bundle.getInt("layout_note_pos");
			returnIntent.putExtra("layout_note_pos", note_pos);
			getActivity().setResult(RESULT_OK, returnIntent);
			getActivity().finish();			
		}
	}
}
