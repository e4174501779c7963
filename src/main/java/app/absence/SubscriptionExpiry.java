/*
 * Works out from start times kept in the app's SharedPreferences whether subscription periods are
 * still running. Each period type has a key string, and the value stored under it is read as a
 * start time in milliseconds. A fixed number of days for that type is added, and the result is
 * compared with System.currentTimeMillis(). The static checks take the latest end over their keys,
 * reading a missing key as 0. isExpired and formatExpiry apply day counts to a type and start time
 * that the caller passes in.
 */
package app.absence;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SubscriptionExpiry
    {
    /**
     * These strings serve both as SharedPreferences keys and as the subsType values matched in
     * isExpired and formatExpiry.
     */
    private static String adb100Key = "adb.100" ;
    private static String adb180Key = "adb.180" ;
    private static String ntbcp180Key = "ntbcp.180" ;
    private static String webcal100Key = "webcal.100" ;
    private static String webcal180Key = "webcal.180" ;
    private static String webcal30Key = "webcal.30" ;
    private static String webcal360Key = "webcal.360" ;


    /**
     * Returns true while either adb period is running. Here adb.100 counts 100 days and adb.180
     * counts 183 days; for example, a start T stored under adb.180 keeps the result true until T +
     * 183 × 86,400,000 ms. After both periods end, the result is true only if the value under the
     * FCMRC_CMTX_7016 resource key is below 1, which includes a missing value.
     */
    public static boolean isEligibleForPrompt( Context context )
        {
        SharedPreferences preferences = context.getSharedPreferences( context.getPackageName(), 0);
        long fcmrcMsg7016ExpMillis = preferences.getLong( context.getString( R.string.FCMRC_CMTX_7016), 0 );
        long adbExpiryMillis = 0;

        //  Get adb100Key expiry millis:
        if( adbExpiryMillis < preferences.getLong( getAdb100Key(),  0 ) + 100*86400000L )
            adbExpiryMillis = preferences.getLong( getAdb100Key(),  0 ) + 100*86400000L;
        //  Get adb180Key expiry millis:
        if( adbExpiryMillis < preferences.getLong( getAdb180Key(),  0 ) + 183*86400000L )
            adbExpiryMillis = preferences.getLong( getAdb180Key(),  0 ) + 183*86400000L;

        if( adbExpiryMillis < System.currentTimeMillis() )
            return fcmrcMsg7016ExpMillis < 1 ;
        return true;
        } // end isEligibleForPrompt


    //  Return true if ADB is active based on subscription type
    public static boolean isAdbActive(Context context) {
        // Here adb.100 counts 101 days and adb.180 counts 183 days. The end instant itself still
        // counts as active because the comparison uses >=.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), 0);
        long adbExpiryMillis = 0;
        if (adbExpiryMillis < preferences.getLong(getAdb100Key(), 0) + 101 * 86400000L)
            adbExpiryMillis = preferences.getLong(getAdb100Key(), 0) + 101 * 86400000L;
        if (adbExpiryMillis < preferences.getLong(getAdb180Key(), 0) + 183 * 86400000L)
            adbExpiryMillis = preferences.getLong(getAdb180Key(), 0) + 183 * 86400000L;
        return adbExpiryMillis >= System.currentTimeMillis();
    }

    //  Return true if Webcal is active based on subscription type
    public static boolean isWebcalActive(Context context) {
        // Takes the latest end over the four webcal keys, counting 32, 100, 183 and 366 days
        // respectively.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), 0);
        long adbExpiryMillis = 0;
        if (adbExpiryMillis < preferences.getLong(getWebcal30Key(), 0) + 32 * 86400000L)
            adbExpiryMillis = preferences.getLong(getWebcal30Key(), 0) + 32 * 86400000L;
        if (adbExpiryMillis < preferences.getLong(getWebcal100Key(), 0) + 100 * 86400000L)
            adbExpiryMillis = preferences.getLong(getWebcal100Key(), 0) + 100 * 86400000L;
        if (adbExpiryMillis < preferences.getLong(getWebcal180Key(), 0) + 183 * 86400000L)
            adbExpiryMillis = preferences.getLong(getWebcal180Key(), 0) + 183 * 86400000L;
        if (adbExpiryMillis < preferences.getLong(getWebcal360Key(), 0) + 366 * 86400000L)
            adbExpiryMillis = preferences.getLong(getWebcal360Key(), 0) + 366 * 86400000L;
        return adbExpiryMillis >= System.currentTimeMillis();
    }


    public static String getAdb100Key() {
        return adb100Key;
    }

    public static String getAdb180Key() {
        return adb180Key;
    }

    public static String getWebcal100Key()
      {
      return webcal100Key;
      }


    /**
     * A null or empty type counts as expired. A non-empty type that matches no key adds nothing,
     * so the start time itself is compared with now. For example, webcal.30 started at 0 ends at
     * 32 × 86,400,000 = 2,764,800,000 ms. The day counts here match formatExpiry, so both agree on
     * the end instant.
     */
    public boolean isExpired( String subsType, long subscriptionMillis   )
        {
        if (subsType == null || subsType.isEmpty()  )
            return true;
        else if ( subsType.equals(ntbcp180Key) )
            subscriptionMillis += 183*86400000L;
        else if ( subsType.equals(adb100Key) )
            subscriptionMillis += 101*86400000L;
        else if ( subsType.equals(adb180Key) )
            subscriptionMillis += 183*86400000L;
        else if ( subsType.equals(webcal30Key) )
            subscriptionMillis += 32*86400000L;
        else if ( subsType.equals(webcal100Key) )
            subscriptionMillis += 100*86400000L;
        else if ( subsType.equals(webcal180Key) )
            subscriptionMillis += 183*86400000L;
        else if ( subsType.equals(webcal360Key) )
            subscriptionMillis += 366*86400000L;
        return subscriptionMillis < System.currentTimeMillis();
        }


    /**
     * Returns the end instant formatted by DateTimeFormats.formatDateTime. Returns an empty string
     * when the type is null or empty or when the end has already passed.
     */
    public static String formatExpiry(Context context, String subsType, long subscribedMillis )
        {
        if( subsType == null || subsType.isEmpty() )
            return "";

        if( subsType.equals(ntbcp180Key) )
            subscribedMillis += 183*86400000L;
        else if( subsType.equals( adb100Key ) )
            subscribedMillis += 101*86400000L;
        else if( subsType.equals( adb180Key ) )
            subscribedMillis += 183*86400000L;
        else if( subsType.equals( webcal30Key ) )
            subscribedMillis += 32*86400000L;
        else if( subsType.equals( webcal100Key ) )
            subscribedMillis += 100*86400000L;
        else if( subsType.equals( webcal180Key ) )
            subscribedMillis += 183*86400000L;
        else if( subsType.equals( webcal360Key ) )
            subscribedMillis += 366*86400000L;
        if( subscribedMillis < System.currentTimeMillis() )
            return "" ;

        Calendar expiry_tm = Calendar.getInstance();
        expiry_tm.setTimeInMillis( subscribedMillis );

        return DateTimeFormats.formatDateTime( context, expiry_tm );
        } // end formatExpiry


    /**
     * Returns six keys in a fixed order. ntbcp.180 is matched by isExpired and formatExpiry but is
     * not in this list.
     */
    public List<String> getAllKeys() {
        List<String> keys = new ArrayList<>();
        keys.add(getAdb100Key());
        keys.add(getAdb180Key());
        keys.add(getWebcal30Key());
        keys.add(getWebcal100Key());
        keys.add(getWebcal180Key());
        keys.add(getWebcal360Key());
        return keys;
    }


    public static String getWebcal180Key() { return webcal180Key; }

    public static String getWebcal30Key() { return webcal30Key; }

    public static String getWebcal360Key() { return webcal360Key; }

    } // end SubscriptionExpiry
