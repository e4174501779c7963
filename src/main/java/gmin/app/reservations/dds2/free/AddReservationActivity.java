/*
 * Lets the user create a new reservation or edit an existing one, then writes it to the
 * reservation table, marks it for sync and restarts reminders. onCreate resets the static state,
 * reads the intent, sets default times for a new reservation and wires every button, picker and
 * text watcher. onStart reloads customers and calls loadReservation, which fills only fields that
 * still hold their "not loaded" markers, so edits made before a child screen or dialog returns
 * survive the reload. Picker results arrive through onActivityResult or Handler callbacks, and
 * each one recomputes service and resource prices and rechecks collisions. The OK button runs
 * handleButton, which checks a series of preconditions before it inserts or updates the row.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import common.IdTextView;
import model.SelectedService;
import app.absence.AdConsentHelper;
import app.absence.DbSetup;
import app.absence.WebCalSync;
import app.absence.DeleteConfirmDialogs;
import app.absence.SuggestionAdapter;
import app.absence.DateTimeFormats;
import app.absence.DatabaseHelper;
import app.absence.DurationDialog;
import app.absence.EmployeeDb;
import app.absence.ServantSelectDialog;
import app.absence.GroupSelectDialog;
import app.absence.NamedIdMap;
import app.absence.FooterMenuAnimator;
import app.absence.PermissionHandler;
import core.PersonActionDialog;
import app.absence.AppointmentRecord;
import app.absence.TelephonyChecker;
import app.absence.PriceMode;
import app.absence.SubscriptionExpiry;
import app.absence.ReminderDialog;
import app.absence.ReservationRepository;
import app.absence.ServiceRepository;
import app.absence.PriceDao;
import app.absence.PaymentUnitDialogs;
import app.absence.ResourceChooser;
import app.absence.ReservationDateTimeDialog;
import app.absence.RtcTimer;
import app.absence.ServantDao;
import app.absence.ServiceDao;
import app.absence.ThemeUtils;
import app.absence.PersonRepository;
import app.absence.WhatsAppChecker;
import gmin.app.reservations.dds2.free.rmd.ReminderService;
import power.BatteryOptimization;
import t5.SyncHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class AddReservationActivity extends Activity {
    /**
     * Configuration values loaded in onCreate and again on every onStart; only the useGsm flag is
     * read from them here, to hide SMS reminders and to build the person action dialog.
     */
    static ContentValues appConfig;
    /**
     * Reservation table name, resolved from resources in onCreate and used by the single-row query
     * in loadReservation.
     */
    static String reservationTable;
    /**
     * State column of the loaded row, reset to -1 in onCreate. Compared with
     * APPOINTMENT_STATE_IN_CACHE to choose grey styling, and to decide whether deleting and saving
     * mark the row for sync.
     */
    private static int reservationState;
    /**
     * Chosen employee row id, -1 while none is set. With -1, checkConflicts does nothing and
     * pressing OK opens the employee picker instead of saving.
     */
    private static long employeeId = -1L;
    /**
     * Group ("servant") row id stored in the reservation. It is loaded from the row, or falls back
     * to ServantDao.getDefaultServantId, and is changed only through setGroup.
     */
    private static long servantGroupId = -1L;
    /**
     * Adapter built by setupCustomerFilter. The item click listener reads the chosen item back
     * from it to find the matching customer id.
     */
    private static ArrayAdapter<String> customerAdapter;
    private static String[] customerNameArray;
    /**
     * Set in onCreate and used only by onStart to pick selectedServantId, from the default servant
     * or from a pending id.
     */
    static long selectedServantId;
    static long pendingServantId;
    /**
     * Customer id matched from the filter text or returned by a customer screen, -1 when nothing
     * matches. It is reset to -1 after every addition to the persons list and on each keystroke in
     * the filter.
     */
    static long selectedCustomerId;
    /**
     * Row id from the "appointment_db_id" intent extra; -1 means a new reservation, which hides
     * the delete button and uses a scratch timer row.
     */
    private static long reservationDbId;
    /**
     * Id-to-name maps: servant names are refreshed in onStart, and customer names hold "surname
     * name" for every user row and back the filter suggestions.
     */
    private static NamedIdMap<Long, String> servantNames = new NamedIdMap<>();
    private static NamedIdMap<Long, String> customerNames = new NamedIdMap<>();
    static long defaultServantId = -1L;
    /**
     * Becomes true once a date, time or duration picker applies a change. It stops the "**" header
     * marking, sets the state to APPOINTMENT_STATE_OK on save, adds y/m/d to the result intent and
     * triggers the sync marks on update.
     */
    static boolean dateChanged = false;
    /**
     * Id looked up with ServiceRepository and saved in the reservation's srvc_id column. It stays -1
     * until a resource is chosen, and saving is blocked until then.
     */
    static long serviceId = -1L;
    /**
     * Assigned only when ads are shown, so the lifecycle methods check it for null.
     */
    private AdView adView;
    /**
     * Timer view bound to rtcRecordId. Refreshed after the duration dialog closes and stopped in
     * onDestroy.
     */
    RtcTimer rtcTimerView;
    private FooterMenuAnimator footerMenuAnimator;
    private DatabaseHelper dbHelper;
    private DbSetup config;
    AutoCompleteTextView customerFilterEdit;
    EditText noteEdit;
    /**
     * Reset to -1 in onCreate; onStart puts that customer's name into the filter when it is not -1
     * and then clears it.
     */
    private long customerToShowId;
    /**
     * Alias of this activity, used wherever the anonymous listeners below need the activity as a
     * Context.
     */
    Activity self = this;
    /**
     * Start and end of the reservation. The calendars stay null until onCreate or loadReservation
     * sets them, and loadReservation fills them only while null so picker changes survive later
     * onStart calls; fromMs and toMs are kept equal to the calendars' times.
     */
    Calendar fromCal = null;
    Calendar toCal = null;
    long fromMs = -1L;
    long toMs = -1L;
    /**
     * -2 marks "not loaded yet": loadReservation reads the row value only while it is -2, and
     * onStart turns a leftover -2 into -1. Any value other than -1 makes saving require the
     * battery optimisation exemption.
     */
    int reminderMode = -2;
    int smsReminderMode = -2;
    /**
     * Formatted start date and time, substituted for the date pattern in SMS and email text.
     */
    String dateText = "";
    /**
     * Comma-separated person ids. "-1" means not loaded yet, so loadReservation takes the row
     * value; an empty string means no persons.
     */
    String personsList = "-1";
    /**
     * Encoded service selection parsed by ReservationRepository.parseServices. "?" means not
     * loaded; a list still holding "?" at save is not written, so the stored column stays as it
     * was.
     */
    String servicesList = "?";
    /**
     * Id of the resource price row chosen in the payment units dialog, -1 for none; it is reset
     * whenever the resource changes.
     */
    long resourcePriceId = -1L;
    /**
     * Calculated sums from updateServices and updateResourcePrice. Their sum is the calculated
     * price shown in the calc panel and copied into the total in AUTO mode.
     */
    double servicesTotal = 0.0;
    double resourcePriceTotal = 0.0;
    /**
     * AUTO lets updatePriceTotal overwrite the total field with the calculated sum; MANUAL keeps
     * whatever the user typed. The value is saved with the row and restored on the first load.
     */
    int priceMode = PriceMode.AUTO;
    /**
     * Set just before code writes the total field, so the total's TextWatcher treats that change
     * as automatic, leaves priceMode alone and clears the flag.
     */
    boolean priceSetByCode = false;
    /**
     * Main-thread handler. UI rebuilds triggered from dialog callbacks and list clicks are posted
     * through it so they run after the current callback returns.
     */
    private Handler handler = new Handler();
    /**
     * Person row whose click opened the action dialog; onRequestPermissionsResult clicks it again
     * once permissions are granted.
     */
    private LinearLayout pendingPersonRow = null;
    /**
     * Row holding the running timer fields. It is the reservation itself when editing; for a new
     * reservation it is the scratch row found or created by ensureRtcRecord, whose values are
     * copied into the new row on save.
     */
    long rtcRecordId = 0L;
    /**
     * Values captured on the first load. At save they are compared with the current ones to decide
     * whether to record an extra last-update timestamp; null means no value was captured, which
     * counts as unchanged.
     */
    private Long origFromMs = null;
    private Long origToMs = null;
    private Integer origState = null;
    private Long origServiceId = null;
    private Long origGroupId = null;
    /**
     * Receives the employee id from GroupSelectDialog in message.obj. A value that is not a Long
     * is ignored because the cast failure is swallowed.
     */
    Handler.Callback employeeSelectedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Object obj = message.obj;
            if (obj != null) {
                try {
                    AddReservationActivity.this.setEmployee((Long) obj);
                } catch (Exception e) {}
            }
            // A header containing "**" marks a cached reservation whose dates are untouched;
            // collision checks are skipped for it until a date, time or duration changes.
            if (!((TextView) AddReservationActivity.this.findViewById(R.id.hdr_label))
                    .getText().toString().contains("**") || AddReservationActivity.dateChanged) {
                AddReservationActivity.this.checkConflicts();
            }
            return false;
        }
    };
    /**
     * Receives the group id from ServantSelectDialog; setGroup ignores ids without a matching row.
     */
    Handler.Callback groupSelectedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Object obj = message.obj;
            if (obj != null) {
                try {
                    AddReservationActivity.this.setGroup((Long) obj);
                } catch (Exception e) {}
            }
            return true;
        }
    };
    /**
     * Receives a duration in milliseconds from ReservationDateTimeDialog and moves the end to
     * start plus duration. For example fromMs 32400000 with a duration of 5400000 gives toMs
     * 37800000, ninety minutes later.
     */
    Handler.Callback durationSelectedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Object obj = message.obj;
            if (obj == null) {
                return true;
            }
            // A message with arg1 0 leaves both times untouched.
            if (message.arg1 == 0) {
                return true;
            }
            Long duration = (Long) obj;
            AddReservationActivity activity = AddReservationActivity.this;
            activity.toCal.setTimeInMillis(activity.fromMs + duration);
            activity.toMs = activity.fromMs + duration;
            Button durationButton = (Button) activity.findViewById(R.id.rsv_duration_btn);
            durationButton.setText(DateTimeFormats.formatDuration(activity.self, activity.toMs - activity.fromMs));
            Button toDateButton = (Button) activity.self.findViewById(R.id.to_date_btn);
            toDateButton.setText(DateTimeFormats.formatDateLong(activity.self, activity.toCal));
            Button toTimeButton = (Button) activity.self.findViewById(R.id.to_time_btn);
            toTimeButton.setText(DateTimeFormats.formatTime(activity.self, activity.toCal));
            // Prices are recomputed with the new span before conflicts are checked. dateChanged is
            // set before updateDateButtons so the header is rebuilt without the "**" marking.
            activity.updateServices();
            activity.updateResourcePrice(activity.resourcePriceId);
            activity.checkConflicts();
            AddReservationActivity.dateChanged = true;
            activity.updateDateButtons();
            return true;
        }
    };
    /**
     * arg1 carries the chosen reminder mode and obj its display label; a null label means the
     * dialog was left without a choice.
     */
    Handler.Callback reminderSelectedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj == null) {
                return true;
            }
            AddReservationActivity activity = AddReservationActivity.this;
            activity.reminderMode = message.arg1;
            ((TextView) activity.findViewById(R.id.rsv_rmdmins_btn)).setText((String) message.obj);
            activity.updateReminderIcon();
            return true;
        }
    };
    Handler.Callback smsReminderSelectedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.obj == null) {
                return true;
            }
            AddReservationActivity activity = AddReservationActivity.this;
            activity.smsReminderMode = message.arg1;
            ((TextView) activity.findViewById(R.id.rsv_sms_rmdmins_btn)).setText((String) message.obj);
            activity.updateSmsReminderIcon();
            return true;
        }
    };
    /**
     * Handles the buttons of PersonActionDialog: obj is the person id and arg1 the id of the
     * clicked button. Returns false without acting when the person row no longer exists.
     */
    Handler.Callback personActionCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            final long userId = (Long) message.obj;
            AddReservationActivity activity = AddReservationActivity.this;
            ContentValues user = PersonRepository.getPerson(userId, activity.self, activity.dbHelper);
            if (user == null) {
                return false;
            }
            String telNo = user.getAsString(activity.self.getString(R.string.tc_user_tel_no));
            switch (message.arg1) {
                case R.id.call_btn:
                case R.id.call_btn_ll:
                    // Phone numbers shorter than four characters after trimming are treated as
                    // missing and nothing is dialled.
                    if (telNo.trim().length() < 4) {
                        break;
                    }
                    TelephonyChecker.dial(activity.self, telNo);
                    break;
                case R.id.delete_btn:
                case R.id.delete_btn_ll:
                    // After confirmation only this person's id is removed and the comma list is
                    // rebuilt. For example "5,7,9" without 7 becomes "5,9", and an empty result
                    // stays "".
                    DeleteConfirmDialogs.showDeleteConfirm(activity.findViewById(R.id.delete_btn), "?", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message confirmMessage) {
                            if (confirmMessage.arg1 != R.id.ok_btn) {
                                return false;
                            }
                            ArrayList<Long> ids = ReservationRepository.parseIds(AddReservationActivity.this.personsList);
                            ids.remove(Long.valueOf(userId));
                            AddReservationActivity.this.personsList = "";
                            for (Long id : ids) {
                                long value = id;
                                if (AddReservationActivity.this.personsList.length() == 0) {
                                    AddReservationActivity.this.personsList = "" + value;
                                    continue;
                                }
                                AddReservationActivity.this.personsList = AddReservationActivity.this.personsList + "," + value;
                            }
                            // Posted so the rows are rebuilt after the dialog callback returns.
                            // syncAdultsCount(true) lowers the adults count when it tracked the
                            // list size.
                            AddReservationActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AddReservationActivity.selectedCustomerId = -1L;
                                    AddReservationActivity.this.customerFilterEdit.setText("");
                                    AddReservationActivity.this.showPersons(AddReservationActivity.this.personsList);
                                    AddReservationActivity.this.syncAdultsCount(true);
                                }
                            });
                            return false;
                        }
                    }, false);
                    break;
                case R.id.edit_btn:
                // Opens the user editor for this person; its result comes back under
                // ADD_USER_ACTIVITY_ID and is handled in onActivityResult.
                case R.id.edit_btn_ll: {
                    Intent intent = new Intent(activity.getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", userId);
                    activity.startActivityForResult(intent,
                            activity.getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
                    break;
                }
                case R.id.email_btn:
                case R.id.email_btn_ll:
                case R.id.sms_btn:
                case R.id.sms_btn_ll: {
                    // Builds the message from the configured template by replacing, in order, the
                    // date, duration, resource note (only when the resource row exists), employee
                    // name, first name, full name and signature patterns.
                    String text = activity.config.getConfigValue(activity.self.getString(R.string.appCfg_msgExtTemplate))
                            .replace(activity.getApplicationContext().getString(R.string.smsPattern_date), activity.dateText);
                    String durationPattern = activity.getApplicationContext().getString(R.string.smsPattern_duration);
                    Context applicationContext = activity.getApplicationContext();
                    text = text.replace(durationPattern,
                            DateTimeFormats.formatDuration(applicationContext, activity.toMs - activity.fromMs));
                    ContentValues resource = ServiceRepository.get(AddReservationActivity.serviceId, activity.self, activity.dbHelper);
                    if (resource != null && resource.size() > 0) {
                        text = text.replace(activity.getApplicationContext().getString(R.string.smsPattern_resource),
                                resource.getAsString(activity.getApplicationContext().getString(R.string.tc_res_note)));
                    }
                    text = text.replace(activity.getApplicationContext().getString(R.string.smsPattern_employee),
                            EmployeeDb.getNameByMode(activity.getApplicationContext(), activity.dbHelper,
                                    AddReservationActivity.employeeId, 2));
                    String firstNamePattern = activity.self.getString(R.string.smsPattern_fname);
                    text = text.replace(firstNamePattern, PersonRepository.getPersonName(activity.self, activity.dbHelper, userId, 0));
                    String namePattern = activity.self.getString(R.string.smsPattern_name);
                    text = text.replace(namePattern, PersonRepository.getPersonName(activity.self, activity.dbHelper, userId, 1))
                            .replace(activity.self.getString(R.string.smsPattern_signature),
                                    activity.config.getConfigValue(activity.self.getString(R.string.app_cfg_param_sms_sign)));
                    // SMS and email share the text built above. Each requires its address to have
                    // at least four characters after trimming.
                    int buttonId = message.arg1;
                    if (buttonId == R.id.sms_btn || buttonId == R.id.sms_btn_ll) {
                        if (telNo.trim().length() < 4) {
                            break;
                        }
                        TelephonyChecker.sendSms(activity.self, telNo, text);
                        break;
                    }
                    if (buttonId == R.id.email_btn || buttonId == R.id.email_btn_ll) {
                        String email = user.getAsString(activity.self.getString(R.string.tc_user_email));
                        if (email.trim().length() < 4) {
                            break;
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                        intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.setType("message/rfc822");
                        activity.startActivity(Intent.createChooser(intent,
                                activity.getResources().getString(R.string.text_email)));
                    }
                    break;
                }
                case R.id.whatsapp_btn:
                case R.id.whatsapp_ll: {
                    // When the surname is non-empty the name passed on is "surname name";
                    // otherwise only the surname text is passed.
                    String surname = "" + user.getAsString(activity.getString(R.string.tc_user_surname));
                    String fullName = !surname.isEmpty()
                            ? surname + " " + user.getAsString(activity.getString(R.string.tc_user_name))
                            : surname;
                    WhatsAppChecker.send(activity.self, telNo, fullName);
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    };
    /**
     * Receives the chosen resource id. Refreshes the resource button, rechecks collisions under
     * the same "**" rule as the employee callback, and drops the resource price because price rows
     * are chosen per resource.
     */
    Handler.Callback resourceSelectedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Object obj = message.obj;
            if (obj == null) {
                return false;
            }
            AddReservationActivity.serviceId = (Long) obj;
            AddReservationActivity.this.updateResource();
            if (!((TextView) AddReservationActivity.this.findViewById(R.id.hdr_label))
                    .getText().toString().contains("**") || AddReservationActivity.dateChanged) {
                AddReservationActivity.this.checkConflicts();
            }
            AddReservationActivity activity = AddReservationActivity.this;
            activity.resourcePriceId = -1L;
            activity.updateResourcePrice(-1L);
            return true;
        }
    };
    /**
     * Runs only when the confirm dialog returns ok_btn. New reservations and reservations in the
     * cached state are neither deleted nor closed here.
     */
    Handler.Callback deleteConfirmedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 != R.id.ok_btn) {
                return false;
            }
            if (AddReservationActivity.reservationDbId != -1L && AddReservationActivity.reservationState
                    != AddReservationActivity.this.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                AddReservationActivity activity = AddReservationActivity.this;
                // The row is marked for sync with code 2 before it is deleted, while its id is
                // still valid. The "RM" and "ST" reminder actions bracket the deletion, as they do
                // around saving.
                SyncHelper.markForSync(AddReservationActivity.reservationDbId, 2, activity.self, activity.dbHelper);
                ReminderService.dispatchReminderAction(activity.self, "RM", "");
                ReservationRepository.deleteById(AddReservationActivity.reservationDbId, activity.self, activity.dbHelper);
                ReminderService.dispatchReminderAction(activity.self, "ST", "");
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
            return false;
        }
    };

    /**
     * Zeroes the timer start and duration in the scratch row so the next new reservation starts
     * with a fresh timer. Does nothing when an existing reservation is being edited, because its
     * own row holds the timer.
     */
    private void resetRtcRecord() {
        if (reservationDbId >= 0L) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(getString(R.string.tc_rsv_rtc_start_ts), Integer.valueOf(0));
        values.put(getString(R.string.tc_rsv_rtc_duration_ms), Integer.valueOf(0));
        ReservationRepository.update(rtcRecordId, values, self, dbHelper);
    }

    /**
     * Uses reservation row 0 as the timer row for a new reservation. If that row is missing it
     * inserts one with _id 0 and keeps the id the insert returns; if it exists, rtcRecordId stays
     * 0.
     */
    private void ensureRtcRecord() {
        rtcRecordId = 0L;
        ContentValues values = ReservationRepository.loadValues(0L, self, dbHelper);
        if (values == null || values.size() == 0) {
            if (values == null) {
                values = new ContentValues();
            }
            values.clear();
            values.put("_id", Integer.valueOf(0));
            rtcRecordId = ReservationRepository.insert(values, self, dbHelper);
        }
    }

    /**
     * Returns the first non-empty token of the configured payment units, split at commas or
     * spaces, or the resource default when none is configured. For example "EUR, USD" splits into
     * "EUR", "" and "USD", and "EUR" is returned.
     */
    private String defaultPaymentUnit() {
        String unit = self.getString(R.string.text_defaultPayUnit);
        String units = DbSetup.readConfigValue(self, self.getString(R.string.appCfg_paymentUnits));
        if (units != null && !units.isEmpty()) {
            for (String candidate : units.split("[,\\ ]")) {
                if (!candidate.isEmpty()) {
                    return candidate;
                }
            }
        }
        return unit;
    }

    /**
     * Builds suggestions from customerNames. With no customers nothing is set up, and the filter
     * field keeps the view found in onCreate, without an adapter or listeners.
     */
    private void setupCustomerFilter() {
        if (!customerNames.isEmpty()) {
            // Names are trimmed here and at every comparison, so stray spaces around surnames or
            // first names never stop a match.
            customerNameArray = new String[customerNames.size()];
            int index = 0;
            for (String name : customerNames.values()) {
                customerNameArray[index] = name.trim();
                index++;
            }
            customerFilterEdit = (AutoCompleteTextView) findViewById(R.id.cu_filter_edit);
            SuggestionAdapter adapter = new SuggestionAdapter(this,
                    android.R.layout.simple_dropdown_item_1line, customerNameArray, customerNames);
            customerAdapter = adapter;
            customerFilterEdit.setAdapter(adapter);
            customerFilterEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long rowId) {
                    // Every entry whose trimmed name equals the chosen item is added, so two
                    // customers with the same name both join the list. The contains check keeps an
                    // id from appearing twice.
                    for (Map.Entry entry : AddReservationActivity.customerNames.entrySet()) {
                        if (((String) AddReservationActivity.customerAdapter.getItem(position))
                                .equals(((String) entry.getValue()).trim())) {
                            AddReservationActivity.selectedCustomerId = (Long) entry.getKey();
                            if (!ReservationRepository.parseIds(AddReservationActivity.this.personsList)
                                    .contains(AddReservationActivity.selectedCustomerId)) {
                                if (AddReservationActivity.this.personsList.length() == 0) {
                                    AddReservationActivity.this.personsList = "" + AddReservationActivity.selectedCustomerId;
                                } else {
                                    AddReservationActivity.this.personsList = AddReservationActivity.this.personsList
                                            + "," + AddReservationActivity.selectedCustomerId;
                                }
                            }
                            // Posted so that clearing the filter, which also fires the TextWatcher
                            // below, happens after the click handling has finished.
                            AddReservationActivity.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AddReservationActivity.selectedCustomerId = -1L;
                                    AddReservationActivity.this.customerFilterEdit.setText("");
                                    AddReservationActivity.this.showPersons(AddReservationActivity.this.personsList);
                                    ((InputMethodManager) AddReservationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                                            .hideSoftInputFromWindow(AddReservationActivity.this.customerFilterEdit.getWindowToken(), 0);
                                    AddReservationActivity.this.customerFilterEdit.clearFocus();
                                }
                            });
                        }
                    }
                }
            });
            customerFilterEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Looks for a customer whose trimmed name equals the trimmed text exactly;
                    // customerId stays -1 when none does.
                    String rawText = AddReservationActivity.this.customerFilterEdit.getText().toString();
                    if (rawText == null) {
                        return;
                    }
                    String text = rawText.trim();
                    Iterator iterator = AddReservationActivity.customerNames.entrySet().iterator();
                    long customerId;
                    while (true) {
                        if (!iterator.hasNext()) {
                            customerId = -1L;
                            break;
                        }
                        Map.Entry entry = (Map.Entry) iterator.next();
                        if (text.equals(((String) entry.getValue()).trim())) {
                            customerId = (Long) entry.getKey();
                            break;
                        }
                    }
                    ImageView icon;
                    Activity context;
                    int iconAttr;
                    // Empty text shows the customer list icon, a known name shows the edit icon
                    // and selects that customer, and unknown text shows the add icon. The
                    // add_cu_iv click handler in onCreate uses the same distinction to choose
                    // which screen to open.
                    if (customerId == -1L && text.isEmpty()) {
                        icon = (ImageView) AddReservationActivity.this.findViewById(R.id.add_cu_iv);
                        context = AddReservationActivity.this.self;
                        iconAttr = R.attr.ic_customers_form_btn;
                    } else {
                        if (customerId != -1L || text.isEmpty()) {
                            // known customer typed: switch to edit icon and close the keyboard
                            ((ImageView) AddReservationActivity.this.findViewById(R.id.add_cu_iv))
                                    .setImageResource(ThemeUtils.getAttrResId(AddReservationActivity.this.self,
                                            R.attr.formBtnEditIco));
                            AddReservationActivity.selectedCustomerId = customerId;
                            ((InputMethodManager) AddReservationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(AddReservationActivity.this.customerFilterEdit.getWindowToken(), 0);
                            AddReservationActivity.this.customerFilterEdit.clearFocus();
                            return;
                        }
                        icon = (ImageView) AddReservationActivity.this.findViewById(R.id.add_cu_iv);
                        context = AddReservationActivity.this.self;
                        iconAttr = R.attr.ic_customer_add_form_btn;
                    }
                    icon.setImageResource(ThemeUtils.getAttrResId(context, iconAttr));
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    AddReservationActivity.selectedCustomerId = -1L;
                }
            });
        }
    }

    /**
     * Fills each payment field only when it is empty, so values typed before onStart reloads are
     * kept. Whole numbers are shown without decimals and others with two, so 12.0 becomes "12" and
     * 12.5 becomes "12.50".
     */
    private void fillPayments(double total, double discount, double advance, double deposit) {
        String totalText = ((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString();
        String twoDecimals = "%.2f";
        if (totalText == null || ((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString().isEmpty()) {
            String format = total % 1.0 != 0.0 ? "%.2f" : "%.0f";
            // Set before writing the total so its TextWatcher does not switch the price to MANUAL.
            priceSetByCode = true;
            ((EditText) findViewById(R.id.pricetotal_value_et)).setText(String.format(format, Double.valueOf(total)));
        }
        // A discount is written only when it is non-zero. Its share of the total is shown next to
        // it, for example 15 of 60 gives "25%".
        if (discount != 0.0 && (((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString() == null
                || ((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty())) {
            String format = discount % 1.0 != 0.0 ? "%.2f" : "%.0f";
            ((EditText) findViewById(R.id.paydiscount_value_et)).setText(String.format(format, Double.valueOf(discount)));
            double percent = 100.0 * discount / total;
            String percentFormat = percent % 1.0 != 0.0 ? "%.1f" : "%.0f";
            ((TextView) findViewById(R.id.paydiscount_units_tv))
                    .setText(String.format(percentFormat, Double.valueOf(percent)) + "%");
        } else if (((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty()) {
            ((EditText) findViewById(R.id.paydiscount_value_et)).setText("");
            ((TextView) findViewById(R.id.paydiscount_units_tv)).setText("");
        }
        if (((EditText) findViewById(R.id.payadvance_value_et)).getText().toString() == null
                || ((EditText) findViewById(R.id.payadvance_value_et)).getText().toString().isEmpty()) {
            String format = advance % 1.0 != 0.0 ? "%.2f" : "%.0f";
            ((EditText) findViewById(R.id.payadvance_value_et)).setText(String.format(format, Double.valueOf(advance)));
        }
        if (((EditText) findViewById(R.id.paydeposit_value_et)).getText().toString() == null
                || ((EditText) findViewById(R.id.paydeposit_value_et)).getText().toString().isEmpty()) {
            String format = deposit % 1.0 == 0.0 ? "%.0f" : twoDecimals;
            ((EditText) findViewById(R.id.paydeposit_value_et)).setText(String.format(format, Double.valueOf(deposit)));
        }
        // Recomputes the remaining amount once all fields hold their values.
        updatePaymentRest();
    }

    /**
     * Reloads every user row into customerNames as "surname name" and rebuilds the filter adapter.
     * It returns true in every case.
     */
    private boolean loadCustomers() {
        String table = getApplicationContext().getResources().getString(R.string.db_tbl_user);
        String[] columns = {"_id",
                getApplicationContext().getResources().getString(R.string.tc_user_name),
                getApplicationContext().getResources().getString(R.string.tc_user_surname)};
        Cursor cursor = dbHelper.getWritableDatabase().query(table, columns, null, null, null, null, null, null);
        customerNames.clear();
        customerNames.select(-1L);
        // moveToFirst fails on an empty table, which leaves the map empty and makes
        // setupCustomerFilter do nothing.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                customerNames.put(cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources()
                                .getString(R.string.tc_user_surname))) + " "
                                + cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources()
                                .getString(R.string.tc_user_name))));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        setupCustomerFilter();
        return true;
    }

    /**
     * Reads one reservation row and copies each value into the form only while the target still
     * holds its "not loaded" marker (-1, null, -2, "-1", "?" or empty text). onStart runs it again
     * after every child screen, so this guard keeps unsaved edits. When no row matches, including
     * id -1, it sets the default unit and zero payments instead.
     */
    private void loadReservation(long id) {
        Resources resources = getApplicationContext().getResources();
        String[] columns = {resources.getString(R.string.tc_reservFromTs),
                resources.getString(R.string.tc_reservDurMs),
                resources.getString(R.string.tc_reservation_user_id),
                resources.getString(R.string.tc_reservation_note),
                resources.getString(R.string.tc_reservation_state),
                resources.getString(R.string.tc_reservation_srvc_id),
                getResources().getString(R.string.tc_reminder_mode),
                getResources().getString(R.string.tc_sms_reminder_mode),
                getResources().getString(R.string.tc_rsv_progress_note),
                getResources().getString(R.string.tc_reservation_title),
                getResources().getString(R.string.tc_rsv_persons_list),
                getResources().getString(R.string.tc_rsv_group_dbId),
                getResources().getString(R.string.tc_rsv_paymentUnit),
                getResources().getString(R.string.tc_rsv_paymentTotal),
                getResources().getString(R.string.tc_rsv_paymentDiscount),
                getResources().getString(R.string.tc_rsv_paymentAdvance),
                getResources().getString(R.string.tc_rsv_paymentDeposit),
                getResources().getString(R.string.tc_rsv_srvcs),
                getResources().getString(R.string.tc_rsv_res_price_id),
                getResources().getString(R.string.tc_rsv_price_editable),
                getResources().getString(R.string.tc_rsv_emp_id),
                getResources().getString(R.string.tc_rsv_adults_cnt),
                getResources().getString(R.string.tc_rsv_children_cnt)};
        String[] selectionArgs = {"" + id};
        Cursor cursor = dbHelper.getReadableDatabase().query(reservationTable, columns, "_id = ?", selectionArgs,
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // The first load also records the original state, used by the change test in
            // handleButton.
            int state = reservationState = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_state)));
            if (origState == null) {
                origState = Integer.valueOf(state);
                // The price mode is read on the first load only, so a typed total stays manual.
                priceMode = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_price_editable)));
            }
            // The employee and group are read from the row only when none was chosen yet in this
            // session.
            if (employeeId == -1L) {
                employeeId = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_emp_id)));
            }
            if (servantGroupId == -1L) {
                servantGroupId = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_group_dbId)));
            }
            if (fromCal == null) {
                fromMs = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_reservFromTs)));
                (fromCal = Calendar.getInstance()).setTimeInMillis(fromMs);
                if (origFromMs == null) {
                    origFromMs = Long.valueOf(fromMs);
                }
            }
            if (toCal == null) {
                // The end is the start plus the stored duration; for example a start of 36000000
                // with a duration of 7200000 gives 43200000.
                toMs = fromMs + cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_reservDurMs)));
                (toCal = Calendar.getInstance()).setTimeInMillis(toMs);
                if (origToMs == null) {
                    origToMs = Long.valueOf(toMs);
                }
            }
            dateText = DateTimeFormats.formatDateTime(self, fromCal);
            // Title, note and progress text are read from the row only when the field is blank, so
            // typed text is not overwritten.
            if (((EditText) findViewById(R.id.title_edit)).getText().toString().trim().length() == 0) {
                ((EditText) findViewById(R.id.title_edit))
                        .setText(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_title))));
            }
            if (reminderMode == -2) {
                reminderMode = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_reminder_mode)));
            }
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderDialog.describeReminder(self, reminderMode));
            updateReminderIcon();
            if (smsReminderMode == -2) {
                smsReminderMode = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_sms_reminder_mode)));
            }
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderDialog.describeReminder(self, smsReminderMode));
            updateSmsReminderIcon();
            // The service id from the intent takes priority over the row; the row value is used
            // only while it is still -1.
            if (serviceId == -1L) {
                long loadedServiceId = serviceId = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_srvc_id)));
                if (origServiceId == null) {
                    origServiceId = Long.valueOf(loadedServiceId);
                }
            }
            if (noteEdit.getText().toString().trim().length() == 0) {
                noteEdit.setText(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_reservation_note))));
            }
            if (((EditText) findViewById(R.id.progress_edit)).getText().toString().trim().length() == 0) {
                ((EditText) findViewById(R.id.progress_edit))
                        .setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_progress_note))));
            }
            String unit = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentUnit)));
            if (unit.isEmpty()) {
                unit = defaultPaymentUnit();
            } else if (!unit.trim().equals(defaultPaymentUnit().trim())) {
                // prices are only calculated for the default unit
                priceMode = PriceMode.MANUAL;
            }
            setPaymentUnit(unit);
            fillPayments(cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentTotal))),
                    cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentDiscount))),
                    cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentAdvance))),
                    cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_paymentDeposit))));
            // Persons and the adult and child counts are read together and only on the first load;
            // a stored count of 0 is shown as an empty field.
            if (personsList.equals("-1")) {
                personsList = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_persons_list)));
                if (cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_adults_cnt))) == 0) {
                    ((EditText) findViewById(R.id.adults_value_et)).setText("");
                } else {
                    ((EditText) findViewById(R.id.adults_value_et))
                            .setText("" + cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_adults_cnt))));
                }
                if (cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_children_cnt))) == 0) {
                    ((EditText) findViewById(R.id.children_value_et)).setText("");
                } else {
                    ((EditText) findViewById(R.id.children_value_et))
                            .setText("" + cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_children_cnt))));
                }
            }
            if (servicesList.equals("?")) {
                servicesList = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_srvcs)));
            }
            if (resourcePriceId == -1L) {
                resourcePriceId = cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.tc_rsv_res_price_id)));
            }
        } else {
            setPaymentUnit(defaultPaymentUnit());
            fillPayments(0.0, 0.0, 0.0, 0.0);
        }
        // Runs whether a row was found or not, so the remaining amount and resource button reflect
        // the current fields.
        updatePaymentRest();
        updateResource();
        // A reservation in the cached state gets grey date and time buttons and a yellow header
        // wrapped in "**". That marker is what the callbacks and updateDateButtons test to skip
        // collision checks until a date changes.
        if (id != -1L && reservationState == getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
            ((Button) findViewById(R.id.from_date_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textGrayColor));
            ((Button) findViewById(R.id.to_date_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textGrayColor));
            ((Button) findViewById(R.id.from_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textGrayColor));
            ((Button) findViewById(R.id.to_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textGrayColor));
            ((Button) findViewById(R.id.rsv_duration_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textGrayColor));
            ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textYellowColor));
            ((TextView) findViewById(R.id.hdr_label))
                    .setText("** " + ((TextView) findViewById(R.id.hdr_label)).getText() + " **");
        } else {
            ((Button) findViewById(R.id.from_date_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((Button) findViewById(R.id.to_date_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((Button) findViewById(R.id.from_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((Button) findViewById(R.id.to_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((Button) findViewById(R.id.rsv_duration_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            // For a new or normal reservation an unloaded service list becomes empty, so saving
            // writes it; only a cached one can keep "?".
            if (servicesList.equals("?")) {
                servicesList = "";
            }
            dateText = DateTimeFormats.formatDateTime(self, fromCal);
        }
        if (!personsList.equals("-1")) {
            showPersons(personsList);
        }
        // With no group from the row, the default servant from ServantDao is used.
        if (servantGroupId == -1L) {
            servantGroupId = ServantDao.getDefaultServantId(self);
        }
        // setEmployee and setGroup refresh the buttons and keep the ids unchanged when no matching
        // row exists.
        setEmployee(employeeId);
        setGroup(servantGroupId);
        if (origGroupId == null) {
            origGroupId = Long.valueOf(servantGroupId);
        }
        // Prices are computed last, once the times, counts, services and resource price id are all
        // in place.
        updateServices();
        updateResourcePrice(resourcePriceId);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Rebuilds the service list and recomputes servicesTotal. It returns early, with the previous
     * total left in place, when the end is not after the start.
     */
    private void updateServices() {
        if (toMs - fromMs <= 0L) {
            return;
        }
        ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).removeAllViews();
        servicesTotal = 0.0;
        // Takes the first token of the trimmed unit configuration; unlike defaultPaymentUnit it
        // does not skip empty tokens.
        String unit = " " + DbSetup.readConfigValue(self, self.getString(R.string.appCfg_paymentUnits)).trim()
                .split("[,\\ ]")[0];
        Iterator<SelectedService> iterator = ReservationRepository.parseServices(servicesList).iterator();
        int shown = 0;
        while (iterator.hasNext()) {
            String childrenLine = "";
            SelectedService item = iterator.next();
            ContentValues values = ServiceDao.getServiceValues(item.getServiceId(), self, dbHelper);
            if (values != null && values.size() > 0) {
                double price;
                // A price stored with the selected service overrides the catalogue price; -1 means
                // none was stored.
                if (item.getPrice() != -1.0) {
                    price = item.getPrice();
                } else {
                    price = values.getAsDouble(self.getString(R.string.tc_srvc_price));
                }
                int childDiscount = values.getAsInteger(self.getString(R.string.tc_srvc_child_discount));
                int perPerson;
                // -9994: service is charged per person
                if (-9994 == values.getAsInteger(self.getString(R.string.tc_srvc_charge_per)).intValue()) {
                    perPerson = 1;
                } else {
                    perPerson = 0;
                }
                double units;
                // For -9998 units are the span in hours, kept fractional; for -9997 whole days,
                // truncated; for -9996 the quantity from the selection; otherwise 1. For example a
                // 90 minute span gives 1.5 in the cost but "2" in the "%.0f" header, and a 36 hour
                // span gives 1 day.
                switch (values.getAsInteger(self.getString(R.string.tc_srvc_charge_type))) {
                    case -9998: {
                        double span = toMs - fromMs;
                        units = span / 3.6E06;
                        break;
                    }
                    case -9997: {
                        double span = toMs - fromMs;
                        units = (int) (span / 8.64E07);
                        break;
                    }
                    case -9996:
                        units = item.getQuantity();
                        break;
                    default:
                        units = 1.0;
                        break;
                }
                String adultsText = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
                int adults;
                if (adultsText != null && !adultsText.isEmpty()) {
                    adults = Integer.parseInt(adultsText);
                } else {
                    adults = 0;
                }
                String childrenText = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
                int children;
                if (childrenText != null && !childrenText.isEmpty()) {
                    children = Integer.parseInt(childrenText);
                } else {
                    children = 0;
                }
                // Children pay the catalogue price less the service's child discount percent; a
                // price of 20 with 25 percent gives 15.
                double childPrice = price * ((100.0 - childDiscount) / 100.0);
                String childPriceFormat;
                if (childPrice % 1.0 != 0.0) {
                    childPriceFormat = "%.2f";
                } else {
                    childPriceFormat = "%.0f";
                }
                String header = "( " + String.format("%.0f", Double.valueOf(units));
                if (-9997 == values.getAsInteger(self.getString(R.string.tc_srvc_charge_type)).intValue()) {
                    if (units > 0.0 && units < 2.0) {
                        header = header + " " + getString(R.string.text_dayUnit_day);
                    } else {
                        header = header + " " + getString(R.string.text_dayUnit_days);
                    }
                } else if (-9998 == values.getAsInteger(self.getString(R.string.tc_srvc_charge_type)).intValue()) {
                    header = header + " " + getString(R.string.text_unit_hours);
                }
                double cost;
                String adultsLine;
                // A per-person service costs price times units for each adult plus child price
                // times units for each child. For example price 20, 3 hours, 2 adults and 1 child
                // at 50 percent gives 20*3*2 + 10*3*1 = 150.
                if (perPerson == 1) {
                    if (adults > 0) {
                        String line = price + unit + " * " + String.format("%.0f", Double.valueOf(units));
                        cost = price * units * adults + 0.0;
                        header = header + " / " + adults + " "
                                + getString(R.string.text_AdultsC).replace(":", "").toLowerCase();
                        adultsLine = line + " * " + adults;
                    } else {
                        adultsLine = "";
                        cost = 0.0;
                    }
                    if (children > 0) {
                        String line = String.format(childPriceFormat, Double.valueOf(childPrice)) + unit + " * "
                                + String.format("%.0f", Double.valueOf(units));
                        cost += childPrice * units * children;
                        header = header + " / " + children + " "
                                + getString(R.string.text_ChildrenC).replace(":", "").toLowerCase();
                        childrenLine = line + " * " + children;
                    }
                } else {
                    // Any other service costs price times units, whatever the head count.
                    adultsLine = price + unit + " * " + String.format("%.0f", Double.valueOf(units));
                    cost = price * units;
                }
                String title = header + " )";
                servicesTotal += cost;
                TextView nameView = new TextView(self);
                ThemeUtils.applyTextAppearance(self, nameView, R.style.dataForm_labelStyle);
                nameView.setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
                nameView.setSingleLine();
                nameView.setPadding(self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                        self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                nameView.setText(values.getAsString(self.getString(R.string.tc_srvc_name)));
                TextView detailView = new TextView(self);
                ThemeUtils.applyTextAppearance(self, detailView, R.style.dataForm_labelStyle);
                detailView.setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
                detailView.setPadding(self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 4,
                        self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
                String costFormat;
                if (cost % 1.0 != 0.0) {
                    costFormat = "%.2f";
                } else {
                    costFormat = "%.0f";
                }
                String detail;
                // The detail line shows the adult and child formulas joined with "+", only the
                // child formula when there are no adults, or only the header when no formula
                // exists.
                if (children > 0 && perPerson == 1) {
                    if (adults == 0) {
                        detail = title + "\n" + childrenLine + " = " + String.format(costFormat, Double.valueOf(cost)) + " " + unit;
                    } else {
                        detail = title + "\n" + adultsLine + " + " + childrenLine + " = "
                                + String.format(costFormat, Double.valueOf(cost)) + " " + unit;
                    }
                    detailView.setText(detail);
                } else if (adultsLine.isEmpty()) {
                    detailView.setText(title);
                } else {
                    detail = title + "\n" + adultsLine + " = " + String.format(costFormat, Double.valueOf(cost)) + " " + unit;
                    detailView.setText(detail);
                }
                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(nameView);
                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(detailView);
                shown = 1;
            }
        }
        // The sum line is added only when at least one selected service was found in the
        // catalogue.
        if (shown == 1) {
            String totalText = "   " + String.format(servicesTotal % 1.0 != 0.0 ? "%.2f" : "%.0f", Double.valueOf(servicesTotal)) + unit;
            TextView totalView = new TextView(self);
            ThemeUtils.applyTextAppearance(self, totalView, R.style.dataForm_labelStyle);
            totalView.setTextColor(ThemeUtils.getAttrColor(self, R.attr.textColor_r2));
            totalView.setSingleLine();
            totalView.setPadding(self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                    self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                    self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    self.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2);
            totalView.setText(getString(R.string.text_SumC) + "  " + totalText);
            ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(totalView);
        }
        // An empty unit makes updatePriceTotal compare the unit button's text with the first
        // configured unit.
        updatePriceTotal("");
    }

    /**
     * Stores the chosen resource price id and shows its formula and sum. Both text views are
     * hidden when either the price row or the current resource row is missing.
     */
    private void updateResourcePrice(long priceId) {
        resourcePriceId = priceId;
        String unit = " " + DbSetup.readConfigValue(self, self.getString(R.string.appCfg_paymentUnits)).trim()
                .split("[,\\ ]")[0];
        ContentValues values = PriceDao.get(priceId, self, dbHelper);
        if (resourcePriceId != -1L && values != null && values.size() != 0) {
            ContentValues resource = ServiceRepository.get(serviceId, self, dbHelper);
            if (resource != null && resource.size() != 0) {
                // The child discount comes from the resource row, not from the price row.
                int childDiscount = resource.getAsInteger(getString(R.string.tc_res_child_discount));
                String priceName = values.getAsString(self.getString(R.string.tc_rp_name));
                double price = values.getAsDouble(self.getString(R.string.tc_rp_price));
                double childPrice = (100.0 - childDiscount) / 100.0 * price;
                int chargeType = values.getAsInteger(self.getString(R.string.tc_rp_charge_type));
                String adultsText = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
                int adults;
                if (adultsText != null && !adultsText.isEmpty()) {
                    adults = Integer.parseInt(adultsText);
                } else {
                    adults = 0;
                }
                String childrenText = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
                int children;
                if (childrenText != null && !childrenText.isEmpty()) {
                    children = Integer.parseInt(childrenText);
                } else {
                    children = 0;
                }
                String header = "( ";
                resourcePriceTotal = 0.0;
                double units;
                // For -9998 and -9995 units are hours, fractional; for -9997 and -9996 whole days,
                // truncated, with the singular label only for exactly 1; otherwise 1.
                switch (chargeType) {
                    case -9998:
                    case -9995: {
                        double span = toMs - fromMs;
                        units = span / 3.6E06;
                        header = "( " + String.format("%.0f", Double.valueOf(units)) + " " + getString(R.string.text_unit_hours);
                        break;
                    }
                    case -9997:
                    case -9996: {
                        double span = toMs - fromMs;
                        units = (int) (span / 8.64E07);
                        if (units > 0.0 && units < 2.0) {
                            header = "( " + String.format("%.0f", Double.valueOf(units)) + " " + getString(R.string.text_dayUnit_day);
                            break;
                        }
                        header = "( " + String.format("%.0f", Double.valueOf(units)) + " " + getString(R.string.text_dayUnit_days);
                        break;
                    }
                    default:
                        units = 1.0;
                        break;
                }
                String calculation;
                // -9998 and -9997 charge price times units. -9996 and -9995 charge per head, for
                // example price 100, 3 days, 2 adults and 1 child at 50 percent gives 100*3*2 +
                // 50*3*1 = 750. Other types give no formula and a total of 0.
                switch (values.getAsInteger(getString(R.string.tc_rp_charge_type))) {
                    case -9998:
                    case -9997:
                        calculation = String.format(price % 1.0 != 0.0 ? "%.2f" : "%.0f", Double.valueOf(price)) + unit
                                + " * " + String.format("%.0f", Double.valueOf(units));
                        resourcePriceTotal = price * units;
                        break;
                    case -9996:
                    case -9995:
                        if (adults > 0) {
                            header = header + " / " + adults + " "
                                    + getString(R.string.text_AdultsC).replace(":", "").toLowerCase();
                            String priceFormat;
                            if (price % 1.0 != 0.0) {
                                priceFormat = "%.2f";
                            } else {
                                priceFormat = "%.0f";
                            }
                            calculation = String.format(priceFormat, Double.valueOf(price)) + unit + " * "
                                    + String.format("%.0f", Double.valueOf(units)) + " * " + adults;
                            resourcePriceTotal = price * units * adults;
                        } else {
                            calculation = "";
                        }
                        if (children > 0) {
                            header = header + " / " + children + " "
                                    + getString(R.string.text_ChildrenC).replace(":", "").toLowerCase();
                            if (!calculation.isEmpty()) {
                                calculation = calculation + " + ";
                            }
                            calculation = calculation + String.format(childPrice % 1.0 != 0.0 ? "%.2f" : "%.0f", Double.valueOf(childPrice))
                                    + unit + " * " + String.format("%.0f", Double.valueOf(units)) + " * " + children;
                            resourcePriceTotal = resourcePriceTotal + units * childPrice * children;
                        }
                        break;
                    default:
                        calculation = "";
                        break;
                }
                // The header ends with the price row's name in quotes, and the formula goes on the
                // following line.
                String title = header + " / \"" + priceName + "\" )";
                String summary = title + "\n" + calculation;
                String totalFormat = resourcePriceTotal % 1.0 != 0.0 ? "%.2f" : "%.0f";
                String result = getString(R.string.text_SumC) + " "
                        + String.format(totalFormat, Double.valueOf(resourcePriceTotal)) + " " + unit;
                ((TextView) findViewById(R.id.res_price_calc_result_tv))
                        .setTextColor(ThemeUtils.getAttrColor(self, R.attr.textColor_r2));
                ((TextView) findViewById(R.id.res_price_summary_tv)).setText(summary);
                ((TextView) findViewById(R.id.res_price_summary_tv)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.res_price_calc_result_tv)).setText(result);
                ((TextView) findViewById(R.id.res_price_calc_result_tv)).setVisibility(View.VISIBLE);
                updatePriceTotal("");
                return;
            }
            ((TextView) self.findViewById(R.id.res_price_summary_tv)).setText("");
            ((TextView) self.findViewById(R.id.res_price_summary_tv)).setVisibility(View.GONE);
            ((TextView) self.findViewById(R.id.res_price_calc_result_tv)).setText("");
            ((TextView) self.findViewById(R.id.res_price_calc_result_tv)).setVisibility(View.GONE);
            return;
        }
        ((TextView) self.findViewById(R.id.res_price_summary_tv)).setText("");
        ((TextView) self.findViewById(R.id.res_price_summary_tv)).setVisibility(View.GONE);
        ((TextView) self.findViewById(R.id.res_price_calc_result_tv)).setText("");
        ((TextView) self.findViewById(R.id.res_price_calc_result_tv)).setVisibility(View.GONE);
    }

    /**
     * Refreshes the date, time and length buttons and the header from fromCal and toCal.
     */
    private void updateDateButtons() {
        Button fromDateButton = (Button) findViewById(R.id.from_date_btn);
        Locale locale = Locale.getDefault();
        Object[] fromArgs = new Object[3];
        Calendar from = fromCal;
        fromArgs[0] = from;
        fromArgs[1] = from;
        fromArgs[2] = from;
        // Each %t conversion uses up one argument, so the same calendar is passed three times to
        // print day of month, abbreviated month and year.
        fromDateButton.setText(String.format(locale, "%te %tb %tY", fromArgs));
        Button toDateButton = (Button) findViewById(R.id.to_date_btn);
        Locale toLocale = Locale.getDefault();
        Object[] toArgs = new Object[3];
        Calendar to = toCal;
        toArgs[0] = to;
        toArgs[1] = to;
        toArgs[2] = to;
        toDateButton.setText(String.format(toLocale, "%te %tb %tY", toArgs));
        ((Button) findViewById(R.id.from_time_btn))
                .setText(DateTimeFormats.formatHourMinute(self, fromCal.get(Calendar.HOUR_OF_DAY), fromCal.get(Calendar.MINUTE)));
        ((Button) findViewById(R.id.to_time_btn))
                .setText(DateTimeFormats.formatHourMinute(self, toCal.get(Calendar.HOUR_OF_DAY), toCal.get(Calendar.MINUTE)));
        ((Button) findViewById(R.id.rsv_duration_btn))
                .setText(DateTimeFormats.formatDuration(self, toCal.getTimeInMillis() - fromCal.getTimeInMillis()));
        // After any date change the buttons and header switch from the cached grey and yellow to
        // white.
        if (dateChanged) {
            ((Button) findViewById(R.id.from_date_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((Button) findViewById(R.id.to_date_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((Button) findViewById(R.id.from_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((Button) findViewById(R.id.to_time_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((Button) findViewById(R.id.rsv_duration_btn)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.hdr_label)).setTextColor(ThemeUtils.getAttrColor(self, R.attr.textWhiteColor));
        }
        TextView header;
        StringBuilder builder;
        String tail;
        // The "**" wrapping is rebuilt only while the header already has it and no date has
        // changed; otherwise the header becomes weekday - date - time with no marker.
        if (!dateChanged && ((TextView) findViewById(R.id.hdr_label)).getText().toString().contains("**")) {
            header = (TextView) findViewById(R.id.hdr_label);
            builder = new StringBuilder();
            builder.append("** ");
            builder.append(DateTimeFormats.formatWeekday(getApplicationContext(), fromCal));
            builder.append(" - ");
            builder.append(DateTimeFormats.formatDateLong(getApplicationContext(), fromCal));
            builder.append(" - ");
            builder.append(DateTimeFormats.formatTime(getApplicationContext(), fromCal));
            tail = " **";
        } else {
            header = (TextView) findViewById(R.id.hdr_label);
            builder = new StringBuilder();
            builder.append(DateTimeFormats.formatWeekday(getApplicationContext(), fromCal));
            builder.append(" - ");
            builder.append(DateTimeFormats.formatDateLong(getApplicationContext(), fromCal));
            builder.append(" - ");
            tail = DateTimeFormats.formatTime(getApplicationContext(), fromCal);
        }
        header.setText(builder.append(tail).toString());
    }

    /**
     * Shows the employee's label, or "surname name" when the label is empty. -1 is ignored and
     * keeps the current employee, while an id with no row resets employeeId to -1.
     */
    private void setEmployee(long newEmployeeId) {
        if (newEmployeeId == -1L) {
            return;
        }
        ContentValues values = EmployeeDb.loadBasicRecord(newEmployeeId, self, dbHelper);
        if (values != null && values.size() != 0) {
            String label = values.getAsString(self.getString(R.string.tc_emp_label));
            if (label.isEmpty()) {
                String surname = values.getAsString(self.getString(R.string.tc_emp_surname));
                label = (!surname.isEmpty() ? surname + " " : surname)
                        + values.getAsString(self.getString(R.string.tc_emp_name));
            }
            ((TextView) self.findViewById(R.id.employee_btn)).setText(label);
            employeeId = newEmployeeId;
            return;
        }
        employeeId = -1L;
    }

    /**
     * Writes the unit to every payment unit label, then lets updatePriceTotal decide, with that
     * unit, whether the total may be recalculated.
     */
    private void setPaymentUnit(String unit) {
        ((Button) findViewById(R.id.pricetotal_units_btn)).setText(unit);
        ((TextView) findViewById(R.id.payadvance_units_tv)).setText(unit);
        ((TextView) findViewById(R.id.payrest_units_tv)).setText(unit);
        ((TextView) findViewById(R.id.paydeposit_units_tv)).setText(unit);
        updatePriceTotal(unit);
    }

    private void updateReminderIcon() {
        ((ImageView) findViewById(R.id.rsv_rmdmins_btn_ico)).setImageResource(ReminderDialog.reminderIconRes(self, reminderMode));
    }

    /**
     * Shows the resource's short name and colour; a colour of -1 uses the default drawable
     * instead. Nothing changes when the resource row is missing.
     */
    private void updateResource() {
        ContentValues values = ServiceRepository.get(serviceId, self, dbHelper);
        if (values != null && values.size() != 0) {
            ((TextView) findViewById(R.id.resource_btn))
                    .setText(values.getAsString(self.getString(R.string.tc_res_shortName)));
            int color = values.getAsInteger(getString(R.string.tc_res_color));
            if (color == -1) {
                findViewById(R.id.resource_color_tv).setBackgroundResource(R.drawable.resource_slctr_ds);
            } else {
                findViewById(R.id.resource_color_tv).setBackgroundColor(color);
            }
        }
    }

    private void updateSmsReminderIcon() {
        ((ImageView) findViewById(R.id.rsv_sms_rmdmins_btn_ico)).setImageResource(ReminderDialog.reminderIconRes(self, smsReminderMode));
    }

    /**
     * Shows the group's icon and name and stores the id. An id with no row leaves both the button
     * and servantGroupId unchanged.
     */
    private void setGroup(long groupId) {
        ContentValues values = ServantDao.getServantValues(groupId, self, dbHelper);
        if (values == null) {
            return;
        }
        Button button = (Button) self.findViewById(R.id.event_group_btn);
        button.setBackgroundResource(ServantDao.getServantIcon(self,
                values.getAsInteger(self.getString(R.string.tc_servant_const_id))));
        ((Button) self.findViewById(R.id.event_group_btn)).setTextColor(Color.WHITE);
        ((Button) self.findViewById(R.id.event_group_btn))
                .setText(values.getAsString(self.getString(R.string.tc_servant_surname))
                        + values.getAsString(self.getString(R.string.tc_servant_name)));
        servantGroupId = groupId;
    }

    /**
     * The remaining amount is total minus discount minus advance; the deposit does not count.
     * Commas are accepted as decimal points, and the discount percent is capped at 100. For
     * example total 200, discount 50 and advance 30 show 25% and leave 120.
     */
    private void updatePaymentRest() {
        if (((EditText) findViewById(R.id.payadvance_value_et)).getText().toString() == null) {
            return;
        }
        try {
            double total = Double.parseDouble(((EditText) findViewById(R.id.pricetotal_value_et))
                    .getText().toString().replace(",", "."));
            String discountText = ((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString();
            double discount;
            if (discountText != null && !((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString().isEmpty()) {
                discount = Double.parseDouble(((EditText) findViewById(R.id.paydiscount_value_et))
                        .getText().toString().replace(",", "."));
                double percent = 100.0;
                double computed = discount * 100.0 / total;
                if (!(computed > 100.0)) {
                    percent = computed;
                }
                String percentFormat = percent % 1.0 != 0.0 ? "%.1f" : "%.0f";
                ((TextView) findViewById(R.id.paydiscount_units_tv))
                        .setText(String.format(percentFormat, Double.valueOf(percent)) + "%");
            } else {
                ((TextView) findViewById(R.id.paydiscount_units_tv)).setText("");
                discount = 0.0;
            }
            double rest = total - discount
                    - Double.parseDouble(((EditText) findViewById(R.id.payadvance_value_et))
                    .getText().toString().replace(",", "."));
            String restFormat = rest % 1.0 != 0.0 ? "%.2f" : "%.0f";
            ((TextView) findViewById(R.id.payrest_value_et)).setText(String.format(restFormat, Double.valueOf(rest)));
        } catch (Exception e) {
            // incomplete or non-numeric input: leave the rest as it is
        }
    }

    /**
     * Chooses the unit argument when it is non-empty, otherwise the unit button's text, and
     * compares it with the first configured unit.
     */
    private void updatePriceTotal(String unit) {
        String[] units = DbSetup.readConfigValue(self, self.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]");
        int visibility = View.VISIBLE;
        String firstUnit = units[0];
        boolean isDefaultUnit = (unit != null && !unit.isEmpty()
                || ((Button) findViewById(R.id.pricetotal_units_btn)).getText().toString() == null ? unit
                : ((Button) findViewById(R.id.pricetotal_units_btn)).getText().toString()).trim().equals(firstUnit.trim());
        // Only AUTO mode with the default unit overwrites the total with the calculated sum;
        // otherwise the pencil icon shows that the total is entered by hand.
        if (isDefaultUnit && priceMode == PriceMode.AUTO) {
            String format = (servicesTotal + resourcePriceTotal) % 1.0 != 0.0 ? "%.2f" : "%.0f";
            priceSetByCode = true;
            ((EditText) findViewById(R.id.pricetotal_value_et))
                    .setText(String.format(format, Double.valueOf(servicesTotal + resourcePriceTotal)));
            findViewById(R.id.pricetotal_edit_ico).setVisibility(View.GONE);
        } else {
            findViewById(R.id.pricetotal_edit_ico).setVisibility(View.VISIBLE);
        }
        View view;
        // The calc panel is hidden while both calculated sums are zero, and shows the service
        // part, the resource part and their sum in the first unit when either is non-zero.
        if (resourcePriceTotal + servicesTotal == 0.0) {
            view = findViewById(R.id.calc_price_ll);
            visibility = View.GONE;
        } else {
            String servicesFormat = servicesTotal % 1.0 != 0.0 ? "%.2f" : "%.0f";
            ((TextView) findViewById(R.id.calc_price_a_tv)).setText(String.format(servicesFormat, Double.valueOf(servicesTotal)));
            String resourceFormat = resourcePriceTotal % 1.0 != 0.0 ? "%.2f" : "%.0f";
            ((TextView) findViewById(R.id.calc_price_b_tv)).setText(String.format(resourceFormat, Double.valueOf(resourcePriceTotal)));
            String sumFormat = (servicesTotal + resourcePriceTotal) % 1.0 == 0.0 ? "%.0f" : "%.2f";
            ((TextView) findViewById(R.id.calc_price_sum_tv))
                    .setText(String.format(sumFormat, Double.valueOf(servicesTotal + resourcePriceTotal)) + "  " + firstUnit);
            view = findViewById(R.id.calc_price_ll);
        }
        view.setVisibility(visibility);
    }

    /**
     * Keeps the adults count equal to the number of persons, but only while it already tracked the
     * list within one and no children are entered. For example adults 3 with a list of 2 after a
     * removal becomes 2, and adults 2 with a list of 3 after an addition becomes 3; other counts
     * are left alone.
     */
    private void syncAdultsCount(boolean personRemoved) {
        String adultsText = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
        int adults;
        if (adultsText != null && !adultsText.isEmpty()) {
            adults = Integer.parseInt(adultsText);
        } else {
            adults = 0;
        }
        String childrenText = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
        int children = childrenText != null && !childrenText.isEmpty() ? Integer.parseInt(childrenText) : 0;
        ArrayList<Long> ids = ReservationRepository.parseIds(personsList);
        if (children == 0) {
            EditText adultsEdit;
            StringBuilder builder;
            if (personRemoved && ids.size() == adults - 1) {
                adultsEdit = (EditText) findViewById(R.id.adults_value_et);
                builder = new StringBuilder();
            } else {
                if (ids.size() != adults + 1) {
                    return;
                }
                adultsEdit = (EditText) findViewById(R.id.adults_value_et);
                builder = new StringBuilder();
            }
            adultsEdit.setText(builder.append("").append(ids.size()).toString());
        }
    }

    /**
     * Rebuilds the person rows for the ids in the list, in the order of PersonRepository.listPersons rather than
     * the list order. Persons whose group is missing or has a const id of -1 get no row.
     */
    private void showPersons(String ids) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int index = 0;
        params.topMargin = 0;
        params.bottomMargin = 0;
        ((LinearLayout) findViewById(R.id.rsv_persons_ll)).removeAllViews();
        ArrayList<AppointmentRecord> persons = PersonRepository.listPersons(this.self, dbHelper);
        ArrayList<Long> selectedIds = ReservationRepository.parseIds(ids);
        // The old rows are already cleared, so a null person list leaves the section empty.
        if (persons == null) {
            return;
        }
        for (final AppointmentRecord person : persons) {
            if (!selectedIds.contains(person.getId())) {
                continue;
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.leftMargin = this.self.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) * 4;
            rowParams.rightMargin = this.self.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin) * 2;
            LinearLayout row = new LinearLayout(this.self);
            row.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                    getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
            row.setLayoutParams(rowParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(R.drawable.list_text_row_sel);
            row.setClickable(true);
            View colorBox = new View(this.self);
            ContentValues group = ServantDao.getServantValues(person.getValues()
                    .getAsLong(this.self.getString(R.string.tc_user_group_dbId)), this.self, dbHelper);
            int constId;
            if (group != null) {
                constId = group.getAsInteger(this.self.getString(R.string.tc_servant_const_id));
            } else {
                constId = -1;
            }
            // Persons without a group, or whose group has const id -1, are left out of the list
            // but stay in personsList.
            if (constId == -1) {
                continue;
            }
            colorBox.setBackgroundResource(ServantDao.getServantIcon(this.self, constId));
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
                    getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
            boxParams.topMargin = (int) (this.self.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 0.52F);
            boxParams.bottomMargin = 0;
            colorBox.setLayoutParams(boxParams);
            TextView nameView = new IdTextView(this.self, person.getId());
            nameView.setSingleLine();
            nameView.setText("  "
                    + person.getValues().getAsString(this.self.getString(R.string.tc_user_surname))
                    + " " + person.getValues().getAsString(this.self.getString(R.string.tc_user_name)));
            ThemeUtils.applyTextAppearance(this.self, nameView, R.style.dataForm_labelStyle);
            nameView.setTextColor(ThemeUtils.getAttrColor(this.self, R.attr.textWhiteColor));
            nameView.setPadding(0,
                    this.self.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin), 0,
                    this.self.getResources().getDimensionPixelSize(R.dimen.main_view_srvc_btn_topMargin));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // remembered so the click can be repeated after a permission grant
                    AddReservationActivity.this.pendingPersonRow = (LinearLayout) clicked;
                    // Any useGsm value other than "N" lets the action dialog offer GSM actions.
                    boolean useGsm = !AddReservationActivity.appConfig.getAsString(
                            AddReservationActivity.this.self.getString(R.string.app_cfg_param_useGsm)).trim().equals("N");
                    AddReservationActivity activity = AddReservationActivity.this;
                    PersonActionDialog.show(activity.self, activity.dbHelper,
                            person.getValues().getAsString(activity.self.getString(R.string.tc_user_surname))
                                    + " " + person.getValues().getAsString(activity.self.getString(R.string.tc_user_name)),
                            person.getValues().getAsString(activity.self.getString(R.string.tc_user_tel_no)),
                            person.getId(), useGsm, activity.personActionCallback);
                }
            });
            row.addView(colorBox);
            row.addView(nameView);
            ((LinearLayout) findViewById(R.id.rsv_persons_ll)).addView(row, rowParams);
        }
        ArrayList<Long> parsedIds = ReservationRepository.parseIds(ids);
        for (; index < parsedIds.size(); index++) {
            if (parsedIds.get(index).longValue() == -1L) {
                parsedIds.remove(index);
            }
        }
    }

    /**
     * Returns true and disables the OK button when ReservationRepository reports any collision for
     * this span, resource and employee, and re-enables it otherwise. The reservation's own id is
     * passed along with them. With no employee or resource it returns false and leaves the button
     * as it was.
     */
    private boolean checkConflicts() {
        if (employeeId == -1L) {
            return false;
        }
        if (serviceId == -1L) {
            return false;
        }
        if (ReservationRepository.checkCollisions(self, dbHelper, reservationDbId, fromCal.getTimeInMillis(),
                toCal.getTimeInMillis(), serviceId, employeeId) != ReservationRepository.conflictNone) {
            ((ImageButton) findViewById(R.id.ok_btn)).setEnabled(false);
            ((ImageButton) findViewById(R.id.ok_btn)).setAlpha(0.7F);
            return true;
        }
        ((ImageButton) findViewById(R.id.ok_btn)).setEnabled(true);
        ((ImageButton) findViewById(R.id.ok_btn)).setAlpha(1.0F);
        return false;
    }

    /**
     * The OK path checks in order: employee, resource, group availability, battery exemption, SMS
     * support and SMS permission, then collisions. Each failed check hides the progress indicator
     * and returns, so the user must press OK again. Only after all checks pass is the row written.
     */
    public boolean handleButton(View view) {
        Intent intent = new Intent();
        if (view.getId() == R.id.ok_btn) {
            if (employeeId == -1L) {
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                GroupSelectDialog.showGroupSelectDialog(dbHelper, view, this.self.getString(R.string.text_EmployeeC), false,
                        employeeSelectedCallback);
                return true;
            }
            if (serviceId == -1L) {
                ResourceChooser.showResourceChooser(this.self, dbHelper, resourceSelectedCallback);
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                return true;
            }
            ContentValues group = ServantDao.getServantValues(servantGroupId, this.self, dbHelper);
            // A missing group row, or one whose available column is 0, blocks saving with a
            // message.
            if (group == null || group.getAsInteger(getString(R.string.tc_servant_available)).intValue() == 0) {
                ThemeUtils.showToast(this.self, getString(R.string.text_SelectedGroupIsDisabled));
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                return true;
            }
            // Any reminder other than -1 needs the app exempt from battery optimisation; the
            // message's callback starts the exemption request.
            if (reminderMode != -1 || smsReminderMode != -1) {
                final BatteryOptimization batteryOptimization = new BatteryOptimization();
                if (!batteryOptimization.isIgnoring(this.self)) {
                    ThemeUtils.showMessage(this.self, this.self.getString(R.string.text_batteryOptimiserOFFrequired),
                            null, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    batteryOptimization.requestIgnore(AddReservationActivity.this.self);
                                    return false;
                                }
                            });
                    try {
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    } catch (Exception e) {}
                    return false;
                }
            }
            // SMS reminders are checked only on devices with telephony. A missing SMS service
            // shows a prompt, and missing permissions open that package's screen with the "po" and
            // "thi" extras.
            if (TelephonyChecker.hasTelephony(this.self) && smsReminderMode != -1) {
                if (!ReminderService.isSmsServiceAvailable(this.self)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ReminderService.showSmsLibRequired(AddReservationActivity.this.self);
                        }
                    });
                    ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                    return true;
                }
                if (!ReminderService.hasSmsPermissions(this.self)) {
                    Intent smsLibIntent = new Intent();
                    smsLibIntent.setClassName(this.self.getString(R.string.libsms_pkg),
                            this.self.getString(R.string.libsms_pkg) + ".ItemsListAct");
                    smsLibIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    smsLibIntent.putExtra("po", true);
                    smsLibIntent.putExtra("thi", ThemeUtils.getThemeId(this.self));
                    this.self.startActivity(smsLibIntent);
                    ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                    return true;
                }
            }
            long span = toMs - fromMs;
            // A span of zero or less is saved as one hour (3600000 ms).
            long duration = span <= 0L ? 3600000L : span;
            ContentValues values = new ContentValues();
            Calendar calendar = Calendar.getInstance();
            // The start's year, month and day are returned only when a date changed, so the caller
            // can act on the new day.
            if (dateChanged) {
                calendar.setTimeInMillis(fromMs);
                intent.putExtra("y", calendar.get(Calendar.YEAR));
                intent.putExtra("m", calendar.get(Calendar.MONTH));
                intent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
            }
            // Collisions are checked once more right before writing.
            if (checkConflicts()) {
                ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                return true;
            }
            values.clear();
            values.put(getResources().getString(R.string.tc_reservFromTs), Long.valueOf(fromMs));
            values.put(getResources().getString(R.string.tc_reservDurMs), Long.valueOf(duration));
            values.put(getResources().getString(R.string.tc_reservation_srvc_id), Long.valueOf(serviceId));
            values.put(getResources().getString(R.string.tc_reservation_title),
                    ((EditText) findViewById(R.id.title_edit)).getText().toString().trim());
            values.put(getResources().getString(R.string.tc_reservation_note), noteEdit.getText().toString().trim());
            values.put(getResources().getString(R.string.tc_reminder_mode), Integer.valueOf(reminderMode));
            values.put(getResources().getString(R.string.tc_sms_reminder_mode), Integer.valueOf(smsReminderMode));
            values.put(getResources().getString(R.string.tc_rsv_progress_note),
                    ((EditText) findViewById(R.id.progress_edit)).getText().toString().trim());
            values.put(getResources().getString(R.string.tc_rsv_persons_list), personsList);
            values.put(getResources().getString(R.string.tc_rsv_group_dbId), Long.valueOf(servantGroupId));
            values.put(getResources().getString(R.string.tc_rsv_emp_id), Long.valueOf(employeeId));
            values.put(getResources().getString(R.string.tc_rsv_price_editable), Integer.valueOf(priceMode));
            // Each payment field is parsed in its own try block, so one unparsable field only
            // leaves that column out. Empty fields are saved as 0, and "12,5" is saved as 12.5.
            try {
                String unitText = ((Button) findViewById(R.id.pricetotal_units_btn)).getText().toString();
                String unit = unitText == null ? "" : unitText;
                values.put(getResources().getString(R.string.tc_rsv_paymentUnit), unit.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String text = ((EditText) findViewById(R.id.pricetotal_value_et)).getText().toString();
                String number = text == null || text.isEmpty() ? "0" : text;
                values.put(getResources().getString(R.string.tc_rsv_paymentTotal),
                        Double.valueOf(Double.parseDouble(number.replace(",", "."))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String text = ((EditText) findViewById(R.id.paydiscount_value_et)).getText().toString();
                String number = text == null || text.isEmpty() ? "0" : text;
                values.put(getResources().getString(R.string.tc_rsv_paymentDiscount),
                        Double.valueOf(Double.parseDouble(number.replace(",", "."))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String text = ((EditText) findViewById(R.id.payadvance_value_et)).getText().toString();
                String number = text == null || text.isEmpty() ? "0" : text;
                values.put(getResources().getString(R.string.tc_rsv_paymentAdvance),
                        Double.valueOf(Double.parseDouble(number.replace(",", "."))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String text = ((EditText) findViewById(R.id.paydeposit_value_et)).getText().toString();
                String number = text != null && !text.isEmpty() ? text : "0";
                values.put(getResources().getString(R.string.tc_rsv_paymentDeposit),
                        Double.valueOf(Double.parseDouble(number.replace(",", "."))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!servicesList.equals("?")) {
                values.put(getResources().getString(R.string.tc_rsv_srvcs), servicesList);
            }
            values.put(getResources().getString(R.string.tc_rsv_res_price_id), Long.valueOf(resourcePriceId));
            // Changing a date saves the state as APPOINTMENT_STATE_OK, which also ends the cached
            // state.
            if (dateChanged) {
                values.put(getResources().getString(R.string.tc_reservation_state),
                        Integer.valueOf(getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)));
            }
            String adultsText = ((EditText) findViewById(R.id.adults_value_et)).getText().toString();
            int adults = adultsText != null && !adultsText.isEmpty() ? Integer.parseInt(adultsText) : 0;
            values.put(getResources().getString(R.string.tc_rsv_adults_cnt), Integer.valueOf(adults));
            String childrenText = ((EditText) findViewById(R.id.children_value_et)).getText().toString();
            int children = childrenText != null && !childrenText.isEmpty() ? Integer.parseInt(childrenText) : 0;
            values.put(getResources().getString(R.string.tc_rsv_children_cnt), Integer.valueOf(children));
            // Reminders get "RM" before the row changes and "ST" after it.
            ReminderService.dispatchReminderAction(this.self, "RM", "");
            long savedId;
            if (reservationDbId != -1L) {
                // With a date change, an existing non-cached row is marked with code 2 before the
                // update and the row is marked with code 1 after it. Without a date change no sync
                // mark is made here.
                if (dateChanged && reservationState != getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
                    SyncHelper.markForSync(reservationDbId, 2, this.self, dbHelper);
                }
                ReservationRepository.update(reservationDbId, values, this.self, dbHelper);
                if (dateChanged) {
                    savedId = reservationDbId;
                    SyncHelper.markForSync(savedId, 1, this.self, dbHelper);
                }
            } else {
                // A new reservation takes over the timer values from the scratch row, which is
                // then zeroed for the next one.
                ContentValues rtcValues = ReservationRepository.loadValues(rtcRecordId, this.self, dbHelper);
                if (rtcValues != null && rtcValues.size() > 0) {
                    values.put(getString(R.string.tc_rsv_rtc_start_ts),
                            rtcValues.getAsLong(getString(R.string.tc_rsv_rtc_start_ts)));
                    values.put(getString(R.string.tc_rsv_rtc_duration_ms),
                            rtcValues.getAsLong(getString(R.string.tc_rsv_rtc_duration_ms)));
                    resetRtcRecord();
                }
                values.put(getResources().getString(R.string.tc_reservation_state),
                        Integer.valueOf(getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)));
                // A new row is always stored with APPOINTMENT_STATE_OK, gets a last-update
                // timestamp and is marked for sync with code 1.
                savedId = ReservationRepository.insert(values, this.self, dbHelper);
                new WebCalSync().saveLastUpdateTs(this.self, System.currentTimeMillis(), 2);
                SyncHelper.markForSync(savedId, 1, this.self, dbHelper);
            }
            ReminderService.dispatchReminderAction(this.self, "ST", "");
            // record a change when time, resource, group or state differ from what was loaded
            boolean unchanged = (origFromMs == null || origFromMs.longValue() == fromMs)
                    && (origToMs == null || origToMs.longValue() == toMs)
                    && (origServiceId == null || origServiceId.longValue() == serviceId)
                    && (origGroupId == null || origGroupId.longValue() == servantGroupId)
                    && (origState == null || origState.intValue() == reservationState);
            if (!unchanged) {
                new WebCalSync().saveLastUpdateTs(this.self, System.currentTimeMillis(), 2);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
        if (view.getId() == R.id.cancel_btn) {
            // Cancel returns -1 for both ids with RESULT_CANCELED.
            intent.putExtra("appointment_db_id", -1L);
            intent.putExtra("user_id", -1L);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results other than RESULT_OK are ignored for every request.
        if (resultCode != RESULT_OK) {
            return;
        }
        int addUserRequest = getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID);
        // After the user editor, customers are reloaded and the returned id is added to the
        // persons list when absent. A result without "user_db_id" closes this screen.
        if (requestCode == addUserRequest) {
            loadCustomers();
            if ((selectedCustomerId = intent.getLongExtra("user_db_id", -1L)) == -1L) {
                finish();
            } else {
                if (!ReservationRepository.parseIds(personsList).contains(selectedCustomerId)) {
                    StringBuilder builder;
                    if (personsList.length() == 0) {
                        builder = new StringBuilder();
                        builder.append("");
                    } else {
                        builder = new StringBuilder();
                        builder.append(personsList);
                        builder.append(",");
                    }
                    personsList = builder.append(selectedCustomerId).toString();
                }
                // Posted so the filter is cleared and the rows rebuilt after onActivityResult and
                // the onStart that follows it have run.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AddReservationActivity.selectedCustomerId = -1L;
                        AddReservationActivity.this.customerFilterEdit.setText("");
                        AddReservationActivity.this.showPersons(AddReservationActivity.this.personsList);
                        AddReservationActivity.this.syncAdultsCount(false);
                    }
                });
            }
        }
        // The participants screen returns its list in "iss", which replaces personsList unchanged.
        if (requestCode == self.getResources().getInteger(R.integer.SELEVENTPARTICIPANTS_ACT_ID)) {
            if (!intent.hasExtra("iss")) {
                return;
            }
            if (!intent.getStringExtra("iss").isEmpty()) {
                ArrayList<Long> ids = ReservationRepository.parseIds(intent.getStringExtra("iss"));
                for (int index = 0; index < ids.size(); index++) {
                    if (ids.get(index).longValue() == -1L) {
                        ids.remove(index);
                    }
                }
            }
            personsList = intent.getStringExtra("iss");
            syncAdultsCount(false);
        }
        // 43612 is the request code used by the add service button; the returned "svi" selection
        // replaces servicesList.
        if (requestCode == 43612 && intent != null && intent.hasExtra("svi")) {
            servicesList = intent.getStringExtra("svi");
            updateServices();
        }
        // 13926 is the date picker's request code. It needs the new y/m/d and the original
        // fy/fm/fd, ignores an unchanged date or a year outside 1971 to 2100, and changes the date
        // that "svi" names while keeping its time of day.
        if (requestCode == 13926) {
            if (!intent.hasExtra("y") || !intent.hasExtra("fy") || !intent.hasExtra("m") || !intent.hasExtra("fm")
                    || !intent.hasExtra("d") || !intent.hasExtra("fd")) {
                return;
            }
            if (intent.getIntExtra("y", -1) == intent.getIntExtra("fy", -1)
                    && intent.getIntExtra("m", -1) == intent.getIntExtra("fm", -1)
                    && intent.getIntExtra("d", -1) == intent.getIntExtra("fd", -1)) {
                return;
            }
            if (intent.getIntExtra("y", -1) == -1 || intent.getIntExtra("m", -1) == -1
                    || intent.getIntExtra("d", -1) == -1 || intent.getIntExtra("y", -1) < 1971
                    || intent.getIntExtra("y", -1) > 2100) {
                return;
            }
            if (intent.getIntExtra("svi", -1) == R.id.from_date_btn || intent.getIntExtra("svi", -1) == R.id.to_date_btn) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(intent.getIntExtra("svi", -1) == R.id.from_date_btn ? fromMs : toMs);
                calendar.set(Calendar.YEAR, intent.getIntExtra("y", -1));
                calendar.set(Calendar.MONTH, intent.getIntExtra("m", -1));
                calendar.set(Calendar.DAY_OF_MONTH, intent.getIntExtra("d", -1));
                if (intent.getIntExtra("svi", -1) == R.id.from_date_btn) {
                    // Moving the start leaves the end where it was, so the duration changes, and a
                    // start moved past the end makes the span negative and stops service pricing.
                    long newFrom = fromMs = calendar.getTimeInMillis();
                    fromCal.setTimeInMillis(newFrom);
                    ((Button) findViewById(R.id.from_date_btn)).setText(DateTimeFormats.formatDateLong(self, calendar));
                    ContentValues resource = ServiceRepository.get(serviceId, self, dbHelper);
                    String shortName = resource != null && resource.size() > 0
                            ? resource.getAsString(self.getString(R.string.tc_res_shortName))
                            : "";
                    ((TextView) findViewById(R.id.hdr_label))
                            .setText(shortName + " / " + DateTimeFormats.formatDateTime(self, fromCal));
                    dateText = DateTimeFormats.formatDateTime(self, fromCal);
                } else {
                    long newTo = toMs = calendar.getTimeInMillis();
                    toCal.setTimeInMillis(newTo);
                    ((Button) findViewById(R.id.to_date_btn)).setText(DateTimeFormats.formatDateLong(self, calendar));
                }
                ((Button) findViewById(R.id.rsv_duration_btn))
                        .setText(DateTimeFormats.formatDuration(self, toCal.getTimeInMillis() - fromCal.getTimeInMillis()));
                updateServices();
                updateResourcePrice(resourcePriceId);
                checkConflicts();
                dateChanged = true;
                updateDateButtons();
            }
        }
        // 12763 is the time picker's request code. It ignores missing or unchanged hour and minute
        // values, then sets the time on whichever end "svi" names.
        if (requestCode == 12763) {
            if (!intent.hasExtra("h") || !intent.hasExtra("fh") || !intent.hasExtra("m") || !intent.hasExtra("fm")) {
                return;
            }
            if (intent.getIntExtra("h", -1) == intent.getIntExtra("fh", -1)
                    && intent.getIntExtra("m", -1) == intent.getIntExtra("fm", -1)) {
                return;
            }
            if (intent.getIntExtra("h", -1) == -1 || intent.getIntExtra("m", -1) == -1) {
                return;
            }
            if (intent.getIntExtra("svi", -1) == R.id.from_time_btn || intent.getIntExtra("svi", -1) == R.id.to_time_btn) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(intent.getIntExtra("svi", -1) == R.id.from_time_btn ? fromMs : toMs);
                // Seconds are zeroed, so picked times land on whole minutes.
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.HOUR_OF_DAY, intent.getIntExtra("h", -1));
                calendar.set(Calendar.MINUTE, intent.getIntExtra("m", -1));
                if (intent.getIntExtra("svi", -1) == R.id.from_time_btn) {
                    long newFrom = fromMs = calendar.getTimeInMillis();
                    fromCal.setTimeInMillis(newFrom);
                    ((Button) findViewById(R.id.from_time_btn)).setText(DateTimeFormats.formatTime(self, calendar));
                    ContentValues resource = ServiceRepository.get(serviceId, self, dbHelper);
                    String shortName = resource != null && resource.size() > 0
                            ? resource.getAsString(self.getString(R.string.tc_res_shortName))
                            : "";
                    ((TextView) findViewById(R.id.hdr_label))
                            .setText(shortName + " / " + DateTimeFormats.formatDateTime(self, fromCal));
                    dateText = DateTimeFormats.formatDateTime(self, fromCal);
                } else {
                    long newTo = toMs = calendar.getTimeInMillis();
                    toCal.setTimeInMillis(newTo);
                    ((Button) findViewById(R.id.to_time_btn)).setText(DateTimeFormats.formatTime(self, calendar));
                }
                ((Button) findViewById(R.id.rsv_duration_btn))
                        .setText(DateTimeFormats.formatDuration(self, toCal.getTimeInMillis() - fromCal.getTimeInMillis()));
                updateServices();
                updateResourcePrice(resourcePriceId);
                checkConflicts();
                // As with the date picker, prices and collisions are recomputed before dateChanged
                // is set and the buttons are redrawn.
                dateChanged = true;
                updateDateButtons();
            }
        }
        // After the customer list screen, customers are reloaded and a returned "pid" other than
        // -1 is added to the persons list when absent.
        if (requestCode == self.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID)) {
            loadCustomers();
            if (intent != null && intent.hasExtra("pid")) {
                if (intent.getLongExtra("pid", -1L) == -1L) {
                    return;
                }
                long personId = intent.getLongExtra("pid", -1L);
                if (!ReservationRepository.parseIds(personsList).contains(personId)) {
                    StringBuilder builder;
                    if (personsList.length() == 0) {
                        builder = new StringBuilder();
                        builder.append("");
                    } else {
                        builder = new StringBuilder();
                        builder.append(personsList);
                        builder.append(",");
                    }
                    personsList = builder.append(personId).toString();
                }
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        AddReservationActivity.selectedCustomerId = -1L;
                        AddReservationActivity.this.customerFilterEdit.setText("");
                        AddReservationActivity.this.showPersons(AddReservationActivity.this.personsList);
                        AddReservationActivity.this.syncAdultsCount(false);
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ThemeUtils.applyTheme(self);
        // FEATURE_NO_TITLE has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_appointment_layout);
        if (!SubscriptionExpiry.isEligibleForPrompt(self)) {
            AdConsentHelper adRequestFactory = new AdConsentHelper();
            (adView = (AdView) findViewById(R.id.adView)).loadAd(adRequestFactory.buildAdRequest(self));
            // Visibility 0 is View.VISIBLE and 8 is View.GONE.
            findViewById(R.id.adView).setVisibility(0);
        } else {
            findViewById(R.id.adView).setVisibility(8);
        }
        dbHelper = new DatabaseHelper(getApplicationContext());
        reservationTable = getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
        // The statics outlive a single activity instance, so each creation resets them before the
        // intent is read.
        selectedServantId = -1L;
        selectedCustomerId = -1L;
        customerToShowId = -1L;
        pendingServantId = -1L;
        servantGroupId = -1L;
        employeeId = -1L;
        dateChanged = false;
        serviceId = -1L;
        reservationState = -1;
        Intent intent = getIntent();
        // An existing reservation is loaded later by onStart; "srvc_id" pre-selects a resource for
        // either kind.
        reservationDbId = getIntent().getLongExtra("appointment_db_id", -1L);
        serviceId = intent.getLongExtra("srvc_id", -1L);
        long loadedId = reservationDbId;
        ImageButton deleteButton = (ImageButton) findViewById(R.id.delete_btn);
        if (loadedId == -1L) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeleteConfirmDialogs.showDeleteConfirm(view, "", AddReservationActivity.this.deleteConfirmedCallback, false);
                }
            });
        }
        // New reservation: the start uses the intent's day or today, the intent's hour or the
        // configured first hour, and the intent's minutes or 0. It is then rounded by
        // DateTimeFormats.roundMinutes with 15.
        if (reservationDbId == -1L) {
            fromCal = Calendar.getInstance();
            toCal = Calendar.getInstance();
            fromCal.set(Calendar.SECOND, 0);
            toCal.set(Calendar.SECOND, 0);
            if (intent.getIntExtra("year", -1) != -1 && intent.getIntExtra("month", -1) != -1
                    && intent.getIntExtra("day", -1) != -1) {
                fromCal.set(Calendar.YEAR, intent.getIntExtra("year", -1));
                fromCal.set(Calendar.MONTH, intent.getIntExtra("month", -1));
                fromCal.set(Calendar.DAY_OF_MONTH, intent.getIntExtra("day", -1));
            }
            if (intent.getIntExtra("hour", -1) != -1) {
                fromCal.set(Calendar.HOUR_OF_DAY, intent.getIntExtra("hour", -1));
            } else {
                // The configured first hour is parsed as an int and used when the intent gives no
                // hour.
                fromCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(DbSetup.readConfigValue(self, getString(R.string.appParam_showFromHour))));
            }
            if (intent.getIntExtra("mins", -1) != -1) {
                fromCal.set(Calendar.MINUTE, intent.getIntExtra("mins", -1));
            } else {
                fromCal.set(Calendar.MINUTE, 0);
            }
            DateTimeFormats.roundMinutes(fromCal, 15);
            fromMs = fromCal.getTimeInMillis();
            toCal.setTimeInMillis(fromCal.getTimeInMillis());
            // The default length is 24 hours.
            toCal.add(Calendar.DAY_OF_MONTH, 1);
            toMs = toCal.getTimeInMillis();
        }
        config = new DbSetup(getApplicationContext());
        appConfig = DbSetup.loadConfigValues(getApplicationContext());
        noteEdit = (EditText) findViewById(R.id.appt_note);
        (customerFilterEdit = (AutoCompleteTextView) findViewById(R.id.cu_filter_edit))
                .setHint(getString(R.string.text_entername_or_click_btn));
        // With no customer selected and no text typed it opens the customer list in the "ppm"
        // mode; otherwise it opens the user editor with the selected id and the typed name.
        findViewById(R.id.add_cu_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String typed = AddReservationActivity.this.customerFilterEdit.getText().toString().trim();
                Intent intent;
                Activity activity;
                Resources resources;
                int requestId;
                if (AddReservationActivity.selectedCustomerId == -1L && typed.isEmpty()) {
                    intent = new Intent(AddReservationActivity.this.getApplicationContext(), CustomersActivity.class);
                    intent.putExtra("ppm", true);
                    activity = AddReservationActivity.this;
                    resources = activity.getApplicationContext().getResources();
                    requestId = R.integer.APP_CUSTOMERS_ACTIVITY_ID;
                } else {
                    intent = new Intent(AddReservationActivity.this.getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", AddReservationActivity.selectedCustomerId);
                    intent.putExtra(AddReservationActivity.this.self.getString(R.string.tc_user_name),
                            AddReservationActivity.this.customerFilterEdit.getText().toString().trim());
                    activity = AddReservationActivity.this;
                    resources = activity.getApplicationContext().getResources();
                    requestId = R.integer.ADD_USER_ACTIVITY_ID;
                }
                activity.startActivityForResult(intent, resources.getInteger(requestId));
            }
        });
        findViewById(R.id.event_group_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddReservationActivity activity = AddReservationActivity.this;
                // The chosen group arrives in groupSelectedCallback.
                ServantSelectDialog.showServantSelectDialog(activity.self, activity.dbHelper, activity.groupSelectedCallback);
            }
        });
        findViewById(R.id.edit_event_group_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The group editor gets the current group id; its result code is not handled in
                // onActivityResult.
                Intent intent = new Intent(AddReservationActivity.this.getApplicationContext(), UpdateServantActivity.class);
                intent.putExtra("servant_id", AddReservationActivity.servantGroupId);
                Activity activity = AddReservationActivity.this;
                activity.startActivityForResult(intent,
                        activity.getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
            }
        });
        findViewById(R.id.employee_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupSelectDialog.showGroupSelectDialog(AddReservationActivity.this.dbHelper, view,
                        AddReservationActivity.this.self.getString(R.string.text_EmployeeC),
                        false, AddReservationActivity.this.employeeSelectedCallback);
            }
        });
        findViewById(R.id.rsv_duration_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddReservationActivity activity = AddReservationActivity.this;
                long start = activity.fromMs;
                // The duration dialog gets the reservation, resource, employee, start and current
                // length; its choice arrives in durationSelectedCallback.
                ReservationDateTimeDialog.showDialog(activity.self, activity.dbHelper, true, 3, AddReservationActivity.reservationDbId,
                        AddReservationActivity.serviceId, AddReservationActivity.employeeId, start,
                        activity.toMs - start, activity.durationSelectedCallback);
            }
        });
        // Editing keeps the timer in the reservation's own row; a new reservation uses the scratch
        // row.
        long existingId = reservationDbId;
        if (existingId >= 0L) {
            rtcRecordId = existingId;
        } else {
            ensureRtcRecord();
        }
        findViewById(R.id.rsv_rtc_duration_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DurationDialog timerDialog = new DurationDialog();
                AddReservationActivity activity = AddReservationActivity.this;
                timerDialog.showDurationDialog(activity.self, activity.dbHelper, activity.handler, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        AddReservationActivity activity = AddReservationActivity.this;
                        RtcTimer timerView = activity.rtcTimerView;
                        if (timerView != null) {
                            // After the dialog the timer view is refreshed from the row so it
                            // shows the stored values.
                            timerView.refresh(activity.self, activity.dbHelper, activity.handler, null,
                                    (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn),
                                    activity.rtcRecordId, true);
                        }
                        return false;
                    }
                }, activity.rtcRecordId);
            }
        });
        rtcTimerView = new RtcTimer(self, dbHelper, handler, null,
                (TextView) findViewById(R.id.rsv_rtc_duration_btn), rtcRecordId, true);
        // Each date and time button sends its current value and its own view id as "svi", so the
        // result branches know which end to change.
        findViewById(R.id.from_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(AddReservationActivity.this.fromMs);
                Intent intent = new Intent(AddReservationActivity.this.getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.from_date_btn);
                intent.putExtra("y", calendar.get(Calendar.YEAR));
                intent.putExtra("m", calendar.get(Calendar.MONTH));
                intent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                AddReservationActivity.this.startActivityForResult(intent, 13926);
            }
        });
        findViewById(R.id.from_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(AddReservationActivity.this.fromMs);
                Intent intent = new Intent(AddReservationActivity.this.getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", calendar.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("m", calendar.get(Calendar.MINUTE));
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.from_time_btn);
                intent.putExtra("tt", "");
                AddReservationActivity.this.startActivityForResult(intent, 12763);
            }
        });
        findViewById(R.id.to_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(AddReservationActivity.this.toMs);
                Intent intent = new Intent(AddReservationActivity.this.getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.to_date_btn);
                intent.putExtra("y", calendar.get(Calendar.YEAR));
                intent.putExtra("m", calendar.get(Calendar.MONTH));
                intent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                AddReservationActivity.this.startActivityForResult(intent, 13926);
            }
        });
        findViewById(R.id.to_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(AddReservationActivity.this.toMs);
                Intent intent = new Intent(AddReservationActivity.this.getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", calendar.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("m", calendar.get(Calendar.MINUTE));
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.to_time_btn);
                intent.putExtra("tt", "");
                AddReservationActivity.this.startActivityForResult(intent, 12763);
            }
        });
        findViewById(R.id.resource_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddReservationActivity activity = AddReservationActivity.this;
                ResourceChooser.showResourceChooser(activity.self, activity.dbHelper, activity.resourceSelectedCallback);
            }
        });
        findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity host = AddReservationActivity.this.self;
                // The reminder dialog lists the email and notification reminder choices; the SMS
                // dialog below omits the 5 minute option.
                ReminderDialog.showReminderDialog(host, host.getString(R.string.text_Remind), R.layout.sel_rmd_dlg,
                        new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h,
                                R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19},
                        AddReservationActivity.this.reminderSelectedCallback);
            }
        });
        findViewById(R.id.rsv_sms_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without telephony the SMS reminder button does nothing; without the SMS service
                // it shows a prompt instead of the dialog.
                if (!TelephonyChecker.hasTelephony(AddReservationActivity.this.self)) {
                    return;
                }
                if (!ReminderService.isSmsServiceAvailable(AddReservationActivity.this.self)) {
                    AddReservationActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ReminderService.showSmsLibRequired(AddReservationActivity.this.self);
                        }
                    });
                } else {
                    Activity host = AddReservationActivity.this.self;
                    ReminderDialog.showReminderDialog(host, host.getString(R.string.text_SmsRemind), R.layout.sel_sms_rmd_dlg,
                            new int[]{R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h,
                                    R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19},
                            AddReservationActivity.this.smsReminderSelectedCallback);
                }
            }
        });
        // A new reservation starts with the configured default reminders; a missing or unparsable
        // value leaves -1.
        if (reservationDbId == -1L) {
            reminderMode = -1;
            try {
                reminderMode = Integer.parseInt(DbSetup.readConfigValue(self, getString(R.string.appCfg_defaultRsvRmd)));
            } catch (Exception e) {}
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderDialog.describeReminder(self, reminderMode));
            updateReminderIcon();
            smsReminderMode = -1;
            try {
                smsReminderMode = Integer.parseInt(DbSetup.readConfigValue(self, getString(R.string.appCfg_defaultRsvSmsRmd)));
            } catch (Exception e) {}
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderDialog.describeReminder(self, smsReminderMode));
            updateSmsReminderIcon();
        }
        // SMS reminders are hidden on devices without telephony or when useGsm is "N".
        if (!TelephonyChecker.hasTelephony(self)
                || appConfig.getAsString(self.getString(R.string.app_cfg_param_useGsm)).trim().equals("N")) {
            findViewById(R.id.rsv_sms_rmd_lbl).setVisibility(View.GONE);
            findViewById(R.id.rsv_sms_rmdmins_btn_ll).setVisibility(View.GONE);
        }
        ((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) AddReservationActivity.this.findViewById(R.id.appt_note)).append("\n------\n");
            }
        });
        ((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends the current date and time, in the device's formats, between asterisks to
                // the note.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(AddReservationActivity.this.self.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(AddReservationActivity.this.self.getApplicationContext());
                ((EditText) AddReservationActivity.this.findViewById(R.id.appt_note))
                        .append(" * " + dateFormat.format(new Date()) + " " + timeFormat.format(new Date()) + " *  ");
            }
        });
        ((ImageView) findViewById(R.id.ico_hrsep2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) AddReservationActivity.this.findViewById(R.id.progress_edit)).append("\n------\n");
            }
        });
        ((ImageView) findViewById(R.id.ico_dt2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(AddReservationActivity.this.self.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(AddReservationActivity.this.self.getApplicationContext());
                ((EditText) AddReservationActivity.this.findViewById(R.id.progress_edit))
                        .append(" * " + dateFormat.format(new Date()) + " " + timeFormat.format(new Date()) + " *  ");
            }
        });
        ((ImageView) findViewById(R.id.res_price_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddReservationActivity activity = AddReservationActivity.this;
                // The chosen price id arrives in message.obj and is applied to the current
                // resource; a null obj changes nothing.
                PaymentUnitDialogs.showPaymentUnitsDialog(AddReservationActivity.serviceId, activity.self, activity.config, activity.dbHelper,
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                Object obj = message.obj;
                                if (obj == null) {
                                    return false;
                                }
                                AddReservationActivity.this.updateResourcePrice((Long) obj);
                                return false;
                            }
                        });
            }
        });
        Activity host = self;
        DbSetup.readConfigValue(host, host.getString(R.string.appCfg_paymentUnits));
        ((EditText) findViewById(R.id.adults_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Each change to the adult count reprices both services and the resource price,
                // since both can charge per head.
                AddReservationActivity.this.updateServices();
                AddReservationActivity activity = AddReservationActivity.this;
                activity.updateResourcePrice(activity.resourcePriceId);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        ((EditText) findViewById(R.id.children_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                AddReservationActivity.this.updateServices();
                AddReservationActivity activity = AddReservationActivity.this;
                activity.updateResourcePrice(activity.resourcePriceId);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        ((Button) findViewById(R.id.pricetotal_units_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddReservationActivity activity = AddReservationActivity.this;
                // The picker's arg1 becomes the price mode and its text the payment unit; an empty
                // unit is ignored.
                PriceMode.showUnitPicker(activity.self, activity.config, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        Object obj = message.obj;
                        if (obj != null && !((String) obj).isEmpty()) {
                            AddReservationActivity activity = AddReservationActivity.this;
                            activity.priceMode = message.arg1;
                            activity.setPaymentUnit(((String) message.obj).trim());
                        }
                        return false;
                    }
                });
            }
        });
        // Cleared before the watcher is attached, so the first change the user types is treated as
        // manual.
        priceSetByCode = false;
        ((EditText) findViewById(R.id.pricetotal_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                AddReservationActivity.this.updatePaymentRest();
                AddReservationActivity activity = AddReservationActivity.this;
                // only edits by the user switch the price between manual and calculated
                if (!activity.priceSetByCode) {
                    // Clearing the total by hand switches back to AUTO so the calculated price
                    // fills it again.
                    if (!editable.toString().isEmpty()) {
                        activity.priceMode = PriceMode.MANUAL;
                        activity.findViewById(R.id.pricetotal_edit_ico).setVisibility(View.VISIBLE);
                    } else {
                        activity.priceMode = PriceMode.AUTO;
                        activity.findViewById(R.id.pricetotal_edit_ico).setVisibility(View.GONE);
                    }
                } else {
                    activity.priceSetByCode = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        ((EditText) findViewById(R.id.paydiscount_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                AddReservationActivity.this.updatePaymentRest();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        ((EditText) findViewById(R.id.payadvance_value_et)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                AddReservationActivity.this.updatePaymentRest();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        ((ImageView) findViewById(R.id.add_srvc_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddReservationActivity activity = AddReservationActivity.this;
                // The service screen opens only for a positive span; it gets the current
                // selection, the span in ms and both head counts.
                if (activity.toMs - activity.fromMs <= 0L) {
                    return;
                }
                String adultsText = ((EditText) activity.findViewById(R.id.adults_value_et)).getText().toString();
                int adults = adultsText != null && !adultsText.isEmpty() ? Integer.parseInt(adultsText) : 0;
                String childrenText = ((EditText) activity.findViewById(R.id.children_value_et)).getText().toString();
                int children = childrenText != null && !childrenText.isEmpty() ? Integer.parseInt(childrenText) : 0;
                Intent intent = new Intent(activity.getApplicationContext(), ServiceSelectAct_dds.class);
                intent.putExtra("svi", activity.servicesList);
                intent.putExtra("dr", activity.toMs - activity.fromMs);
                intent.putExtra("adc", adults);
                intent.putExtra("chc", children);
                activity.startActivityForResult(intent, 43612);
            }
        });
        ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View clicked) {
                ((RelativeLayout) AddReservationActivity.this.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                // short delay so the progress indicator is drawn before saving
                AddReservationActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // handleButton runs after the 20 ms delay and hides the indicator itself
                        // on every early return.
                        AddReservationActivity.this.handleButton(clicked);
                    }
                }, 20L);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel calls handleButton directly, with no progress indicator.
                AddReservationActivity.this.handleButton((ImageButton) view);
            }
        });
        (footerMenuAnimator = new FooterMenuAnimator()).setupFooterMenu(self);
    }

    /**
     * For a new reservation the scratch timer row is zeroed, so a timer that was never saved is
     * discarded; the database helper is closed last.
     */
    @Override
    protected void onDestroy() {
        RtcTimer timerView = rtcTimerView;
        if (timerView != null) {
            timerView.stopTimer();
        }
        if (reservationDbId == -1L) {
            resetRtcRecord();
        }
        AdView banner = adView;
        if (banner != null) {
            banner.destroy();
        }
        SQLiteOpenHelper helper = dbHelper;
        if (helper != null) {
            helper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AdView banner = adView;
        if (banner != null) {
            banner.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result of 0 from PermissionHandler repeats the person row click that triggered the
        // request, then forgets the row.
        if (PermissionHandler.handleRequestResult(this, new Handler(), requestCode, permissions, grantResults) == 0) {
            LinearLayout row = pendingPersonRow;
            if (row != null) {
                row.performClick();
                pendingPersonRow = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdView banner = adView;
        if (banner != null) {
            banner.resume();
        }
    }

    /**
     * Runs on every return to the screen: configuration and customers are reloaded and
     * loadReservation refills only what is still unset.
     */
    @Override
    protected void onStart() {
        super.onStart();
        appConfig = DbSetup.loadConfigValues(getApplicationContext());
        loadCustomers();
        loadReservation(reservationDbId);
        long customerId = customerToShowId;
        if (customerId != -1L) {
            try {
                customerFilterEdit.setText(customerNames.get(Long.valueOf(customerId)));
            } catch (Exception e) {}
            customerToShowId = -1L;
        }
        // Reminder modes still at -2 after loading become -1, which saving treats as no reminder.
        if (reminderMode == -2) {
            reminderMode = -1;
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderDialog.describeReminder(self, reminderMode));
            updateReminderIcon();
        }
        if (smsReminderMode == -2) {
            smsReminderMode = -1;
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderDialog.describeReminder(self, smsReminderMode));
            updateSmsReminderIcon();
        }
        servantNames = ServantDao.getServantNames(getApplicationContext());
        defaultServantId = ServantDao.getDefaultServantId(getApplicationContext());
        String[] names = new String[servantNames.size()];
        servantNames.values().toArray(names);
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        // A new reservation, or one without a selected servant, takes the default servant unless a
        // pending id exists; otherwise the pending id wins.
        if ((reservationDbId == -1L || selectedServantId == -1L) && pendingServantId == -1L) {
            selectedServantId = defaultServantId;
        } else {
            long pending = pendingServantId;
            if (pending != -1L) {
                selectedServantId = pending;
            }
            ServantDao.getServantValues(getApplicationContext(), selectedServantId)
                    .getAsInteger(getApplicationContext().getResources().getString(R.string.tc_servant_const_id)).intValue();
        }
        // The date buttons and header are rebuilt last, so they reflect the loaded times and the
        // cached "**" marking.
        updateDateButtons();
        checkConflicts();
    }
}
