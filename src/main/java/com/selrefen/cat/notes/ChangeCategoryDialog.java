/*
 * Shows a picker of ten category buttons and returns the user's choice to the activity that
 * started it. onCreate reads the current category, the button order, the icon resources and an
 * optional note id and position from the launching intent. nakresliTlacitka then sizes two rows of
 * square buttons from the screen width and highlights the current category. Tapping a button calls
 * vyberTlacitko, which puts the chosen and original ids into the result and closes the dialog.
 */
package com.selrefen.cat.notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ChangeCategoryDialog extends Activity {

	private int idZmackle;
	private int posloupnostTlacitek[] = new int[20];
	private int tlacitkoRes[] = new int[21];
	private int layoutNotePos;
	private int noteId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_category_dialog);
		Intent mIntent = getIntent();
		idZmackle = mIntent.getIntExtra("id", 0);
		// The field initialisers are replaced by the caller's arrays. Both are indexed from 1 to
		// 10 below, so each needs at least eleven entries.
		posloupnostTlacitek = mIntent.getIntArrayExtra("posloupnostTlacitek");
		tlacitkoRes = mIntent.getIntArrayExtra("tlacitkoRes");
		// -1 means the dialog was not opened for a specific note.
		layoutNotePos = mIntent.getIntExtra("layout_note_pos", -1);
		noteId = mIntent.getIntExtra("note_id", -1);

		nakresliTlacitka();
	}

	private void nakresliTlacitka() {
		DisplayMetrics metrics = new DisplayMetrics();
		// Ziskej velikost obrazovky
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Velikost ikony - priblizne 1/5 sirky obrazovky
		int sirkaIkony = (int) (metrics.widthPixels / 5.2);
		Log.i("sirka", "sirka:" + sirkaIkony);
		LinearLayout radek1 = (LinearLayout) findViewById(R.id.vyberRadek1);
		LinearLayout radek2 = (LinearLayout) findViewById(R.id.vyberRadek2);
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, sirkaIkony);
		radek1.setLayoutParams(parms);
		radek2.setLayoutParams(parms);
		// Set size of Buttons
		RelativeLayout.LayoutParams tlacitkoRozmery = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Width and height are both set to the icon size so every button is square.
		tlacitkoRozmery.height = sirkaIkony;
		tlacitkoRozmery.width = sirkaIkony;

		Button[] button = new Button[11];
		// Index 0 is left empty so each button's index equals its category id.
		for (int k = 1; k <= 10; k++) {
			button[k] = nactiTlacitko(getApplicationContext(), k,
					tlacitkoRes[k], tlacitkoRozmery);
		}
		// Shows the pressed image on the button for the category that was current when the dialog
		// opened. Any other id leaves every button in its normal state.
		switch (idZmackle) {
		case 1:
			button[1].setBackgroundResource(R.drawable.cathegory_home_pressed);
			break;
		case 2:
			button[2].setBackgroundResource(R.drawable.cathegory_work_pressed);
			break;
		case 3:
			button[3].setBackgroundResource(R.drawable.cathegory_shopping_pressed);
			break;
		case 4:
			button[4].setBackgroundResource(R.drawable.cathegory_note_pressed);
			break;
		case 5:
			button[5].setBackgroundResource(R.drawable.cathegory_money_pressed);
			break;
		case 6:
			button[6].setBackgroundResource(R.drawable.cathegory_meeting_pressed);
			break;
		case 7:
			button[7].setBackgroundResource(R.drawable.cathegory_travel_pressed);
			break;
		case 8:
			button[8].setBackgroundResource(R.drawable.cathegory_study_pressed);
			break;
		case 9:
			button[9].setBackgroundResource(R.drawable.cathegory_idea_pressed);
			break;
		case 10:
			button[10].setBackgroundResource(R.drawable.cathegory_present_pressed);
			break;
		}
		for (int i = 1; i < 6; i++) {
			// posloupnostTlacitek[1..5] chooses the first row's order and [6..10] the second. Each
			// entry must be a category id from 1 to 10.
			radek1.addView(button[posloupnostTlacitek[i]]);
		}
		for (int j = 6; j < 11; j++) {
			radek2.addView(button[posloupnostTlacitek[j]]);
		}
	}

	private Button nactiTlacitko(Context context, final int id, int res,
			RelativeLayout.LayoutParams tlacitkoRozmery) {
		Button button = new Button(context);
		button.setBackgroundResource(res);
		// The view id is the category id, and the click handler closes over the same value.
		button.setId(id);
		button.setLayoutParams(tlacitkoRozmery);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vyberTlacitko(id);
			}
		});
		return button;
	}

	private void vyberTlacitko(int id) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("idChange", id);
		returnIntent.putExtra("idPuvodni", idZmackle);
		// The note extras are returned only when both were supplied. Callers that omit them get
		// only the two category ids back.
		if(noteId != -1 && layoutNotePos != -1 ){
			returnIntent.putExtra("note_id", noteId);
			returnIntent.putExtra("layout_note_pos", layoutNotePos);
		}
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
