/*
 * Wraps one Calendar holding a moment read from, or written as, the yyyy-MM-dd-HH-mm-ss storage
 * text, and formats it for display. Both constructors end in StringToDate, which sets
 * convertedDate and moves c to it. The SimpleDateFormat methods read convertedDate, while the
 * numeric getters read c. dayFirst puts the day before the month, and now, taken at construction,
 * is the reference for today.
 */
package com.selrefen.cat.notes;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormat
{
  private Calendar c;
  private boolean dayFirst = false;
  private Date convertedDate = null;
  private Context context;
  private Calendar now;
  public DateFormat(String dateString, boolean isDayFirst, Context appContext)
  {
    context = appContext;
    dayFirst = isDayFirst;
    c = Calendar.getInstance();
    now = Calendar.getInstance();
    StringToDate(dateString);
  }
  /**
   * c is the caller's own Calendar, and the round trip through CalendarToString resets it to the
   * same minute with zero seconds, so the caller's object changes too.
   */
  public DateFormat(Calendar calendar, boolean isDayFirst, Context appContext) {
    context = appContext;
    dayFirst = isDayFirst;
    now = Calendar.getInstance();
    c = calendar;
    StringToDate(CalendarToString());
  }
  private void StringToDate(String dateString) {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    try
    {
      convertedDate = dateFormat.parse(dateString);
    }
    catch (ParseException e)
    {
     }
    c.setTime(convertedDate);
  }
  /**
   * Rebuilds the storage text from c with seconds always 00 and fields under 10 zero-padded.
   */
  public String CalendarToString() {
    return getYear() + "-" + toString(getMonth()) + "-" + toString(getDay()) + "-" + toString(getHour()) + "-" + toString(getMinute()) + "-00";
  }
  /**
   * yyyyMMdd, the day key that DataSave.selectDateNotes compares against.
   */
  public String getDateDBformat()
  {
    return getYear() + toString(getMonth()) + toString(getDay());
  }

  /**
   * Pads to two digits: 7 gives "07" and 12 gives "12"; larger values such as a year are kept
   * whole.
   */
  private String toString(int value)
  {
    String str = "";
    if (value > 9)
      str = str + value;
    else {
      str = str + "0" + value;
    }
    return str;
  }

  public Calendar getCalendar()
  {
    return c;
  }
  /**
   * Calendar.MONTH counts from 0, hence the +1 in getMonth.
   */
  public int getYear()
  {
    return c.get(Calendar.YEAR);
  }
  public int getDay() {
    return c.get(Calendar.DAY_OF_MONTH);
  }
  public int getMonth() {
    return c.get(Calendar.MONTH) + 1;
  }
  public int getHour() {
    return c.get(Calendar.HOUR_OF_DAY);
  }
  public int getMinute() {
    return c.get(Calendar.MINUTE);
  }
  public int getDayOfWeek() {
    return c.get(Calendar.DAY_OF_WEEK);
  }

  public String getShortDate()
  {
    SimpleDateFormat dateformatdayFirst;
    if (dayFirst)
      dateformatdayFirst = new SimpleDateFormat("E d.M.");
    else {
      dateformatdayFirst = new SimpleDateFormat("E M.d.");
    }
    return dateformatdayFirst.format(convertedDate);
  }
  /**
   * Returns the today or tomorrow string only when c shares now's month and year and either
   * matches now's day of month or matches, by day of year, one day after the current time;
   * otherwise returns the short date.
   */
  public String getShortDateWidget() {
    SimpleDateFormat dateformatdayFirst;
    Calendar plusDen = Calendar.getInstance();
    plusDen.add(Calendar.DAY_OF_MONTH, 1);
    if ((now.get(Calendar.MONTH) == c.get(Calendar.MONTH)) && (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)) && ((now.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) || (plusDen.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)))) {
      if (now.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) {
        return context.getResources().getString(R.string.today);
      }
      return context.getResources().getString(R.string.tommorow);
    }
    if (dayFirst)
      dateformatdayFirst = new SimpleDateFormat("E d.M.");
    else {
      dateformatdayFirst = new SimpleDateFormat("E M.d.");
    }
    return dateformatdayFirst.format(convertedDate);
  }

  public String getLongDate() {
    SimpleDateFormat dateformatdayFirst;
    if (dayFirst)
      dateformatdayFirst = new SimpleDateFormat("E d.M.y");
    else {
      dateformatdayFirst = new SimpleDateFormat("E M.d.y");
    }
    return dateformatdayFirst.format(convertedDate);
  }

  public String getTime() {
    SimpleDateFormat customFormat = new SimpleDateFormat("H:mm");

    return customFormat.format(convertedDate);
  }

  public String getDateTime()
  {
    // Day first gives dd. MM. yyyy (HH:mm), otherwise MM. dd. yyyy (HH:mm).
    return dayFirst ? toString(getDay()) + ". " + toString(getMonth()) + ". " + toString(getYear()) + " (" + toString(getHour()) + ":" + toString(getMinute()) + ")" : toString(getMonth()) + ". " + toString(getDay()) + ". " + toString(getYear()) + " (" + toString(getHour()) + ":" + toString(getMinute()) + ")";
  }

  public String getDate()
  {
    return dayFirst ? toString(getDay()) + ". " + toString(getMonth()) + ". " + toString(getYear()) : toString(getMonth()) + ". " + toString(getDay()) + ". " + toString(getYear());
  }
}
