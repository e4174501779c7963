/*
 * Runs the contact and reminder paths end to end on a faked Robolectric phone with telephony, a
 * messaging app package and SMS permission. Tests add persons and a reservation, restart the main
 * screen so the grid shows its bar, then long-press that bar and work its menus and dialogs. A
 * shadow captures sent SMS in a static list, started activities and services are read from
 * Robolectric's queues, and alarms are found by the reservation id in their intents. Reminder
 * tests follow an alarm through the receiver into ReminderService and out to a notification, the
 * SMS library service and the sound service.
 */
package gmin.app.reservations.dds2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.EmployeeDb;
import app.absence.PermissionHandler;
import app.absence.PersonRepository;
import app.absence.ReservationRepository;
import app.absence.ServantDao;
import app.absence.ServiceRepository;
import gmin.app.reservations.dds2.free.rmd.AlarmAudioService;
import gmin.app.reservations.dds2.free.rmd.ReminderReceiver;
import gmin.app.reservations.dds2.free.rmd.ReminderService;
import v5.PersonCheckBox;
import widgets.AppointmentButton;

/** Contacting persons, group SMS, and reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactRemindersTest.RecordingSmsManager.class)
public class ContactRemindersTest {

    /**
     * ShadowSmsManager keeps only the last message; this one keeps every "number|text". The host
     * has no SMS service to name the SIM, so the one SIM of this phone is given here.
     */
    @Implements(SmsManager.class)
    public static class RecordingSmsManager extends ShadowSmsManager {
        /**
         * Static and copy-on-write because the group send runs on a worker thread while the test
         * thread polls the size; setUp clears it because it outlives each test.
         */
        static final List<String> sent = new CopyOnWriteArrayList<>();
        /**
         * Only single-part sends record their sent PendingIntent, so the report check depends on a
         * short message.
         */
        static PendingIntent lastSentPi;

        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }

        @Implementation
        protected void sendTextMessage(String to, String sc, String text, PendingIntent sentPi, PendingIntent deliveryPi) {
            sent.add(to + "|" + text);
            lastSentPi = sentPi;
            // Calling the base shadow keeps its own last-message record working too.
            super.sendTextMessage(to, sc, text, sentPi, deliveryPi);
        }

        @Implementation
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts, ArrayList<PendingIntent> sentPis, ArrayList<PendingIntent> deliveryPis) {
            // Parts are joined so that a long text compares as one "number|text" entry.
            sent.add(to + "|" + String.join("", parts));
            super.sendMultipartTextMessage(to, sc, parts, sentPis, deliveryPis);
        }
    }

    Application app;
    DatabaseHelper db;
    CsAppMl22Activity main;
    /**
     * Ids of the two persons that mainWithPersons adds.
     */
    long anna, bob;

    @Before
    public void setUp() {
        // AsyncTasks run inline, so seeding and loading during a start finish before any
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RecordingSmsManager.sent.clear();
        app = RuntimeEnvironment.getApplication();
        // A GSM phone that can call and text, with WhatsApp installed and SEND_SMS granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setVoiceCapable(true);
        shadowOf(tm).setIsSmsCapable(true);
        // Only the package is registered; no activity of it is needed, because the tests check the
        // started intent and not its target.
        PackageInfo wa = new PackageInfo();
        wa.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(wa);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        db = new DatabaseHelper(app);
    }

    CsAppMl22Activity startMain() {
        // Each call builds a new activity and replaces main, so a restart after inserting data
        // redraws the grid with the new bars.
        main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        idle();
        return main;
    }

    static void idle() {
        // Runs everything posted to the main looper, such as showing dialogs and handling clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    long person(String surname, String name, String tel, String email, long groupId) {
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_user_surname), surname);
        cv.put(app.getString(R.string.tc_user_name), name);
        cv.put(app.getString(R.string.tc_user_tel_no), tel);
        cv.put(app.getString(R.string.tc_user_email), email);
        cv.put(app.getString(R.string.tc_user_group_dbId), groupId);
        cv.put(app.getString(R.string.tc_user_note), "");
        // Phonebook id -1 and an empty note; the returned id is what reservations list in their
        // persons column.
        cv.put(app.getString(R.string.tc_user_phonebook_id), -1);
        return PersonRepository.insertPerson(cv, app, db);
    }

    /** Today, 20 minutes from now (on the minute): its 15-minute reminders are still ahead. */
    static long soon() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 20);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    long reserve(String title, long start, int reminder, int smsReminder, String persons) {
        // The reservation takes the first seeded resource, group and employee, so main must
        // already be set by startMain.
        AppointmentRecord res = ServiceRepository.getAll(main, db).get(0);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_reservation_title), title);
        cv.put(app.getString(R.string.tc_reservation_note), "");
        cv.put(app.getString(R.string.tc_reservFromTs), start);
        cv.put(app.getString(R.string.tc_reservDurMs), 3600000L);
        cv.put(app.getString(R.string.tc_reservation_srvc_id), res.getId());
        cv.put(app.getString(R.string.tc_rsv_group_dbId), ServantDao.getServantList(main, db).get(0).getId());
        cv.put(app.getString(R.string.tc_rsv_emp_id), EmployeeDb.loadAllBasic(main, db).get(0).getId());
        // The persons column holds a comma-separated list of person ids, for example "12,13".
        cv.put(app.getString(R.string.tc_rsv_persons_list), persons);
        cv.put(app.getString(R.string.tc_reservation_state), app.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        // Tests pass -1 or 2 for both reminder modes; with 2 the alarm is armed 15 minutes before
        // the start.
        cv.put(app.getString(R.string.tc_reminder_mode), reminder);
        cv.put(app.getString(R.string.tc_sms_reminder_mode), smsReminder);
        long id = ReservationRepository.insert(cv, main, db);
        assertTrue(id > 0);
        return id;
    }

    /** The main screen, seeded, with Anna (phone + mail) and Bob (phone only) in the first group. */
    void mainWithPersons() {
        startMain();
        long group = ServantDao.getServantList(main, db).get(0).getId();
        anna = person("Adams", "Anna", "5550101", "anna@example.org", group);
        bob = person("Brown", "Bob", "5550202", "", group);
    }

    static View find(View v, java.util.function.Predicate<View> p) {
        // Searches depth-first in child order and tests a view before its children, so the first
        // match in layout order wins and the root itself can match.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    /** Long-presses the bar of the reservation: its menu opens. */
    Dialog openMenu(long reservationId) {
        View bar = find(main.getWindow().getDecorView(),
                v -> v instanceof AppointmentButton && ((AppointmentButton) v).reservationId == reservationId);
        assertNotNull("no bar for reservation " + reservationId, bar);
        bar.performLongClick();
        idle();
        // The newest dialog is taken as the menu, so nothing else may open a dialog in between.
        return ShadowDialog.getLatestDialog();
    }

    /** The persons dialog the menu item opens. */
    Dialog personsDialog(long reservationId, int menuItemId) {
        Dialog menu = openMenu(reservationId);
        menu.findViewById(menuItemId).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // A new dialog that is showing proves the item opened something besides the menu.
        assertTrue(d != menu && d.isShowing());
        return d;
    }

    View personRow(Dialog d, String surname) {
        // CheckBox is a TextView, so it is excluded in case its own text matches; the two-child
        // rule picks the row itself and not a wrapper holding several rows.
        return find(d.findViewById(R.id.items_list_ll), v -> v instanceof android.widget.LinearLayout
                && find(v, t -> t instanceof TextView && !(t instanceof CheckBox) && ((TextView) t).getText().toString().contains(surname)) != null
                && ((ViewGroup) v).getChildCount() == 2);
    }

    @Test
    public void reservationMenuMailsTextsCallsAndWhatsAppsItsPersons() {
        mainWithPersons();
        // Both persons are linked to one reservation that starts in 20 minutes.
        long rsv = reserve("Consult", soon(), -1, -1, anna + "," + bob);
        startMain();

        // E-mail: only Anna has an address; her box is checked and OK sends the chooser.
        Dialog d = personsDialog(rsv, R.id.hour_item_menu_send_email);
        ((PersonCheckBox) find(personRow(d, "Adams"), v -> v instanceof PersonCheckBox)).setChecked(true);
        // The person without an address can't be ticked for mail.
        assertTrue(!((PersonCheckBox) find(personRow(d, "Brown"), v -> v instanceof PersonCheckBox)).isEnabled());
        d.findViewById(R.id.ok_btn).performClick();
        idle();
        // Each getNextStartedActivity call consumes one queued start, so later checks see only
        // newer ones.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("anna@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // One person: the [FIRST_NAME] placeholder gets her first name.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hello Anna"));

        // SMS: both persons checked, one message to each number.
        d = personsDialog(rsv, R.id.hour_item_menu_send_sms);
        ((PersonCheckBox) find(personRow(d, "Adams"), v -> v instanceof PersonCheckBox)).setChecked(true);
        ((PersonCheckBox) find(personRow(d, "Brown"), v -> v instanceof PersonCheckBox)).setChecked(true);
        d.findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(2, RecordingSmsManager.sent.size());
        // With two recipients the greeting lists both as surname and name, in order, and each
        // number gets its own message.
        assertTrue(RecordingSmsManager.sent.get(0).startsWith("5550101|Hello Adams Anna, Brown Bob"));
        assertTrue(RecordingSmsManager.sent.get(1).startsWith("5550202|Hello Adams Anna, Brown Bob"));

        // Call: tapping Bob's row opens the dialer with his number.
        d = personsDialog(rsv, R.id.hour_item_menu_call);
        // In the call dialog a row tap acts at once, with no OK needed.
        personRow(d, "Brown").performClick();
        idle();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550202", dial.getDataString());

        // WhatsApp: tapping Anna's row opens a chat with her.
        d = personsDialog(rsv, R.id.whatsapp_btn);
        personRow(d, "Adams").performClick();
        idle();
        Intent wa = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", wa.getPackage());
        // The chat is opened through a view link that carries the stored number unchanged.
        assertEquals("https://api.whatsapp.com/send?phone=5550101", wa.getDataString());
    }

    @Test
    public void smsWithoutPermissionAsksForItAndTheMenuReopensWhenGranted() {
        // Permission is denied before the start, so the send path must ask for it instead of
        // sending.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        mainWithPersons();
        long rsv = reserve("Consult", soon(), -1, -1, "" + bob);
        startMain();
        Dialog d = personsDialog(rsv, R.id.hour_item_menu_send_sms);
        ((PersonCheckBox) find(personRow(d, "Brown"), v -> v instanceof PersonCheckBox)).setChecked(true);
        d.findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(RecordingSmsManager.sent.isEmpty());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        // This is the request code of the SMS permission request; the same code is fed back below.
        assertEquals(3893, req.requestCode);
        assertEquals(Manifest.permission.SEND_SMS, req.requestedPermissions[0]);

        // A denial passed to the handler directly returns 1.
        assertEquals(1, PermissionHandler.handleRequestResult(main, new android.os.Handler(Looper.getMainLooper()), 3893,
                req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED}));
        Dialog before = ShadowDialog.getLatestDialog();
        // Granting through the activity's callback must show a new dialog, the reopened menu.
        main.onRequestPermissionsResult(3893, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue("menu reopened", ShadowDialog.getLatestDialog() != before);
    }

    @Test
    public void groupSmsSendsOneMessageToEveryNumberOfTheCheckedGroups() throws Exception {
        mainWithPersons();
        Message m = new Message();
        m.arg1 = R.id.app_opt_grpmsg;
        // The options callback takes the item id in arg1, and the group-message item starts
        // MassMessageActivity2.
        main.optionsCallback.handleMessage(m);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MassMessageActivity2.class.getName(), started.getComponent().getClassName());
        // The activity is built by hand from the captured intent, because Robolectric only records
        // the start.
        MassMessageActivity2 mm = Robolectric.buildActivity(MassMessageActivity2.class, started).setup().get();
        idle();

        ((CheckBox) mm.findViewById(R.id.all_cb)).setChecked(true);
        idle();
        int count = Integer.parseInt(((TextView) mm.findViewById(R.id.msgsnum_tv)).getText().toString());
        // The count covers at least the two added persons; seeded persons of the checked groups
        // may add more.
        assertTrue(count >= 2);
        ((EditText) mm.findViewById(R.id.msg_text)).setText("Closed on Monday");
        long t0 = System.currentTimeMillis();
        mm.findViewById(R.id.send_btn).performClick();
        // The send runs on a worker thread; the screen stays free.
        assertTrue(System.currentTimeMillis() - t0 < 2000);
        // Polls every 50 ms for up to 5 seconds until one message per counted number has arrived.
        for (int i = 0; i < 100 && RecordingSmsManager.sent.size() < count; i++) Thread.sleep(50);
        assertEquals(count, RecordingSmsManager.sent.size());
        assertTrue(RecordingSmsManager.sent.contains("5550101|Closed on Monday"));
        assertTrue(RecordingSmsManager.sent.contains("5550202|Closed on Monday"));
        // The sent report comes back as the broadcast "SMS_SENT" to the screen's receiver.
        PendingIntent sentPi = RecordingSmsManager.lastSentPi;
        assertEquals("SMS_SENT", shadowOf(sentPi).getSavedIntent().getAction());
        // Firing the saved PendingIntent delivers the broadcast; after idling, the screen's
        // receiver has stored a result.
        sentPi.send();
        idle();
        assertNotNull(mm.smsSendResult);
    }

    /** The alarm of the reservation, or null (the seeded reservations have alarms too). */
    ShadowAlarmManager.ScheduledAlarm alarm(long reservationId) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getLongExtra("id", -1) == reservationId) return a;
        return null;
    }

    @Test
    public void reminderAlarmFiresNotificationSmsLibAndSoundAndDeleteCancelsIt() throws Exception {
        // The SMS library app with its two services.
        PackageInfo lib = new PackageInfo();
        // The library's package and its two service components are registered so that starting
        // them reaches a known component.
        lib.packageName = app.getString(R.string.libsms_pkg);
        shadowOf(app.getPackageManager()).installPackage(lib);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(lib.packageName, app.getString(R.string.libsms_sms_srvcD)));
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(new ComponentName(lib.packageName, app.getString(R.string.libsms_sms_srvcR)));

        mainWithPersons();
        long start = soon();
        long rsv = reserve("Checkup", start, 2, 2, "" + anna);   // both 15 minutes before
        // The main screen's start re-arms the reminders (ReminderService.checkService).
        startMain();
        ShadowAlarmManager.ScheduledAlarm a = alarm(rsv);
        assertNotNull(a);
        // soon() is 20 minutes out on the minute, so at 10:00:30 the start is 10:20:00 and the
        // alarm fires at 10:05:00.
        assertEquals(start - 15 * 60000L, a.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());

        // The alarm fires: the receiver hands it to ReminderService's "AT" branch.
        Intent fired = shadowOf(a.operation).getSavedIntent();
        assertEquals("AT", fired.getAction());
        while (shadowOf(app).getNextStartedService() != null) ;
        new ReminderReceiver().onReceive(app, fired);
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(ReminderService.class.getName(), toService.getComponent().getClassName());
        assertEquals("AT", toService.getAction());
        // The service is created and given the intent directly, because Robolectric does not run
        // started services.
        Robolectric.buildService(ReminderService.class, toService).create().startCommand(0, 1);

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Intent smsLib = null, sound = null;
        // The notification, the SMS library start and the sound start may come from background
        // work, so this polls up to 200 times at 25 ms, about 5 seconds, idling the main looper
        // each round.
        for (int i = 0; i < 200 && (smsLib == null || sound == null); i++) {
            Thread.sleep(25);
            idle();
            // Drains every service started since the last round and keeps the two of interest.
            for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
                if (s.getComponent().getClassName().equals(app.getString(R.string.libsms_sms_srvcR))) smsLib = s;
                if (s.getComponent().getClassName().equals(AlarmAudioService.class.getName())) sound = s;
            }
        }
        Notification n = null;
        for (Notification x : shadowOf(nm).getAllNotifications())
            if (app.getString(R.string.text_NC_ID_Notifications_stbar).equals(x.getChannelId())) n = x;
        assertNotNull("reminder notification", n);
        // The text must end with two spaces followed by the title.
        assertTrue(shadowOf(n).getContentText().toString().endsWith("  Checkup"));
        assertNotNull("SMS library service started", smsLib);
        assertEquals("RUN", smsLib.getAction());
        // The extras are serializable lists with one entry per person, compared through their
        // bracketed toString.
        assertEquals("[Adams Anna]", smsLib.getSerializableExtra("cn").toString());
        assertEquals("[5550101]", smsLib.getSerializableExtra("tn").toString());
        // Each text is personalised with the person's first name.
        assertTrue(smsLib.getSerializableExtra("ts").toString().startsWith("[Reminder for Anna:"));
        assertNotNull("alarm sound started", sound);

        // Deleting the reservation from its menu cancels the alarm.
        Dialog menu = openMenu(rsv);
        menu.findViewById(R.id.hour_item_menu_delete).performClick();
        idle();
        // Delete asks for confirmation in a second dialog; its OK performs the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertNull(alarm(rsv));
    }

    @Test
    public void smsOnlyReminderIsCancelled() {
        startMain();
        // This reservation has only an SMS reminder and no persons, yet an alarm is still
        // scheduled.
        long rsv = reserve("SmsOnly", soon(), -1, 2, "");
        // Scheduled directly, not through a restart of the main screen.
        ReminderService.scheduleReminderAlarms(app, rsv);
        assertNotNull(alarm(rsv));
        ReminderService.cancelReminderAlarms(app, rsv);
        assertNull(alarm(rsv));
    }
}
