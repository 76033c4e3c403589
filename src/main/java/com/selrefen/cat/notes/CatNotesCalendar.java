/*
 * Shows a month grid of day cells, marks days that have notes and lets the user pick a day, either
 * to hand the date back to the caller or to set a note's start or end. onCreate reads the
 * week-start preference and the mode from the launching Intent's typKalendare extra, then draws
 * the current month. nactiMesic loads that month's note markers from DataSave into notesFromDB and
 * calls drawUI, which builds each cell through nactiTlacitko. The arrow buttons clear the rows
 * with smazDny and call nactiMesic again for the neighbouring month. A tap ends in vybranyDen; a
 * long tap in START or END mode ends in ulozJenDen, which writes the date to the note.
 */
package com.selrefen.cat.notes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CatNotesCalendar extends FragmentActivity{
    /**
     * Written as the note's start or stop time format when only a date, with no time, is saved,
     * and returned to the caller under the matching extra.
     */
    public static final String SHOW_DATE = "1";
    /**
     * One entry per day of the shown month, looked up by day number; index 0 is also read for the
     * blank padding cells. Column 0 parsed as an int is non-zero when the day has notes, and
     * column 1 indexes tlacitkoRes.
     */
    private List<String[]> notesFromDB;
    private int nynejsiden;
    private int sipkaDoleva;
    private int sipkaDoprava;
    private int policko;
    /**
     * Modes taken from the typKalendare extra: CALENDAR returns the picked date, while START and
     * END edit a note's start or end.
     */
    private final int CALENDAR = 0;
    private final int START = 1;
    private final int END = 2;
    private int typKalendare;
    private int predejDatum, predejMesic, predejRok;
    /**
     * Day-cell backgrounds for days with notes, chosen by the category number in column 1 of
     * notesFromDB; only slots 0 to 10 are filled.
     */
    private int[] tlacitkoRes = new int[21];
    private boolean startsMonday = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before nactiNadpisyDnu and nactiMesic, because both read startsMonday.
        nactiNastaveni();
        nakopirujResTlacitek();
        // The layout must be set before any findViewById call in the methods below.
        setContentView(R.layout.activity_calendar);
        // Requires the launching Intent to carry extras; the mode must be known before
        // nactiObrazky picks the cell background.
        typKalendare = getIntent().getExtras().getInt("typKalendare");
        nactiObrazky();
        Calendar c = Calendar.getInstance(); 
        int mesicNow = c.get(Calendar.MONTH);
        int rokNow = c.get(Calendar.YEAR);

        nactiNadpisyDnu();
        nactiMesic(mesicNow, rokNow);
    }

    /**
     * Fills slots 0 to 10 with the category drawables, so a category value above 10 selects an
     * unfilled slot.
     */
    private void nakopirujResTlacitek() {
        tlacitkoRes[0] = R.drawable.button_cat;
        tlacitkoRes[1] = R.drawable.button_home;
        tlacitkoRes[2] = R.drawable.button_prace;
        tlacitkoRes[3] = R.drawable.button_shopping;
        tlacitkoRes[4] = R.drawable.button_note;
        tlacitkoRes[5] = R.drawable.button_money;
        tlacitkoRes[6] = R.drawable.button_meeting;
        tlacitkoRes[7] = R.drawable.button_travel;
        tlacitkoRes[8] = R.drawable.button_study;
        tlacitkoRes[9] = R.drawable.button_idea;
        tlacitkoRes[10] = R.drawable.button_present;
    }

    /**
     * Picks the plain day-cell background for CALENDAR mode and a start- or end-specific one for
     * the other two modes.
     */
    private void nactiObrazky() {
        sipkaDoleva = R.drawable.button_backward;
        sipkaDoprava = R.drawable.button_forward;
        nynejsiden = R.drawable.calendar_actual_day_marker;
        policko = R.drawable.button_day;

        if(typKalendare == START) {
            policko = R.drawable.button_day_start;
        } else
        if (typKalendare == END) {
            policko = R.drawable.button_day_end;
        }
    }

    /**
     * Each header gets a seventh of the screen width, so it lines up with the square day cells
     * drawn in drawUI. Eight views are created and added, but only the first seven get a day name.
     */
    private void nactiNadpisyDnu() {
        List<TextView> tvDen = new ArrayList<>();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels/7, LinearLayout.LayoutParams.WRAP_CONTENT);

        int i;
        for (i = 0; i < 8; i++) {

            tvDen.add(i, new TextView(getApplicationContext()));
            tvDen.get(i).setGravity(Gravity.CENTER_HORIZONTAL);
            tvDen.get(i).setLayoutParams(params);
        }

        // The order of the names must match the column shift done in nactiMesic: Monday first when
        // startsMonday is set, otherwise Sunday first.
        if (startsMonday) {
            tvDen.get(0).setText(getResources().getString(R.string.Mon));
            tvDen.get(1).setText(getResources().getString(R.string.Tue));
            tvDen.get(2).setText(getResources().getString(R.string.Wen));
            tvDen.get(3).setText(getResources().getString(R.string.Thu));
            tvDen.get(4).setText(getResources().getString(R.string.Fri));
            tvDen.get(5).setText(getResources().getString(R.string.Sat));
            tvDen.get(6).setText(getResources().getString(R.string.Sun));
        } else {
            tvDen.get(1).setText(getResources().getString(R.string.Mon));
            tvDen.get(2).setText(getResources().getString(R.string.Tue));
            tvDen.get(3).setText(getResources().getString(R.string.Wen));
            tvDen.get(4).setText(getResources().getString(R.string.Thu));
            tvDen.get(5).setText(getResources().getString(R.string.Fri));
            tvDen.get(6).setText(getResources().getString(R.string.Sat));
            tvDen.get(0).setText(getResources().getString(R.string.Sun));
        }

        LinearLayout nadpisyDni = (LinearLayout) findViewById(R.id.nadpisyDni);
        for (i = 0; i < 8; i++) {
            nadpisyDni.addView(tvDen.get(i));
        }
    }

    private void nactiNastaveni() {
        // With readAgain false, the XML defaults are applied only if they have not been applied
        // before, so any value the user already chose is kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        startsMonday =  PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_startsMonday", false);
    }

    private void nactiMesic(int mesic, int rok) {
        // nastavim 1 datum a pak totot datum vypisu
        Calendar c = Calendar.getInstance();
        // Day 1 is set before the month, so today's day number can't roll past the end of a
        // shorter target month; on the 31st, switching to February would otherwise land in March.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, rok);
        c.set(Calendar.MONTH, mesic);

        // zjistim weekday 1 datumu = tlacitko 1 nebo kolikate tlacitko je 1
        int prvniDen = c.get(Calendar.DAY_OF_WEEK); //1 je Nedele
        Log.i("prvni den: ", prvniDen + " ");
        // Turns the weekday into the column of day 1 for a Monday-first week: Monday 2 becomes 1,
        // and Sunday 1 becomes 0 and then 7.
        if (startsMonday) {
            prvniDen--;
            if (prvniDen == 0) {
                prvniDen = 7;
            }
        }

        // zjistim kolik je posledni datum v mesici
        int posledniDatum = c.getActualMaximum(Calendar.DAY_OF_MONTH);

        DataSave dbSQLite = new DataSave(this);
        // Calendar months are 0-based, so 1 is added for the database query; the last day tells it
        // how many days to cover.
        notesFromDB = dbSQLite.selectNotesInMonth(rok, mesic+1, posledniDatum);
        // The database object is closed right after the read and is not kept between redraws.
        dbSQLite.onDestroy();

        drawUI(mesic, rok, prvniDen, posledniDatum);
    }

    public String getDatum(){
        return ""+(predejDatum+predejMesic+predejRok);
    }

    /**
     * In CALENDAR mode the activity finishes with the date in two forms. For mesic 2 and datum 5
     * the compact form is rok followed by "0305", and the saved form is rok followed by
     * "-03-05-00-00-00". In START or END mode it stays open and shows a time picker instead.
     */
    private void vybranyDen(int datum, int mesic, int rok) {
        DataSave dbSQLite = new DataSave(this);
        String sMesic = spravnyMesic(mesic);
        String sDatum = spravneDatum(datum);

        if (typKalendare == CALENDAR) {
            String dateDBformat = rok + sMesic + sDatum;
            String dateDBformatSave = rok + "-" + sMesic + "-" + sDatum + "-00-00-00";
            Intent returnIntent = new Intent();

            returnIntent.putExtra("date_db_format", dateDBformat);
            returnIntent.putExtra("date_db_format_save", dateDBformatSave);
            dbSQLite.onDestroy();
            setResult(RESULT_OK, returnIntent);
            finish();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.addToBackStack(null);
            DialogFragment timePicker = new TimePickerFragment();
            timePicker.show(ft, "timePicker");
            // The chosen date and the editing context are put on this activity's own launching
            // Intent, so they can be read back through getIntent() while the picker is shown;
            // note_id and layout_note_pos are written back with the values they already had.
            getIntent().putExtra("datum", rok + "-" + sMesic + "-" + sDatum);
            getIntent().putExtra("typKalendare", typKalendare);
            getIntent().putExtra("note_id", getIntent().getExtras().getString("note_id"));
            getIntent().putExtra("layout_note_pos", getIntent().getExtras().getInt("layout_note_pos"));
            dbSQLite.onDestroy();
        }
    }

    /**
     * Saves only the date, with a zero time, as the note's start or end, and finishes with that
     * value. It returns false and leaves the activity open when the update does not report exactly
     * one changed row, which the toast explains as the start ending up after the end, or the
     * reverse.
     */
    private Boolean ulozJenDen(int datum, int mesic, int rok) {
        DataSave dbSQLite = new DataSave(this);
        String sMesic = spravnyMesic(mesic);
        String sDatum = spravneDatum(datum);

        String noteId = getIntent().getExtras().getString("note_id");
        String sDatumCas = rok + "-" + sMesic + "-" + sDatum + "-00-00-00";
        int res;
        Intent returnIntent = new Intent();

        if (typKalendare == START) {
            res = dbSQLite.updateNoteDateFrom(noteId, sDatumCas);
            if (res != 1) {
                dbSQLite.onDestroy();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.startTimeIsAfterEnd), Toast.LENGTH_LONG).show();
                return false;
            }
            // The time format is set only after the date update succeeded, so a rejected date
            // leaves the format unchanged.
            dbSQLite.updateNoteTimeFormatStart(noteId, SHOW_DATE);
            returnIntent.putExtra("note_time_format_start", SHOW_DATE);
        } else if (typKalendare == END) {
            res = dbSQLite.updateNoteDateTo(noteId, sDatumCas);
            if (res != 1) {
                dbSQLite.onDestroy();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.endTimeIsBeforeStart), Toast.LENGTH_LONG).show();
                return false;
            }
            dbSQLite.updateNoteTimeFormatStop(noteId, SHOW_DATE);
            returnIntent.putExtra("note_time_format_stop", SHOW_DATE);
        }
        dbSQLite.onDestroy();

        returnIntent.putExtra("date_final", sDatumCas);
        returnIntent.putExtra("layout_note_pos", getIntent().getExtras().getInt("layout_note_pos"));
        setResult(RESULT_OK, returnIntent);
        finish();
        return true;
    }

    /**
     * Turns a 0-based Calendar month into a two-digit 1-based string: 0 gives "01" and 11 gives
     * "12".
     */
    private String spravnyMesic(int mesic) {
        String sMesic;
        int mesicSpravnyFormat = mesic + 1;
        if (mesicSpravnyFormat < 10) {
            sMesic = "0" + mesicSpravnyFormat;
        } else {
            sMesic = "" + mesicSpravnyFormat;
        }

        return sMesic;
    }

    /**
     * Pads the day to two digits: 7 gives "07" and 15 stays "15".
     */
    private String spravneDatum(int datum) {
        String sDatum;
        if (datum < 10) {
            sDatum = "0" + datum;
        } else {
            sDatum = "" + datum;
        }

        return sDatum;
    }

    /**
     * Builds one cell as a FrameLayout with the button at the bottom, a shadow image in the middle
     * and the day label on top, all sized to the same square. Padding cells pass datum 0, so
     * notesFromDB must also have an entry at index 0.
     */
    private FrameLayout nactiTlacitko(Context context, int id, String tx, RelativeLayout.LayoutParams tlacitkoRozmery, final int datum, final int mesic, final int rok) {
        FrameLayout rlDen = new FrameLayout(context);
        Button button = new Button(context);
        ImageView stin = new ImageView(context);
        TextView tvDen = new TextView(context);

        stin.setLayoutParams(tlacitkoRozmery);
        if (Integer.parseInt(notesFromDB.get(datum)[0]) != 0) {
            button.setBackgroundResource(tlacitkoRes[Integer.parseInt(notesFromDB.get(datum)[1])]);
            // The shadow under the digits is shown only on days that have notes; otherwise the
            // image stays empty.
            stin.setImageResource(R.drawable.stinypodcisly);
        } else {
            button.setBackgroundResource(policko);
        }

        button.setId(id);
        button.setLayoutParams(tlacitkoRozmery);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                vybranyDen(datum, mesic, rok);
            }
        });

        // The long tap exists only in START and END modes, as a way to save a date without going
        // through the time picker.
        if (typKalendare != CALENDAR) {
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!ulozJenDen(datum, mesic, rok)) {
                        //byl spatny vstup
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and open the time picker.
                    return true;
                }
            });
        }

        tvDen.setTextColor(Color.WHITE);
        tvDen.setText(tx);
        tvDen.setShadowLayer(2, 1, 1, Color.BLACK);
        // The text is two fifths of the cell height in pixels; a 154 px cell gives 308/5, which is
        // 61 px after integer division.
        tvDen.setTextSize(TypedValue.COMPLEX_UNIT_PX, tlacitkoRozmery.height*2/5);
        tvDen.setLayoutParams(tlacitkoRozmery);
        tvDen.setGravity(Gravity.CENTER);

        rlDen.addView(button);
        rlDen.addView(stin);
        rlDen.addView(tvDen);

        return rlDen;
    }

    /**
     * Clears all six week rows before another month is drawn; without this, the new month's cells
     * would be appended after the old ones.
     */
    private void smazDny() {
        LinearLayout radek1 = (LinearLayout) findViewById(R.id.radek1);
        LinearLayout radek2 = (LinearLayout) findViewById(R.id.radek2);
        LinearLayout radek3 = (LinearLayout) findViewById(R.id.radek3);
        LinearLayout radek4 = (LinearLayout) findViewById(R.id.radek4);
        LinearLayout radek5 = (LinearLayout) findViewById(R.id.radek5);
        LinearLayout radek6 = (LinearLayout) findViewById(R.id.radek6);

        radek1.removeAllViews();
        radek2.removeAllViews();
        radek3.removeAllViews();
        radek4.removeAllViews();
        radek5.removeAllViews();
        radek6.removeAllViews();
    }

    private void drawUI(final int mesic, final int rok, int prvniDenMesice, int posledniDatumMesice) {
        Context context = getApplicationContext();
        Calendar c = Calendar.getInstance();
        int mesicNow = c.get(Calendar.MONTH);
        int datumNow = c.get(Calendar.DATE);
        int rokNow = c.get(Calendar.YEAR);

        TextView dnes = (TextView)findViewById(R.id.dnes);
        // nactiMesic only receives months 0 to 11, so the title normally shows the 1-based month
        // and the year, such as "3." followed by the year for mesic 2.
        if (mesic+1 == 13) {
            dnes.setText("1." + rok);
        } else {
            dnes.setText((mesic+1)+"."+rok);
        }

        Button tlacitkoDoleva = (Button)findViewById(R.id.buttonLeft);
        tlacitkoDoleva.setBackgroundResource(sipkaDoleva);
        // Each redraw sets new listeners that capture this month and year. Going back from January
        // (mesic 0) gives December of the year before, and going forward from December (11) gives
        // January of the next year.
        tlacitkoDoleva.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                smazDny();
                if (mesic < 1) {
                    nactiMesic(11, rok-1);
                } else {
                    nactiMesic(mesic-1, rok);
                }
            }
        });
        Button tlacitkoDoprava = (Button)findViewById(R.id.buttonRight);
        tlacitkoDoprava.setBackgroundResource(sipkaDoprava);
        tlacitkoDoprava.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                smazDny();
                if (mesic+1 > 11) {
                    nactiMesic(0, rok+1);
                } else {
                    nactiMesic(mesic+1, rok);
                }
            }
        });

        LinearLayout radek1 = (LinearLayout) findViewById(R.id.radek1);
        LinearLayout radek2 = (LinearLayout) findViewById(R.id.radek2);
        LinearLayout radek3 = (LinearLayout) findViewById(R.id.radek3);
        LinearLayout radek4 = (LinearLayout) findViewById(R.id.radek4);
        LinearLayout radek5 = (LinearLayout) findViewById(R.id.radek5);
        LinearLayout radek6 = (LinearLayout) findViewById(R.id.radek6);

        // Cells are numbered 1 to 42 across six rows of seven, so index 0 stays unused.
        FrameLayout[] tlacitko = new FrameLayout[43];

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RelativeLayout.LayoutParams lay_btn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Cells are square, a seventh of the screen width each; a 1080 px wide screen gives 154
        // px.
        lay_btn.height = metrics.widthPixels/7;
        lay_btn.width = metrics.widthPixels/7;

        // One marker view for today; the day checks below match at most one cell, so it gets only
        // one parent.
        ImageView nynejsiDen = new ImageView(context);
        nynejsiDen.setLayoutParams(lay_btn);
        nynejsiDen.setImageResource(nynejsiden);

        int i;
        // The columns before day 1 are built with datum 0 and then emptied, so they keep their
        // width but show no button and can't be tapped.
        for (i = 1; i < prvniDenMesice; i++) {
            tlacitko[i] = nactiTlacitko(context, i, "", lay_btn, 0, mesic, rok);
            tlacitko[i].removeAllViews();
            tlacitko[i].setLayoutParams(lay_btn);
            radek1.addView(tlacitko[i]);
        }

        int denVypis = 1;
        // Row 1 starts at column prvniDenMesice. Rows 1 to 4 together always hold at least 22 days
        // (when day 1 is in column 7), which any month has, so they need no end check.
        for (i = prvniDenMesice; i < 8; i++) {
            tlacitko[i] = nactiTlacitko(context, i, Integer.toString(denVypis), lay_btn, denVypis, mesic, rok);
            if (denVypis == datumNow && mesicNow == mesic && rokNow == rok) {
                tlacitko[i].addView(nynejsiDen);
            }
            radek1.addView(tlacitko[i]);
            denVypis++;
        }
        for (i = 8; i < 15; i++) {
            tlacitko[i] = nactiTlacitko(context, i, Integer.toString(denVypis), lay_btn, denVypis, mesic, rok);
            if (denVypis == datumNow && mesicNow == mesic && rokNow == rok) {
                tlacitko[i].addView(nynejsiDen);
            }
            radek2.addView(tlacitko[i]);
            denVypis++;
        }
        for (i = 15; i < 22; i++) {
            tlacitko[i] = nactiTlacitko(context, i, Integer.toString(denVypis), lay_btn, denVypis, mesic, rok);
            if (denVypis == datumNow && mesicNow == mesic && rokNow == rok) {
                tlacitko[i].addView(nynejsiDen);
            }
            radek3.addView(tlacitko[i]);
            denVypis++;
        }
        for (i = 22; i < 29; i++) {
            tlacitko[i] = nactiTlacitko(context, i, Integer.toString(denVypis), lay_btn, denVypis, mesic, rok);
            if (denVypis == datumNow && mesicNow == mesic && rokNow == rok) {
                tlacitko[i].addView(nynejsiDen);
            }
            radek4.addView(tlacitko[i]);
            denVypis++;
        }
        // Rows 5 and 6 stop at the month's last day, and no trailing padding is added. A 31-day
        // month starting in column 7 puts days 23 to 29 in row 5 and 30 to 31 in row 6; one
        // starting in column 1 ends in row 5 and leaves row 6 empty.
        for (i = 29; i < 36; i++) {
            if (denVypis <= posledniDatumMesice) {
                tlacitko[i] = nactiTlacitko(context, i, Integer.toString(denVypis), lay_btn, denVypis, mesic, rok);
                if (denVypis == datumNow && mesicNow == mesic && rokNow == rok) {
                    tlacitko[i].addView(nynejsiDen);
                }
                radek5.addView(tlacitko[i]);
                denVypis++;
            }
        }
        for (i = 36; i < 43; i++) {
            if (denVypis <= posledniDatumMesice) {
                tlacitko[i] = nactiTlacitko(context, i, Integer.toString(denVypis), lay_btn, denVypis, mesic, rok);
                if (denVypis == datumNow && mesicNow == mesic && rokNow == rok) {
                    tlacitko[i].addView(nynejsiDen);
                }
                radek6.addView(tlacitko[i]);
                denVypis++;
            }
        }
    }
}
