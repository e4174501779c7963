/*
 * Static helpers that turn Calendar values, hour and minute pairs, and millisecond spans into
 * display text, plus one helper that styles a dialog title. Output with a time depends on
 * is24HourFormat, which reads the system 12/24 setting. formatDateTime and formatTime both produce
 * their time through formatHourMinute. toMillis and splitDuration convert between day, hour and
 * minute parts and milliseconds, and splitDuration places its results at the positions held by the
 * three index fields.
 */
package app.absence;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import java.util.Calendar;
import java.util.Locale;

/**
 *  Class for static methods formatting dates, times and durations.
 *
 */
public class DateTimeFormats
{
    /**
     * Returns quietly when the dialog has no title view. Below Android M (API 23) the two-argument
     * setTextAppearance(Context, int) is used, because the one-argument form exists only from that
     * level on.
     */
    public static void setTitleStyle(Dialog alert_d)
        {
        if( alert_d.findViewById( android.R.id.title) == null ) return ;
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            (( TextView )alert_d.findViewById( android.R.id.title ) ).
                    setTextAppearance( alert_d.getContext(), R.style.dialog_menu_item_style );
        else
            (( TextView )alert_d.findViewById( android.R.id.title ) ).
                setTextAppearance( R.style.dialog_menu_item_style );
        }






    public static String formatDateLong(Context ctx, Calendar trm)
    {
        // %te gives the day of month without padding, %tb the abbreviated month name and %tY the
        // four-digit year. For example, day 5 of March gives "5 Mar" followed by the year in an
        // English locale. ctx is not used.
        return String.format( Locale.getDefault(), "%te %tb %tY", trm, trm, trm ) ;
    } //-- end formatDateLong(Calendar)


    public static String formatDateTime(Context ctx, Calendar trm)
    {
        // The date part ends with two spaces before the time. formatHourMinute makes the 12-hour
        // or 24-hour choice itself from the same setting.
        String displayValue = is24HourFormat( ctx ) ?
                                    String.format( Locale.getDefault(), "%te %tb %tY  ", trm, trm, trm )
                                    + formatHourMinute(ctx, trm.get(Calendar.HOUR_OF_DAY),trm.get(Calendar.MINUTE))
                                  :
                                    (
                                      (trm.get( Calendar.AM_PM ) == Calendar.AM) ?
                                              String.format( Locale.getDefault(), "%te %tb %tY  ", trm, trm, trm )
                                              +  formatHourMinute( ctx,
                                                                    trm.get(Calendar.HOUR_OF_DAY),
                                                                    trm.get(Calendar.MINUTE) )
                                            :
                                              String.format( Locale.getDefault(), "%te %tb %tY  ", trm, trm, trm )
                                              +  formatHourMinute( ctx,
                                                                   trm.get(Calendar.HOUR_OF_DAY),
                                                                   trm.get(Calendar.MINUTE) )
                                    );
        return displayValue;
    } //-- end formatDateTime(Calendar)


    public static String formatTime(Context ctx, Calendar trm)
    {
        return formatHourMinute( ctx, trm.get(Calendar.HOUR_OF_DAY),
                                      trm.get(Calendar.MINUTE) );
    } //-- end formatTime(Calendar)


    /**
     * Starts at epoch 0 and adds each part through Calendar, so values may be negative or exceed
     * their normal range and Calendar carries them over. For example, (0, 25, 90) gives 26 h 30
     * min = 95,400,000 ms.
     */
    public static long toMillis( int days, int hours, int minutes )
        {
        Calendar calculated = Calendar.getInstance();
        calculated.setTimeInMillis(0);
        calculated.add( Calendar.DAY_OF_MONTH, days );
        calculated.add(Calendar.HOUR_OF_DAY, hours );
        calculated.add(Calendar.MINUTE, minutes );
        return calculated.getTimeInMillis();
        }


    /**
     * These are positions in the array returned by splitDuration. They are public and not final,
     * so every caller reads whatever values are current.
     */
    static public int hourIndex = 1;
    static public  int minuteIndex = 2;
    static public int dayIndex = 0;
    /**
     * Integer division drops seconds and milliseconds. For example, 90,061,000 ms gives days 1,
     * hours 1, minutes 1. Negative input yields parts that are zero or negative, because Java
     * division and % keep the sign of the dividend.
     */
    public static int[] splitDuration(long millis )
        {
        int [] duration = new int[3];
        duration[dayIndex] = (int) (millis / 1000 / 60 / 60 / 24);
        millis = millis % (1000 * 60 * 60 * 24);
        duration[hourIndex] = (int) (millis / 1000 / 60 / 60);
        millis = millis % (1000 * 60 * 60);
        duration[minuteIndex] = (int) (millis / 1000 / 60);
        return duration;
        }

    /**
     * Parts that are zero are left out, so any span under one minute gives an empty string.
     * 93,780,000 ms is 1 day, 2 hours, 3 minutes and gives "1 <day> 2 <hours> 3<minutes>", with
     * the unit words taken from resources. The singular day unit is used only for exactly one day,
     * and the minutes number has no space before its unit.
     */
    public static String formatDuration( Context ctx, long tmStamp )
        {
        long days = tmStamp / 1000 / 60 / 60 / 24;
        tmStamp = tmStamp % (1000* 60 * 60 * 24);
        long hours = tmStamp / 1000 / 60 / 60;
        tmStamp = tmStamp % (1000* 60 * 60);
        long minutes = tmStamp / 1000 / 60;
        String displayValue = "";
        if( days == 1 )
            displayValue += ""+days + " " + ctx.getResources().getString(R.string.text_unit_day);
        else if( days > 1 )
            displayValue += ""+days + " " + ctx.getResources().getString(R.string.text_unit_days);
        // The separator is added only when days were written and something follows, so a span of
        // exactly 2 days has no trailing space.
        if( displayValue.length() > 0 && ( hours > 0 || minutes > 0 ) )
            displayValue += " " ;
        if( hours > 0 )
            displayValue += hours+" "+ctx.getResources().getString(R.string.text_unit_hours);
        if( minutes > 0 )
            displayValue += " "+minutes+ctx.getResources().getString(R.string.text_unit_minutes);
        return displayValue;
        } //-- end formatDuration( Calendar, context )


    /**
     * Takes the locale's short weekday name and keeps at most its first two characters, the first
     * in upper case and the second in lower case. For example, "Mon" becomes "Mo". A name of one
     * character comes back upper-cased.
     */
    public static String formatWeekday(Context ctx, Calendar trm )
        {
        String day = String.format( Locale.getDefault(), "%ta", trm, trm ).substring( 0, 1 ).toUpperCase() ;
        if( String.format( Locale.getDefault(), "%ta", trm, trm ).length() > 1 )
            day += String.format( Locale.getDefault(), "%ta", trm, trm ).substring( 1, 2 ).toLowerCase() ;
        return day;
        } // end formatWeekday( Calendar, context )


    /**
     * Defaults to 24-hour when the setting has never been stored, because getInt without a default
     * throws SettingNotFoundException. Only a stored value of 12 switches to 12-hour.
     */
    public static boolean is24HourFormat(Context context)
        {
        boolean is24HourFormat = true;
        try
            {
            if( Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24) == 12 )
                is24HourFormat = false;
            }
        catch( Settings.SettingNotFoundException e )
            {
            }
        return is24HourFormat;
        }

    // Round minutes up or down uniform across the board:
    public static void roundMinutes(Calendar time, int roundTo)
    	{
    	int mnt = time.get(Calendar.MINUTE);
    	mnt = mnt / roundTo ;
    	int rem = (time.get(Calendar.MINUTE)) % roundTo ;
    	if( rem >= roundTo/2 ) mnt = mnt + 1 ;
    	mnt = mnt * roundTo ;
    	time.set(Calendar.MINUTE, mnt);
    	}  //--roundMinutes



    /**
     * In 24-hour mode the hour is not padded, so (9, 5) gives "9:05". In 12-hour mode the hour and
     * minute are set on today's date, the AM/PM field decides the suffix, and the suffix is two
     * spaces for AM and " p" for PM. For example, (13, 5) gives "1:05 p".
     */
    public static String formatHourMinute( Context ctx, int hour, int minute )
        {
        String formattedHM = "";
        if( is24HourFormat( ctx ) )
            {
            if( minute < 10 )
                 formattedHM = hour+":0"+minute;
            else formattedHM = hour+":"+minute;
            }
        else {
            Calendar cal_hm = Calendar.getInstance();
            cal_hm.set(Calendar.HOUR_OF_DAY, hour);
            cal_hm.set(Calendar.MINUTE, minute);
            String hours = "";
            // Calendar.HOUR maps 13 to 1. Hours 0 and 12 are written as 12 directly.
            if( hour % 12 != 0)
                 hours = cal_hm.get(Calendar.HOUR) + ":";
            else hours = "12:";
            formattedHM = (minute < 10 ? hours + "0" + minute : hours + minute);
            formattedHM += ( cal_hm.get( Calendar.AM_PM ) == Calendar.AM ? "  " : " p" );
            }
        return formattedHM;
        }    //-- end formatHourMinute


    /**
     * "MMM" gives the locale's short month name, and only its first character is upper-cased with
     * the default locale. A name of one character is returned unchanged.
     */
    public static String formatMonth(Calendar trm)
        {
        String month = (String) DateFormat.format("MMM", trm);
        if( month.length() > 1 )
            month = month.substring( 0, 1 )
                        .toUpperCase( Locale.getDefault() ) + month.substring( 1 );
        return month ;
        } //--end formatMonth





} //-- end DateTimeFormats
