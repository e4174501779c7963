/*
 * Arms, cancels and fires reminder alarms for reservations, and turns a fired alarm into
 * status-bar notifications, SMS texts and an audio alarm. dispatchReminderAction loads
 * reservations whose reminders are still due and, for each one, calls scheduleReminderAlarms
 * ("ST") or cancelReminderAlarms ("RM"). Both build the same broadcast to ReminderReceiver with
 * action "AT" and the reminder's year, month, day, hour and minute as extras. When an "AT" intent
 * reaches onHandleIntent, the static wake lock is taken and a ReminderThread handles every
 * reservation whose reminder falls in that minute. The lock is released once the thread ends or
 * five minutes pass.
 */
package gmin.app.reservations.dds2.free.rmd;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import util.DialogHelper;
import util.AnalyticsConsent;
import util.WakeLockHelper;

import app.absence.ReminderDialog;
import app.absence.AppointmentRecord;
import app.absence.DateTimeFormats;
import app.absence.DbSetup;
import app.absence.ServantDao;
import app.absence.NotificationHelper;
import app.absence.EmployeeDb;
import app.absence.PersonRepository;
import app.absence.ReservationRepository;
import app.absence.ServiceRepository;
import app.absence.DatabaseHelper;

public class ReminderService extends IntentService {

    /**
     * Static so that the static helpers and the service instance share one lock. acquireWakeLock,
     * releaseWakeLock and onDestroy all test it for null and isHeld, and the release paths reset
     * it to null.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Application context, set in onCreate. onHandleIntent passes it to dispatchReminderAction and
     * to each ReminderThread, so it must be set before any intent is handled.
     */
    Context context;
    /**
     * Replaced by a new thread for each "AT" intent. onHandleIntent polls it to decide when to
     * release the wake lock.
     */
    ReminderThread reminderThread;
    /**
     * Holds the two actions that onHandleIntent routes straight to dispatchReminderAction. Any
     * other action falls through to the "BT" and "AT" checks.
     */
    private IntentFilter actionFilter = new IntentFilter();

    /**
     * The string passed to super names the IntentService worker thread. The filter is filled here,
     * so it is ready before the first onHandleIntent.
     */
    public ReminderService() {
        super("XTRH");
        actionFilter.addAction("ST");
        actionFilter.addAction("RM");
    }

    /**
     * Reservations are looked up as due from the current time, not from any alarm time. An action
     * other than "ST" or "RM" loads the list but changes no per-reservation alarm.
     */
    public static void dispatchReminderAction(final Context context, final String action, final String notificationIdStr) {

        // Runs before the query, so the two fixed daily alarms are cancelled even when no
        // reservation is found.
        cancelDailyAlarms(context);
        DatabaseHelper db = new DatabaseHelper(context);
        ArrayList<AppointmentRecord> appointments = null;

        // A failing query is printed and treated like an empty result. The method then closes the
        // database and returns without touching any per-reservation alarm.
        try {
            appointments = ReservationRepository.findDueForReminders(context, db, System.currentTimeMillis());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (appointments == null || appointments.size() == 0) {
            db.close();
            return;
        }

        // scheduleReminderAlarms and cancelReminderAlarms each open and close their own
        // DatabaseHelper. This db only serves the initial lookup.
        for (AppointmentRecord reservation : appointments) {
            if ("ST".equals(action)) {
                scheduleReminderAlarms(context, reservation.getId());
            } else if ("RM".equals(action)) {
                cancelReminderAlarms(context, reservation.getId());
            }
        }

        db.close();
    }

    /**
     * Builds the text shown next to the start date in a reminder notification. It returns "" when
     * the id is negative, context or dbSetup is null, or the reservation row is missing. Otherwise
     * the configured label mode picks the title or the booked persons' names, and any other mode
     * picks the servant's name. A label that is still blank falls back to the servant's name and
     * then to " ...".
     */
    private String buildLabel(long reservationId, Context context, DatabaseHelper db, DbSetup dbSetup) {
        String label = "";
        if (reservationId >= 0L && context != null && dbSetup != null) {
            ContentValues reservationData = ReservationRepository.loadValues(reservationId, context, db);
            if (reservationData == null) {
                return "";
            }
            // Loaded up front because both the third label mode and the blank-label fallback below
            // use it.
            ContentValues servantData = ServantDao.getServantValues(
                    reservationData.getAsLong(context.getResources().getString(R.string.tc_rsv_group_dbId)), context, db);
            // Integer.parseInt throws NumberFormatException if the stored config value is not a
            // number. Nothing here catches it, so it propagates to the caller.
            int labelMode = Integer.parseInt(dbSetup.getConfigValue(context.getResources().getString(R.string.app_cfg_param_use_as_label)));
            if (labelMode == context.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                String title = reservationData.getAsString(context.getString(R.string.tc_reservation_title));
                // A title made only of spaces counts as missing, so the persons' names are used
                // instead.
                if (title.trim().length() == 0) {
                    // No title: fall back to the names of the booked persons
                    ArrayList<Long> personIds = ReservationRepository.parseIds(reservationData.getAsString(context.getString(R.string.tc_rsv_persons_list)));
                    // Each person adds "surname name". A space is inserted only when both parts
                    // are non-empty, and persons are joined with ", ". Example: surname "S", name
                    // "N", then surname "T" with an empty name gives "S N, T".
                    if (personIds.size() > 0) {
                        for (Long personId : personIds) {
                            ContentValues person = PersonRepository.getPerson(personId, context, db);
                            // A person id with no row is skipped before the separator is added, so
                            // no empty ", " segment appears.
                            if (person == null) {
                                continue;
                            }
                            if (label.length() > 0) {
                                label = label + ", ";
                            }
                            if (person.getAsString(context.getString(R.string.tc_user_surname)).length() > 0) {
                                label = label + person.getAsString(context.getString(R.string.tc_user_surname));
                                if (!person.getAsString(context.getString(R.string.tc_user_name)).isEmpty()) {
                                    label = label + " ";
                                }
                            }
                            label = label + person.getAsString(context.getString(R.string.tc_user_name));
                        }
                    } else {
                        // With no person ids the label stays the blank title. The checks after the
                        // branches then replace it.
                        label = title;
                    }
                } else {
                    label = title;
                }
            } else if (labelMode == context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                ArrayList<Long> personIds = ReservationRepository.parseIds(reservationData.getAsString(context.getString(R.string.tc_rsv_persons_list)));
                if (personIds.size() > 0) {
                    for (Long personId : personIds) {
                        ContentValues person = PersonRepository.getPerson(personId, context, db);
                        if (person == null) {
                            continue;
                        }
                        if (label.length() > 0) {
                            label = label + ", ";
                        }
                        if (person.getAsString(context.getString(R.string.tc_user_surname)).length() > 0) {
                            label = label + person.getAsString(context.getString(R.string.tc_user_surname));
                            if (!person.getAsString(context.getString(R.string.tc_user_name)).isEmpty()) {
                                label = label + " ";
                            }
                        }
                        label = label + person.getAsString(context.getString(R.string.tc_user_name));
                    }
                }
            } else if (servantData != null) {
                // The servant's surname and name are concatenated directly, with no space between
                // them.
                label = servantData.getAsString(context.getResources().getString(R.string.tc_servant_surname))
                        + servantData.getAsString(context.getResources().getString(R.string.tc_servant_name));
            }
            // Applies to every mode. A blank title-based or name-based label (for example, no
            // person rows found) still gets the servant's name when one exists.
            if (label.trim().length() == 0 && servantData != null) {
                label = servantData.getAsString(context.getResources().getString(R.string.tc_servant_surname))
                        + servantData.getAsString(context.getResources().getString(R.string.tc_servant_name));
            }
            // The leading space means the result is never blank after trim once this point is
            // reached.
            if (label.trim().length() == 0) {
                label = " ...";
            }
        }
        return label;
    }

    /**
     * Builds an explicit intent for the service class named by the SMS library resources and asks
     * PackageManager whether any installed service resolves it. The result is true when at least
     * one match exists.
     */
    public static boolean isSmsServiceAvailable(Context context) {
        boolean smsSrvcExists = false;

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcD));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> listOfServices = packageManager.queryIntentServices(serviceIntent, 0);

        for (ResolveInfo resolveInfo : listOfServices) {
        }

        smsSrvcExists = listOfServices.size() > 0;

        return smsSrvcExists;
    }

    /**
     * Reads the permissions that the SMS library package requests and whether each is granted. The
     * result is true when the package requests none, or when every permission it checks is
     * granted.
     */
    public static boolean hasSmsPermissions(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean hasPermission = false;

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getString(R.string.libsms_pkg), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            int[] requestedFlags = packageInfo.requestedPermissionsFlags;

            // A package that requests no permissions counts as fully granted.
            if (requestedPermissions == null) {
                return true;
            }

            boolean allGranted = true;
            for (int permCnt = 0; permCnt < requestedPermissions.length; permCnt++) {
                if (requestedPermissions[permCnt] != null && !requestedPermissions[permCnt].isEmpty()) {
                    // From Android P on, every requested permission is checked. Below P, only
                    // READ_PHONE_STATE, SEND_SMS and WAKE_LOCK are checked. Null or empty names
                    // are always ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || requestedPermissions[permCnt].equals(Manifest.permission.READ_PHONE_STATE) || requestedPermissions[permCnt].equals(Manifest.permission.SEND_SMS) || requestedPermissions[permCnt].equals(Manifest.permission.WAKE_LOCK)) {
                        // requestedPermissionsFlags is index-aligned with requestedPermissions, so
                        // the same index gives the grant bit for this name.
                        if ((requestedFlags[permCnt] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
                            allGranted = false;
                        }
                    }
                }
            }
            hasPermission = allGranted;

        } catch (Exception ex) {
        }

        // Any exception, such as NameNotFoundException when the package is not installed, leaves
        // the result false.
        return hasPermission;
    }

    /**
     * Releases only a lock that is still held. Nulling the field lets the next acquireWakeLock
     * create a fresh lock.
     */
    public static void releaseWakeLock(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            new WakeLockHelper().release(context, wakeLock);
            wakeLock = null;
        }
    }

    /**
     * Rebuilds exactly the PendingIntent that scheduleReminderAlarms registers, so that
     * AlarmManager.cancel finds it. PendingIntents match on request code and on
     * Intent.filterEquals (action, data, component), and extras are not compared. The request code
     * and the data URI derived from the reminder minute must therefore equal those used when
     * scheduling.
     */
    public static void cancelReminderAlarms(Context context, long reservationId) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent;
        DatabaseHelper db = new DatabaseHelper(context);
        ContentValues reservationData = ReservationRepository.loadValues(reservationId, context, db);
        if (reservationData == null) {
            db.close();
            return;
        }
        Calendar reminderCal = Calendar.getInstance();
        Intent localAlarmIntent = new Intent(context, ReminderReceiver.class);

        // A reminder mode of -1 means the reminder is off. Any larger value is a mode that
        // ReminderDialog.computeReminderTime turns into a time before the reservation start.
        if (reservationData.getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1) {
            reminderCal.set(Calendar.SECOND, 0);
            reminderCal.setTimeInMillis(ReminderDialog.computeReminderTime(reservationData.getAsInteger(context.getString(R.string.tc_reminder_mode)), reservationData.getAsLong(context.getString(R.string.tc_reservFromTs))));
            localAlarmIntent.setAction("AT");
            localAlarmIntent.putExtra("id", reservationId);
            localAlarmIntent.putExtra("ry", reminderCal.get(Calendar.YEAR));
            localAlarmIntent.putExtra("rm", reminderCal.get(Calendar.MONTH));
            localAlarmIntent.putExtra("rd", reminderCal.get(Calendar.DATE));
            localAlarmIntent.putExtra("rh", reminderCal.get(Calendar.HOUR_OF_DAY));
            localAlarmIntent.putExtra("rhm", reminderCal.get(Calendar.MINUTE));
            // Request code derived from day of year, hour and minute of the reminder
            int alarmCode = reminderCal.get(Calendar.DAY_OF_YEAR) * 60 * 60 + reminderCal.get(Calendar.HOUR_OF_DAY) * 60 + reminderCal.get(Calendar.MINUTE);
            // Putting the code into the data URI makes intents for different minutes distinct
            // under filterEquals, which ignores extras.
            localAlarmIntent.setData(Uri.parse("myalarms://" + alarmCode));
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
            // FLAG_IMMUTABLE is mandatory for apps targeting Android 12 and later.
            alarmIntent = PendingIntent.getBroadcast(context, alarmCode, localAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(alarmIntent);

        }

        // When the SMS reminder falls in the same minute as the notification reminder, the request
        // code and data are identical. One alarm then stands for both, and ReminderThread serves
        // both modes in that minute.
        if (reservationData.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1) {
            reminderCal.set(Calendar.SECOND, 0);
            reminderCal.setTimeInMillis(ReminderDialog.computeReminderTime(reservationData.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)), reservationData.getAsLong(context.getString(R.string.tc_reservFromTs))));
            localAlarmIntent.setAction("AT");
            localAlarmIntent.putExtra("id", reservationId);
            localAlarmIntent.putExtra("ry", reminderCal.get(Calendar.YEAR));
            localAlarmIntent.putExtra("rm", reminderCal.get(Calendar.MONTH));
            localAlarmIntent.putExtra("rd", reminderCal.get(Calendar.DATE));
            localAlarmIntent.putExtra("rh", reminderCal.get(Calendar.HOUR_OF_DAY));
            localAlarmIntent.putExtra("rhm", reminderCal.get(Calendar.MINUTE));
            int alarmCode = reminderCal.get(Calendar.DAY_OF_YEAR) * 60 * 60 + reminderCal.get(Calendar.HOUR_OF_DAY) * 60 + reminderCal.get(Calendar.MINUTE);
            localAlarmIntent.setData(Uri.parse("myalarms://" + alarmCode));
            alarmIntent = PendingIntent.getBroadcast(context, alarmCode, localAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(alarmIntent);
        }
        db.close();
    }

    /**
     * Cancels two "AT" broadcasts with request code 0 and no data, set for 00:00:16 and 00:03:16
     * tomorrow. Matching ignores the time extras, so only the request code, action and component
     * decide which alarm is cancelled.
     */
    public static void cancelDailyAlarms(Context context) {
        int[] hours = {0, 0};
        int[] minutes = {0, 3};
        int[] seconds = {16, 16};
        Calendar alarmTriggerTime;
        for (int di = 0; di < 2; di++) {
            try {
                AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmTriggerTime = Calendar.getInstance();
                alarmTriggerTime.setTimeInMillis(System.currentTimeMillis());
                alarmTriggerTime.set(Calendar.HOUR_OF_DAY, hours[di]);
                alarmTriggerTime.set(Calendar.MINUTE, minutes[di]);
                alarmTriggerTime.set(Calendar.SECOND, seconds[di]);
                // Moves the trigger time to the same clock time tomorrow.
                alarmTriggerTime.add(Calendar.DATE, 1);

                Intent localAlarmIntent = new Intent(context, ReminderReceiver.class);
                localAlarmIntent.setAction("AT");
                localAlarmIntent.putExtra("ry", alarmTriggerTime.get(Calendar.YEAR));
                localAlarmIntent.putExtra("rm", alarmTriggerTime.get(Calendar.MONTH));
                localAlarmIntent.putExtra("rd", alarmTriggerTime.get(Calendar.DATE));
                localAlarmIntent.putExtra("rh", alarmTriggerTime.get(Calendar.HOUR_OF_DAY));
                localAlarmIntent.putExtra("rhm", alarmTriggerTime.get(Calendar.MINUTE));

                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, localAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mgr.cancel(alarmIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers an exact, wake-up alarm for the notification reminder and for the SMS reminder of
     * one reservation, whichever modes are set. Reminder times at or before the moment of the call
     * are skipped. The intents are built exactly as cancelReminderAlarms rebuilds them.
     */
    public static void scheduleReminderAlarms(Context context, long reservationId) {
        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent;
        DatabaseHelper db = new DatabaseHelper(context);
        ContentValues reservationData = ReservationRepository.loadValues(reservationId, context, db);
        if (reservationData == null) {
            db.close();
            return;
        }

        Calendar reminderCal = Calendar.getInstance();
        // Captured once, so both reminder modes are compared against the same "now".
        long currentTimestamp = reminderCal.getTimeInMillis();
        Intent localAlarmIntent = new Intent(context, ReminderReceiver.class);
        long reminderTime;

        if (reservationData.getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1) {
            reminderCal.set(Calendar.SECOND, 0);
            reminderTime = ReminderDialog.computeReminderTime(reservationData.getAsInteger(context.getString(R.string.tc_reminder_mode)), reservationData.getAsLong(context.getString(R.string.tc_reservFromTs)));
            // A reminder time already in the past registers nothing. Re-running this after that
            // time has passed therefore adds no alarm.
            if (reminderTime <= currentTimestamp) {
            } else {
                reminderCal.setTimeInMillis(reminderTime);
                localAlarmIntent.setAction("AT");
                localAlarmIntent.putExtra("id", reservationId);
                localAlarmIntent.putExtra("ry", reminderCal.get(Calendar.YEAR));
                localAlarmIntent.putExtra("rm", reminderCal.get(Calendar.MONTH));
                localAlarmIntent.putExtra("rd", reminderCal.get(Calendar.DATE));
                localAlarmIntent.putExtra("rh", reminderCal.get(Calendar.HOUR_OF_DAY));
                localAlarmIntent.putExtra("rhm", reminderCal.get(Calendar.MINUTE));
                int alarmCode = reminderCal.get(Calendar.DAY_OF_YEAR) * 60 * 60 + reminderCal.get(Calendar.HOUR_OF_DAY) * 60 + reminderCal.get(Calendar.MINUTE);
                localAlarmIntent.setData(Uri.parse("myalarms://" + alarmCode));
                alarmIntent = PendingIntent.getBroadcast(context, alarmCode, localAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // RTC_WAKEUP with the allow-while-idle variant lets the alarm fire at the
                // wall-clock time even in Doze. AlarmManagerCompat picks the matching AlarmManager
                // call for the running release.
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, reminderTime, alarmIntent);
            }
        }

        if (reservationData.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1) {
            reminderCal.set(Calendar.SECOND, 0);
            reminderTime = ReminderDialog.computeReminderTime(reservationData.getAsInteger(context.getString(R.string.tc_sms_reminder_mode)), reservationData.getAsLong(context.getString(R.string.tc_reservFromTs)));
            if (reminderTime <= currentTimestamp) {
            } else {
                reminderCal.setTimeInMillis(reminderTime);
                localAlarmIntent.setAction("AT");
                localAlarmIntent.putExtra("id", reservationId);
                localAlarmIntent.putExtra("ry", reminderCal.get(Calendar.YEAR));
                localAlarmIntent.putExtra("rm", reminderCal.get(Calendar.MONTH));
                localAlarmIntent.putExtra("rd", reminderCal.get(Calendar.DATE));
                localAlarmIntent.putExtra("rh", reminderCal.get(Calendar.HOUR_OF_DAY));
                localAlarmIntent.putExtra("rhm", reminderCal.get(Calendar.MINUTE));
                int alarmCode = reminderCal.get(Calendar.DAY_OF_YEAR) * 60 * 60 + reminderCal.get(Calendar.HOUR_OF_DAY) * 60 + reminderCal.get(Calendar.MINUTE);
                localAlarmIntent.setData(Uri.parse("myalarms://" + alarmCode));
                alarmIntent = PendingIntent.getBroadcast(context, alarmCode, localAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Scheduling again with the same request code and data replaces the earlier alarm
                // instead of adding a second one.
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, reminderTime, alarmIntent);
            }
        }
        db.close();
    }

    /**
     * Creates a lock only when none is held, so repeated "AT" intents do not stack locks.
     */
    public static void acquireWakeLock(Context context) {
        if (wakeLock == null || !wakeLock.isHeld()) {
            // The lock is stored in the static field, so releaseWakeLock and onDestroy can release
            // it later.
            wakeLock = new WakeLockHelper().acquire(context, getWakeTag());
        }
    }

    public static String getWakeTag() {
        return "dds2:lt:" + "WL7A43k93aU";
    }

    /** Re-arms the alarms of every reservation with a reminder still due (app start). */
    public static void checkService(Context context) {
        // "ST" makes dispatchReminderAction schedule alarms for each reservation still due from
        // now.
        dispatchReminderAction(context, "ST", "");
    }

    public static void showSmsLibRequired(Activity context) {
        // Opens a dialog with the SmsLibRequired text and a fixed download link for the SMS
        // library.
        DialogHelper.showLinkDialog(context, "!", context.getString(R.string.text_SmsLibRequired), "http://apps.example/apps/SMSlib");
    }

    /**
     * Stores the "alen" flag as true in the package-named preferences, then loads the
     * AlarmAudioService settings and starts that service. In this class, this is the only write of
     * "alen". The read in ReminderThread therefore sees false until this method has run once.
     */
    private void enableAudioAlarm() {
        SharedPreferences.Editor editor = getApplicationContext()
                .getSharedPreferences(getApplicationContext().getPackageName(),
                        Context.MODE_PRIVATE).edit();
        editor.putBoolean("alen", true);
        // commit writes synchronously, so the flag is stored before the audio service starts.
        editor.commit();

        Intent audioAlarmServiceIntent = null;
        AlarmAudioService.loadSettings(getApplicationContext());
        audioAlarmServiceIntent = new Intent(getApplicationContext(), AlarmAudioService.class);
        startService(audioAlarmServiceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives this service, so the ReminderThread can keep using it.
        context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // Covers the case where the service is destroyed while an "AT" run still holds the lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            new WakeLockHelper().release(getApplicationContext(), wakeLock);
            wakeLock = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Missing extras give null. The value only flows into dispatchReminderAction.
        String notificationIdStr = intent.getStringExtra("notificationId");
        String chId = getString(R.string.text_NC_ID_BgProcessing);

        // On Android O and later the service promotes itself to the foreground before any work. It
        // uses a silent channel with IMPORTANCE_NONE and a minimum-priority, ongoing notification
        // with id 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(chId, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            channel.setShowBadge(false);
            // A null sound URI keeps the channel silent. The attributes are required by the
            // setSound signature.
            channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.createNotificationChannel(channel);
            startForeground(100, new NotificationCompat.Builder(getApplicationContext(), chId)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(R.drawable.stbar_bgtask)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
                    .setSound(null, AudioManager.STREAM_NOTIFICATION)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true)
                    .setContentText(getString(R.string.text_dataPreparation).replace(":", ""))
                    .build());
        }

        // Returns right after dispatching, so "ST" and "RM" never take the wake lock.
        if (actionFilter.matchAction(action)) {
            dispatchReminderAction(context, action, notificationIdStr);
            return;
        } else if (action.equals("BT")) {

        } else if (action.equals("AT")) {
            // Taken before the thread starts, so the CPU stays awake while reservations are read
            // and notifications are posted.
            acquireWakeLock(getApplicationContext());
            // Each missing extra defaults to -1. ReminderThread then builds a calendar from these
            // values and compares reminder times against them.
            reminderThread = new ReminderThread(context, intent.getIntExtra("ry", -1), intent.getIntExtra("rm", -1), intent.getIntExtra("rd", -1),
                    intent.getIntExtra("rh", -1), intent.getIntExtra("rhm", -1));
            reminderThread.start();

            // Wait up to five minutes for the reminder thread to finish
            long tsStarted = System.currentTimeMillis();
            // Keeps onHandleIntent on its worker thread until the reminder thread ends or 300000
            // ms have passed. Only then is the next queued intent handled.
            while (reminderThread.isAlive() && System.currentTimeMillis() - tsStarted < 300000) {
            }
            // Releases the lock after the wait, including when the time limit ended it first.
            releaseWakeLock(getApplicationContext());

        }
        return;
    }

    /**
     * Inner, not static, so it can call buildLabel, getString, getSharedPreferences and
     * enableAudioAlarm on the enclosing service.
     */
    class ReminderThread extends Thread {

        Context context;
        DatabaseHelper database = null;
        int year;
        int month;
        int day;
        int hour;
        int minute;

        /**
         * Opens its own DatabaseHelper, which run closes at the end.
         */
        public ReminderThread(Context context, int year, int month, int day, int hour, int minute) {
            this.context = context;
            database = new DatabaseHelper(this.context);
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
        }

        @Override
        public void run() {
            super.run();
            // -1 means nothing was collected yet. Each index is incremented before its add, so its
            // final value is the last filled position.
            int iSms = -1;
            int iLabel = -1;
            String label2show = "";
            String notificationId = "";
            int firstTimeYear = -1;
            int firstTimeMonth = -1;
            int firstTimeDay = -1;
            // Built from the alarm extras. Seconds and milliseconds keep the values of the current
            // time.
            Calendar timeOfNotification = Calendar.getInstance();
            timeOfNotification.set(Calendar.YEAR, year);
            timeOfNotification.set(Calendar.MONTH, month);
            timeOfNotification.set(Calendar.DAY_OF_MONTH, day);
            timeOfNotification.set(Calendar.HOUR_OF_DAY, hour);
            timeOfNotification.set(Calendar.MINUTE, minute);

            DbSetup dbSetup = new DbSetup(context);
            ArrayList<String> dateTexts = new ArrayList<>();
            ArrayList<String> labelTexts = new ArrayList<>();
            dateTexts.clear();
            labelTexts.clear();
            ArrayList<String> recipientNames = new ArrayList<>();
            ArrayList<String> recipientPhones = new ArrayList<>();
            ArrayList<String> recipientTexts = new ArrayList<>();
            recipientNames.clear();
            recipientPhones.clear();
            recipientTexts.clear();
            String label = "";
            long reminderTime = 0;

            ArrayList<AppointmentRecord> fetchedReservations = null;

            // The same due-reservation query as dispatchReminderAction, but anchored at the
            // alarm's minute instead of at now.
            fetchedReservations = ReservationRepository.findDueForReminders(
                    context, database, timeOfNotification.getTimeInMillis());

            if (fetchedReservations != null && fetchedReservations.size() != 0) {
                // Re-arms the alarms of every reservation still due. This also cancels the fixed
                // daily alarms.
                dispatchReminderAction(context, "ST", notificationId);

                // Scratch calendar, reused for every reminder time and every start time in the
                // loop below.
                Calendar ts = Calendar.getInstance();
                ts.set(Calendar.HOUR_OF_DAY, 0);
                ts.set(Calendar.MINUTE, 0);
                ts.set(Calendar.SECOND, 0);
                for (AppointmentRecord item : fetchedReservations) {
                    // Reservations in the cache state get neither SMS nor notification.
                    if (item.getValues().getAsInteger(context.getString(R.string.tc_reservation_state)) == context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                        continue;
                    }

                    // A reservation with both reminder modes off is skipped before any time is
                    // computed.
                    if (item.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) == -1 &&
                            item.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) == -1) {
                        continue;
                    }
                    // Only an SMS reminder that falls in the exact minute of the fired alarm is
                    // served. Example: an alarm with rd=14, rh=9 and rhm=30 serves a reminder at
                    // 09:30 on the 14th. A reminder at 09:31 gets reminderTime -1 and is skipped.
                    if (item.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1) {
                        reminderTime = ReminderDialog.computeReminderTime(item.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)), item.getValues().getAsLong(context.getString(R.string.tc_reservFromTs)));
                        ts.setTimeInMillis(reminderTime);
                        if (year == ts.get(Calendar.YEAR) &&
                                month == ts.get(Calendar.MONTH) &&
                                day == ts.get(Calendar.DATE) &&
                                hour == ts.get(Calendar.HOUR_OF_DAY) &&
                                minute == ts.get(Calendar.MINUTE)
                        ) {
                        } else {
                            reminderTime = -1;
                        }

                        if (reminderTime > -1) {
                            // Each booked person becomes one SMS recipient, if their row exists
                            // and their phone number is usable.
                            ArrayList<Long> receivers = ReservationRepository.parseIds(item.getValues().getAsString(context.getString(R.string.tc_rsv_persons_list)));
                            String receiverName = "";
                            String phone = "";
                            String msg = "";
                            long personId;
                            for (long id : receivers) {
                                personId = id;
                                ContentValues person = PersonRepository.getPerson(personId, context, database);
                                if (person == null) {
                                    continue;
                                }
                                receiverName = PersonRepository.getPersonName(context, database, personId, 2);
                                phone = person.getAsString(context.getString(R.string.tc_user_tel_no));
                                // Numbers shorter than four characters after trimming are skipped.
                                if (phone.trim().length() < 4) {
                                    continue;
                                }

                                // The message's date placeholder is filled from the reservation
                                // start, not from the reminder time.
                                ts.setTimeInMillis(item.getValues().getAsLong(context.getString(R.string.tc_reservFromTs)));
                                // Fills the configured template by plain string replacement of
                                // each placeholder.
                                msg = dbSetup.getConfigValue(context.getString(R.string.appCfg_msgRmdTemplate));
                                msg = msg.replace(context.getString(R.string.smsPattern_date), DateTimeFormats.formatDateTime(context, ts));
                                msg = msg.replace(context.getString(R.string.smsPattern_duration),
                                        DateTimeFormats.formatDuration(context, item.getValues().getAsInteger(context.getString(R.string.tc_reservDurMs)).intValue()));
                                ContentValues service = ServiceRepository.get(item.getValues().getAsLong(context.getString(R.string.tc_reservation_srvc_id)), context, database);
                                if (service != null && service.size() > 0) {
                                    // The resource placeholder is replaced only when a service row
                                    // with values exists. Otherwise its text stays in the message.
                                    msg = msg.replace(getApplicationContext().getString(R.string.smsPattern_resource), service.getAsString(getApplicationContext().getString(R.string.tc_res_note)));
                                }
                                msg = msg.replace(context.getString(R.string.smsPattern_employee), EmployeeDb.getNameByMode(context, database, item.getValues().getAsLong(context.getString(R.string.tc_rsv_emp_id)), 2));
                                msg = msg.replace(context.getString(R.string.smsPattern_fname), PersonRepository.getPersonName(context, database, personId, 0));
                                msg = msg.replace(context.getString(R.string.smsPattern_name), PersonRepository.getPersonName(context, database, personId, 1));
                                msg = msg.replace(context.getString(R.string.smsPattern_signature), dbSetup.getConfigValue(context.getString(R.string.app_cfg_param_sms_sign)));

                                iSms++;
                                // iSms equals the list size before each add, so the three recipient lists
                                // stay index-aligned: entry i of each holds the name, phone and
                                // text for one recipient. -1 means no SMS was collected.
                                recipientNames.add(iSms, receiverName);
                                recipientPhones.add(iSms, phone);
                                recipientTexts.add(iSms, msg);
                            }
                        }
                    }

                    // Same minute match as for SMS. Here each matching reservation gets one
                    // status-bar notification.
                    if (item.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1) {
                        reminderTime = ReminderDialog.computeReminderTime(item.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)), item.getValues().getAsLong(context.getString(R.string.tc_reservFromTs)));

                        ts.setTimeInMillis(reminderTime);
                        if (year == ts.get(Calendar.YEAR) &&
                                month == ts.get(Calendar.MONTH) &&
                                day == ts.get(Calendar.DATE) &&
                                hour == ts.get(Calendar.HOUR_OF_DAY) &&
                                minute == ts.get(Calendar.MINUTE)
                        ) {
                        } else {
                            reminderTime = -1;
                        }

                        if (reminderTime > -1) {
                            if (firstTimeYear == -1) {
                                firstTimeMonth = ts.get(Calendar.MONTH);
                                firstTimeDay = ts.get(Calendar.DAY_OF_MONTH);
                                firstTimeYear = ts.get(Calendar.YEAR);
                            }
                            // buildLabel returns "" only on its early exits, because its own
                            // fallback is " ...". Only then does the "..." below apply.
                            label2show = ReminderService.this.buildLabel(item.getId(), context, database, dbSetup);
                            if (label2show.trim().length() == 0) {
                                label2show = "...";
                            }
                            ts.setTimeInMillis(item.getValues().getAsLong(context.getString(R.string.tc_reservFromTs)));
                            // Date text of the reservation start. It goes into the date list and
                            // is the prefix of the notification text.
                            label = DateTimeFormats.formatDateTime(context, ts);
                            ts.setTimeInMillis(item.getValues().getAsLong(context.getString(R.string.tc_reservFromTs)));
                            // iLabel uses the same scheme, so the two lists stay aligned: entry i
                            // holds the start date text and the label of one notified reservation.
                            iLabel++;
                            dateTexts.add(iLabel, label);
                            labelTexts.add(iLabel, label2show);
                            // The modulo keeps the id in int range. Example: id 2147483650 gives
                            // 3.
                            int nt_id = (int) (item.getId() % Integer.MAX_VALUE);
                            // The notification text is the start date, two spaces, then the label.
                            label2show = label + "  " + label2show;
                            NotificationHelper.showNotification(context,
                                    ReminderService.this.getString(R.string.text_NC_ID_Notifications_stbar),
                                    ReminderService.this.getString(R.string.text_NCname_Notifications_stbar),
                                    nt_id, label2show, R.drawable.notify_ico_rsv);
                        }
                    }
                }
                // SMS are handed off only when at least one text was collected and the SMS library
                // service resolves.
                if (iSms > -1 && ReminderService.isSmsServiceAvailable(context)) {
                    // The analytics event is logged only with consent. Any failure while logging
                    // is swallowed, so sending still proceeds.
                    if (AnalyticsConsent.isAllowed(context)) {
                        try {
                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-dds2-free");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_dds2_free");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        } catch (Exception ex) {
                        }
                    }

                    // Explicit intent to the SMS library's service. The three index-aligned lists
                    // travel as the "cn", "tn" and "ts" extras, with the app name as "an".
                    Intent serviceIntent = new Intent();
                    serviceIntent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcR));
                    serviceIntent.putExtra("an", context.getString(R.string.app_name));
                    serviceIntent.putExtra("cn", recipientNames);
                    serviceIntent.putExtra("tn", recipientPhones);
                    serviceIntent.putExtra("ts", recipientTexts);
                    serviceIntent.setAction("RUN");
                    // From Android O on, a background start needs startForegroundService. The
                    // receiving service must then promote itself to the foreground.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(serviceIntent);
                    } else {
                        ContextCompat.startForegroundService(context, serviceIntent);
                    }
                }

                // At least one notification was posted in this run.
                if (iLabel > -1) {
                    boolean audioAlarmEnabled = ReminderService.this.getSharedPreferences(
                            getApplicationContext().getPackageName(), MODE_PRIVATE).getBoolean("alen", false);

                    if (true == audioAlarmEnabled) {
                        // The action is the package name plus ".adu". LocalBroadcastManager
                        // delivers it only to receivers in this process, carrying the date and
                        // label lists as "dta" and "ita".
                        Intent intent = new Intent(context.getPackageName() + ".adu");
                        intent.putExtra("dta", dateTexts);
                        intent.putExtra("ita", labelTexts);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    // Runs whenever a notification was posted, whatever "alen" held. The flag is
                    // set and the audio service started.
                    enableAudioAlarm();
                }
            }

            // Closes the helper opened in the constructor, on every path through run.
            if (database != null) {
                database.close();
            }
        }
    }
}
