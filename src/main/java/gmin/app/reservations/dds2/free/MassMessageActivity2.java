/*
 * Lets the user choose SMS recipients in one of five modes and sends one text to all of them.
 * Picking a mode in toPeriodCallback, or changing a date or the resource, rebuilds two parallel
 * columns: one of checkboxes that carry record ids and one of descriptive rows. Whenever a box
 * changes, the refresh method for the current mode rebuilds uDbIdsList and the count shown in
 * msgsnum_tv. listenersEnabled is the shared switch that lets code set boxes without starting
 * recounts. The send button hands off to a worker thread, where sendMessages joins the selected
 * numbers with commas and sendAndWait waits for the SMS_SENT receiver registered in onCreate.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import util.AnalyticsConsent;
import app.absence.AppointmentRecord;
import app.absence.DateTimeFormats;
import app.absence.ItemListDialogs;
import app.absence.DbSetup;
import app.absence.ThemeUtils;
import app.absence.ServantDao;
import app.absence.EmployeeDb;
import app.absence.PersonRepository;
import app.absence.ReservationRepository;
import app.absence.TelephonyChecker;
import app.absence.ServiceRepository;
import app.absence.DatabaseHelper;
import app.absence.ResourceChooser;

/**
 * onCreate loads configuration, wires every button, builds the shared layout params and registers
 * smsSentReceiver before showing mode 1. onDestroy closes dbHelper and unregisters the receiver.
 * Everything else is reached from listeners, dialog callbacks and onActivityResult, except
 * sendMessages, which runs on its own thread.
 */
public class MassMessageActivity2 extends Activity {

    /**
     * Kept as a field so anonymous listeners and callbacks can reach the activity without
     * qualifying this.
     */
    Activity activity = this;
    /**
     * Created and registered in onCreate and unregistered in onDestroy. Its onReceive is the only
     * place that sets smsSendResult to a value; sendAndWait only resets it.
     */
    BroadcastReceiver smsSentReceiver;
    /**
     * Supplies the message template and signature read in onCreate.
     */
    DbSetup appConfig = null;
    DatabaseHelper dbHelper = null;
    ContentValues cfgValues = null;
    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the main thread's
     * looper. The loaders post each new row through it, and rows are attached in posting order.
     */
    Handler handler = null;
    /**
     * Person record ids of the current recipients, with no duplicates. Each refresh clears and
     * rebuilds it from the checked boxes, the send button refuses to go on while it is empty, and
     * sendMessages reads it on the worker thread to collect numbers.
     */
    ArrayList<Long> uDbIdsList = new ArrayList<>();
    /**
     * Start of the selected period in epoch milliseconds. It is -1 until onCreate loads the saved
     * value, and onActivityResult sets it to midnight of the picked day.
     */
    long msPeriodStart = -1;
    /**
     * End of the selected period in epoch milliseconds, set to 23:59:59 of the picked day. The
     * reservation-based modes skip reservations that end before msPeriodStart or begin after this
     * value.
     */
    long msPeriodLimit = -1;
    /**
     * View id of the date button pressed last. onActivityResult uses it to decide whether the
     * picked day sets the start or the end of the period.
     */
    int periodBnClicked = -1;
    /**
     * Numbers are collected and sendSmsTo is called only while this is 1.
     */
    int rMode = 1;
    /**
     * Current recipient mode, 1 to 5, matching the cases in toPeriodCallback and updateModeButton.
     * onCreate ends by calling loadCuGroupTargets, which sets it to 1.
     */
    int smsTo = 3;

    /**
     * Database id of the resource used by mode 5. onCreate sets it to the first record from
     * ServiceRepository.getAll, and setSelectedSrvcCallback replaces it. It stays -9999 when that
     * list is null.
     */
    long resourceId = -9999;
    /**
     * Null while a send is pending, then 0 or 1. smsSentReceiver writes it on the main thread and
     * sendAndWait polls it on the worker thread; volatile makes the write visible to the polling
     * loop.
     */
    volatile Integer smsSendResult = null;
    /**
     * Row text colours, read from theme attributes in onCreate. loadReservations uses them for the
     * time, duration, employee, service, persons and note columns.
     */
    static int noteColor, timeColor, durationColor, employeeColor, serviceColor, personsColor;

    /**
     * Receives the mode picked in the ItemListDialogs list opened by to_mode_btn. The chosen
     * button id arrives in arg1 and selects both smsTo and the loader that rebuilds the list.
     */
    Handler.Callback toPeriodCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msgObj) {

            // An id outside these five cases leaves smsTo and the list as they were.
            switch (msgObj.arg1) {
                case R.id.btn_grpmsg_mode_cugrp:
                    smsTo = 1;
                    loadCuGroupTargets();
                    break;
                case R.id.btn_grpmsg_mode_employee:
                    smsTo = 2;
                    loadEmployeeTargets();
                    break;
                case R.id.btn_grpmsg_mode_rsvgrp:
                    smsTo = 3;
                    loadRsvGroupTargets();
                    break;
                case R.id.btn_grpmsg_mode_rsvdate:
                    smsTo = 4;
                    // Mode 4 passes -9999 as the resource id where mode 5 passes resourceId; both
                    // list reservations inside the period.
                    loadReservations(-9999);
                    break;
                case R.id.btn_grpmsg_mode_resource:
                    smsTo = 5;
                    loadReservations(resourceId);
                    break;
            }
            return true; // true if the message should not be processed by other callbacks
        }
    };

    /**
     * Receives the resource picked in ResourceChooser, opened from srvc_btn. It stores the id,
     * restyles srvc_btn with the resource's colours and reloads the reservation rows for that
     * resource.
     */
    Handler.Callback setSelectedSrvcCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msgObj) {

            // msgObj.obj must hold a Long. The field changes before the lookup, so it keeps the
            // new id even when the lookup below finds nothing.
            resourceId = (Long) msgObj.obj;
            ContentValues cvSrvc = ServiceRepository.get(resourceId, activity, dbHelper);
            if (cvSrvc == null) {
                return true;
            }

            Button bSrvc = (Button) findViewById(R.id.srvc_btn);
            bSrvc.setText("" + cvSrvc.getAsString( getApplicationContext().getResources().getString(R.string.tc_res_shortName) ));

            int color = cvSrvc.getAsInteger(getString(R.string.tc_res_color));
            int textColor = cvSrvc.getAsInteger(getString(R.string.tc_res_textcolor));
            // When the stored colour is -1, the button gets the resource_slctr_ds drawable and
            // white text in place of the stored text colour.
            if (color == -1) {
                findViewById(R.id.srvc_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                textColor = Color.WHITE;
            } else
                findViewById(R.id.srvc_btn).setBackgroundColor(color);
            ((TextView)findViewById(R.id.srvc_btn)).setTextColor(textColor);

            // smsTo is left as it is; loadReservations shows srvc_ll and restyles the button again
            // only when smsTo is 5.
            loadReservations(resourceId);
            return true; // true if the message should not be processed by other callbacks
        }
    };

    /**
     * Mode 1 shows one checkbox row per available record from ServantDao.getAllServants. Checking
     * rows makes refreshCuGroupCount select every person whose group id matches a checked record.
     * Old rows, the select-all row and the count are cleared first, and the resource and date bars
     * are hidden because the recount uses neither.
     */
    private void loadCuGroupTargets() {

        // Set here as well as in toPeriodCallback because onCreate calls this method directly.
        smsTo = 1;
        updateModeButton();

        ((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();

        ((LinearLayout)findViewById(R.id.srvc_ll)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

        // A null list leaves the emptied screen with the count at 0 and the select-all row hidden.
        ArrayList<AppointmentRecord> grpArray = ServantDao.getAllServants(activity, dbHelper);
        if (grpArray == null) {
            return ;
        }
        // Looks up the platform check-box drawable by name in the android package; getIdentifier
        // returns 0 when no such resource exists.
        int chkBoxBtnId = Resources.getSystem().
                getIdentifier("btn_check", "drawable", "android");

        for (final AppointmentRecord groupData : grpArray){

            // Records whose available value is 0 get no row, so they can never be checked.
            if (groupData.getValues().getAsInteger(getString(R.string.tc_servant_available)) == 0)
                continue;

            final int groupColorIdx = groupData.getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            String shortName = groupData.getValues().getAsString(activity.getString(R.string.tc_servant_surname));
            // Surname and name are joined with no separator: surname "S" and name "N" give "SN".
            shortName += groupData.getValues().getAsString(activity.getString(R.string.tc_servant_name));

            TextView colorName = new TextView(activity);
            {
                ThemeUtils.applyTextAppearance(activity, colorName, R.style.dataForm_labelStyle);
                colorName.setTextColor(Color.WHITE);
                colorName.setText(shortName);
                colorName.setMaxLines(1);
                colorName.setEllipsize(TextUtils.TruncateAt.END);
                colorName.setGravity(Gravity.CENTER);
                // The label's background is the icon returned for the record's const id, and the
                // white text is drawn over it.
                colorName.setBackgroundResource(ServantDao.getServantIcon(activity, groupColorIdx));
                colorName.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                );
            }

            // Each checkbox carries its record id, which the refresh methods read back with
            // getRecordId when they count.
            final CheckBox cb = new IdCheckBox(activity, groupData.getId());{
                cb.setButtonDrawable(chkBoxBtnId);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                        // Returns early while code is setting boxes in bulk, so the select-all
                        // loop starts one recount instead of one per row.
                        if (!listenersEnabled)
                            return;

                        refreshCuGroupCount();

                        // Unchecking any row also unchecks all_cb. Listeners are off around that
                        // call, so the all-box listener does not then uncheck every row.
                        if (!isChecked) {
                            listenersEnabled = false;
                            ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
                            listenersEnabled = true;
                        }
                    }
                });
            }

            // A 1-pixel-wide checkbox with the same button drawable starts each text row, laid out
            // with spacerParams.
            final CheckBox spacerBox = new CheckBox(activity);
            {
                spacerBox.setButtonDrawable(chkBoxBtnId);
                spacerBox.setWidth(1);
                spacerBox.setBackgroundColor(0x112233);
            }

            final LinearLayout checkRow = new LinearLayout(activity);
            checkRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            checkRow.setOrientation(LinearLayout.HORIZONTAL);
            // The checkbox and its label go into separate rows of two separate columns. They line
            // up because checkRowParams and textRowParams give both rows the same height.
            checkRow.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0,
                                getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
            checkRow.addView(cb);

            // Rows are attached later by handler's looper, in posting order. Row i of cb_rows_ll
            // and row i of text_rows_ll therefore describe the same record, and the recount walks
            // cb_rows_ll only.
            handler.post(new Runnable() { @Override public void run() { ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).
                    addView(checkRow, checkRowParams);
            }});

            final LinearLayout inputRow = new LinearLayout(activity);
            {
                inputRow.setOrientation(LinearLayout.HORIZONTAL);
                inputRow.addView(spacerBox, spacerParams);
                inputRow.addView(colorName, labelParams);
                inputRow.setPadding(0, 0, 0, 0);
            }

            handler.post(new Runnable() { @Override public void run() { ((LinearLayout)activity.findViewById(R.id.text_rows_ll)).
                    addView(inputRow, textRowParams);
            }});
        }

        // The size test counts every returned record, including ones skipped above as unavailable.
        if (grpArray.size() > 0)
            handler.post(new Runnable() { @Override public void run() { ((RelativeLayout)findViewById(R.id.allCboxRow_ll)).
                    setVisibility(View.VISIBLE);
            }});

        // Resets all_cb with listeners off, so its listener does not set any row boxes during the
        // reload.
        listenersEnabled = false;
        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
        listenersEnabled = true;
    }

    /**
     * Mode 2 shows one row per record from EmployeeDb.loadAllBasic. The date bar stays visible
     * because refreshEmployeeCount selects the persons of in-period reservations whose employee is
     * checked.
     */
    private void loadEmployeeTargets() {

        smsTo = 2;
        updateModeButton();

        ((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();

        ((LinearLayout)findViewById(R.id.srvc_ll)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);

        ((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

        ArrayList<AppointmentRecord> grpArray = EmployeeDb.loadAllBasic(activity, dbHelper);
        if (grpArray == null) {
            return ;
        }
        int chkBoxBtnId = Resources.getSystem().
                getIdentifier("btn_check", "drawable", "android");

        for (final AppointmentRecord groupData : grpArray){

            // The label field is used when set; otherwise surname and name are joined with a
            // space. An empty label with surname "S" and name "N" gives "S N", and an empty
            // surname gives just "N".
            String shortName = groupData.getValues().getAsString(activity.getString(R.string.tc_emp_label));
            if (shortName.isEmpty()) {
                shortName = groupData.getValues().getAsString(activity.getString(R.string.tc_emp_surname));
                if (!shortName.isEmpty())
                    shortName += " ";
                shortName += groupData.getValues().getAsString(activity.getString(R.string.tc_emp_name));
            }

            TextView colorName = new TextView(activity);
            {
                ThemeUtils.applyTextAppearance(activity, colorName, R.style.dataForm_labelStyle);
                // These labels have no background icon, so the text colour follows the theme:
                // white below theme id 4, black from 4 up.
                colorName.setTextColor(ThemeUtils.getThemeId(activity) < 4 ? Color.WHITE : Color.BLACK);
                colorName.setText(shortName);
                colorName.setMaxLines(1);
                colorName.setEllipsize(TextUtils.TruncateAt.END);
                colorName.setGravity(Gravity.CENTER);
                colorName.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                );
            }

            final CheckBox cb = new IdCheckBox(activity, groupData.getId());{
                cb.setButtonDrawable(chkBoxBtnId);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                        if (!listenersEnabled)
                            return;

                        // Recounts recipients for every checked employee, not just this one.
                        refreshEmployeeCount();

                        if (!isChecked) {
                            listenersEnabled = false;
                            ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
                            listenersEnabled = true;
                        }
                    }
                });
            }

            final CheckBox spacerBox = new CheckBox(activity);
            {
                spacerBox.setButtonDrawable(chkBoxBtnId);
                spacerBox.setWidth(1);
                spacerBox.setBackgroundColor(0x112233);
            }

            final LinearLayout checkRow = new LinearLayout(activity);
            checkRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            checkRow.setOrientation(LinearLayout.HORIZONTAL);
            checkRow.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0,
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
            checkRow.addView(cb);

            handler.post(new Runnable() { @Override public void run() { ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).
                    addView(checkRow, checkRowParams);
            }});

            final LinearLayout inputRow = new LinearLayout(activity);
            {
                inputRow.setOrientation(LinearLayout.HORIZONTAL);
                inputRow.addView(spacerBox, spacerParams);
                inputRow.addView(colorName, labelParams);
                inputRow.setPadding(0, 0, 0, 0);
            }

            handler.post(new Runnable() { @Override public void run() { ((LinearLayout)activity.findViewById(R.id.text_rows_ll)).
                    addView(inputRow, textRowParams);
            }});
        }

        if (grpArray.size() > 0)
            handler.post(new Runnable() { @Override public void run() { ((RelativeLayout)findViewById(R.id.allCboxRow_ll)).
                    setVisibility(View.VISIBLE);
            }});

        listenersEnabled = false;
        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
        listenersEnabled = true;
    }

    /**
     * Mode 3 builds the same rows as mode 1 from ServantDao.getAllServants, but shows the date
     * bar. Checking a row makes refreshRsvGroupCount select the persons of in-period reservations
     * whose group id matches.
     */
    private void loadRsvGroupTargets() {

        smsTo = 3;
        updateModeButton();

        ((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();

        ((LinearLayout)findViewById(R.id.srvc_ll)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);

        ((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

        ArrayList<AppointmentRecord> grpArray = ServantDao.getAllServants(activity, dbHelper);
        if (grpArray == null) {
            return ;
        }

        int chkBoxBtnId = Resources.getSystem().
                getIdentifier("btn_check", "drawable", "android");

        for (final AppointmentRecord groupData : grpArray){

            if (groupData.getValues().getAsInteger(getString(R.string.tc_servant_available)) == 0)
                continue;

            final int groupColorIdx = groupData.getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            String shortName = groupData.getValues().getAsString(activity.getString(R.string.tc_servant_surname));
            shortName += groupData.getValues().getAsString(activity.getString(R.string.tc_servant_name));

            TextView colorName = new TextView(activity);
            {
                ThemeUtils.applyTextAppearance(activity, colorName, R.style.dataForm_labelStyle);
                colorName.setTextColor(Color.WHITE);
                colorName.setText(shortName);
                colorName.setMaxLines(1);
                colorName.setEllipsize(TextUtils.TruncateAt.END);
                colorName.setGravity(Gravity.CENTER);
                colorName.setBackgroundResource(ServantDao.getServantIcon(activity, groupColorIdx));
                colorName.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                );
            }

            final CheckBox cb = new IdCheckBox(activity, groupData.getId());{
                cb.setButtonDrawable(chkBoxBtnId);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                        if (!listenersEnabled)
                            return;

                        // Matches on reservation group ids, not on the persons' own group ids used
                        // by mode 1.
                        refreshRsvGroupCount();

                        if (!isChecked) {
                            listenersEnabled = false;
                            ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
                            listenersEnabled = true;
                        }
                    }
                });
            }

            final CheckBox spacerBox = new CheckBox(activity);
            {
                spacerBox.setButtonDrawable(chkBoxBtnId);
                spacerBox.setWidth(1);
                spacerBox.setBackgroundColor(0x112233);
            }

            final LinearLayout checkRow = new LinearLayout(activity);
            checkRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            checkRow.setOrientation(LinearLayout.HORIZONTAL);
            checkRow.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0,
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
            checkRow.addView(cb);

            handler.post(new Runnable() { @Override public void run() { ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).
                    addView(checkRow, checkRowParams);
            }});

            final LinearLayout inputRow = new LinearLayout(activity);
            {
                inputRow.setOrientation(LinearLayout.HORIZONTAL);
                inputRow.addView(spacerBox, spacerParams);
                inputRow.addView(colorName, labelParams);
                inputRow.setPadding(0, 0, 0, 0);
            }

            handler.post(new Runnable() { @Override public void run() { ((LinearLayout)activity.findViewById(R.id.text_rows_ll)).
                    addView(inputRow, textRowParams);
            }});
        }

        if (grpArray.size() > 0)
            handler.post(new Runnable() { @Override public void run() { ((RelativeLayout)findViewById(R.id.allCboxRow_ll)).
                     setVisibility(View.VISIBLE);
            }});

        listenersEnabled = false;
        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
        listenersEnabled = true;
    }

    /**
     * Modes 4 and 5 show one row per reservation returned for resourceDbId in the period with
     * state APPOINTMENT_STATE_OK. Each row shows group colour, service (unless smsTo is 5), start
     * time, duration, employee, persons and note. Checking rows makes the row listener gather the
     * persons of all checked reservations.
     */
    private void loadReservations(long resourceDbId) {

        updateModeButton();

        ((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();

        ((TextView)findViewById(R.id.msgsnum_tv)).setText("0");
        ((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);

        // Mode 5 shows srvc_ll and styles srvc_btn from resourceId, as setSelectedSrvcCallback
        // does. If that resource is missing or has no values, the method stops and the list stays
        // empty.
        if (smsTo == 5) {
            ContentValues cvSrvc = ServiceRepository.get(resourceId, activity, dbHelper);
            if (cvSrvc == null || cvSrvc.size() == 0)
                return;

            Button bSrvc = (Button) findViewById(R.id.srvc_btn);
            bSrvc.setText(cvSrvc.getAsString(getString(R.string.tc_res_shortName)));
            int color = cvSrvc.getAsInteger(getString(R.string.tc_res_color));
            int textColor = cvSrvc.getAsInteger(getString(R.string.tc_res_textcolor));

            if (color == -1) {
                findViewById(R.id.srvc_btn).setBackgroundResource(R.drawable.resource_slctr_ds);
                textColor = Color.WHITE;
            } else
                findViewById(R.id.srvc_btn).setBackgroundColor(color);
            ((TextView)findViewById(R.id.srvc_btn)).setTextColor(textColor);
            findViewById(R.id.srvc_ll).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.srvc_ll).setVisibility(View.GONE);

        // The query receives the period, and each row is still tested against it below.
        ArrayList<AppointmentRecord> reservations = ReservationRepository.queryByUserAndService(-9999, resourceDbId, activity, dbHelper, msPeriodStart, msPeriodLimit,
                                        activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)
        );

        if (reservations == null) {
            return ;
        }

        // One Calendar serves every row; its time is reset to each reservation's start before
        // formatting.
        Calendar calendarInstance = Calendar.getInstance();
        // Employee and service names are loaded once into id-to-name maps, so they are not queried
        // per reservation.
        HashMap<Long, String> empNames = EmployeeDb.getNameMap(activity, dbHelper);
        HashMap<Long, String> srvcNames = ServiceRepository.getNameMap(activity, dbHelper);

        int chkBoxBtnId = Resources.getSystem().
                getIdentifier("btn_check", "drawable", "android");

        // Maps group ids to background drawables for the small colour box at the start of each
        // row.
        HashMap<Long, Integer> groupColorsMap = ServantDao.getIconMap(activity, dbHelper);

        for (final AppointmentRecord reservation : reservations) {

            long fromMs = reservation.getValues().getAsLong(activity.getString(R.string.tc_reservFromTs));
            long endMs = reservation.getValues().getAsLong(activity.getString(R.string.tc_reservFromTs))
                    + reservation.getValues().getAsLong(activity.getString(R.string.tc_reservDurMs));

            // Keeps reservations that overlap the period, boundaries included. With start 1000 and
            // limit 5000, a reservation from 4000 lasting 2000 (end 6000) is kept, while one
            // ending at 900 is skipped.
            if (endMs < msPeriodStart || fromMs > msPeriodLimit)
                continue;

            final long reservationId = reservation.getId();
            // Read as Integer and widened to long, so it matches the Long keys of groupColorsMap.
            final long gid = reservation.getValues().getAsInteger(activity.getString(R.string.tc_rsv_group_dbId));
            String persons = reservation.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list));

            calendarInstance.setTimeInMillis(fromMs);

            TextView hostHoureView;
            TextView hostDurView;
            TextView hostEmpView;
            TextView hostServcView = null;
            View hostGrpView;
            TextView hostNameView;
            TextView hostNoteView;
            String txt2add;
            {
                hostHoureView = new TextView(activity.getApplicationContext());
                if (hostHoureView != null) {
                    hostHoureView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0, 0, 0
                    );
                    ThemeUtils.applyTextAppearance(activity, hostHoureView, R.style.dataForm_labelStyle);
                    String txt = DateTimeFormats.formatTime(activity, calendarInstance );
                    hostHoureView.setText(txt);
                    hostHoureView.setTextColor(timeColor);
                    hostHoureView.setSingleLine(true);
                    hostHoureView.setEllipsize(TextUtils.TruncateAt.END);
                    hostHoureView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                }

                txt2add = DateTimeFormats.formatDuration(activity,
                        reservation.getValues().getAsLong(activity.getString(R.string.tc_reservDurMs))
                );
                hostDurView = new TextView(activity.getApplicationContext());
                if (hostDurView != null) {
                    hostDurView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0, 0, 0
                    );
                    ThemeUtils.applyTextAppearance(activity, hostDurView, R.style.dataForm_labelStyle);
                    hostDurView.setText(txt2add);
                    hostDurView.setTextColor(durationColor);
                    hostDurView.setSingleLine(true);
                    hostDurView.setEllipsize(TextUtils.TruncateAt.END);
                    hostDurView.setGravity(Gravity.CENTER_VERTICAL);
                }

                txt2add = empNames.get(reservation.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id)));
                // A reservation whose employee id has no name in empNames is dropped entirely.
                // This continue leaves the current pass of the reservation loop, not just the
                // inner block.
                if (txt2add == null || txt2add.isEmpty())
                    continue;

                hostEmpView = new TextView(activity.getApplicationContext());
                if (hostEmpView != null) {
                    hostEmpView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0, 0, 0
                    );
                    ThemeUtils.applyTextAppearance(activity, hostEmpView, R.style.dataForm_labelStyle);
                    hostEmpView.setText(txt2add);
                    hostEmpView.setTextColor(employeeColor);
                    hostEmpView.setSingleLine(true);
                    hostEmpView.setEllipsize(TextUtils.TruncateAt.END);
                    hostEmpView.setGravity(Gravity.CENTER_VERTICAL);
                }

                // In mode 5 every row has the same resource, so the service column is left out and
                // hostServcView stays null. In other modes, a reservation with no service name is
                // dropped.
                if (smsTo != 5) {
                    txt2add = srvcNames.get(reservation.getValues().getAsLong(activity.getString(R.string.tc_reservation_srvc_id)));
                    if (txt2add == null || txt2add.isEmpty())
                        continue;

                    hostServcView = new TextView(activity.getApplicationContext());
                    if (hostServcView != null) {
                        hostServcView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                                0, 0, 0
                        );
                        ThemeUtils.applyTextAppearance(activity, hostServcView, R.style.dataForm_labelStyle);
                        hostServcView.setText(txt2add);
                        hostServcView.setTextColor(serviceColor);
                        hostServcView.setSingleLine(true);
                        hostServcView.setEllipsize(TextUtils.TruncateAt.END);
                        hostServcView.setGravity(Gravity.CENTER_VERTICAL);
                    }
                }

                // A non-clickable plain View with the group's drawable as background serves as the
                // colour box, sized by colorBoxParams.
                hostGrpView = new View(activity);
                if (hostGrpView != null) {
                    hostGrpView.setClickable(false);
                    hostGrpView.setBackgroundResource(groupColorsMap.get(gid));
                }

                // From here on txt2add holds the persons text, and it keeps that value until the
                // row is assembled below.
                txt2add = "";
                if (persons != null && !persons.isEmpty()) {

                    // Each person id in the reservation's list is looked up, and unknown ids are
                    // skipped.
                    ArrayList<Long> userDbIDs = ReservationRepository.parseIds(persons);

                    for (Iterator<Long> it = userDbIDs.iterator(); it.hasNext(); ) {

                        long userDbId = it.next();

                        ContentValues userCv = PersonRepository.getPerson(userDbId, activity, dbHelper);
                        if (userCv == null)
                            continue;

                        String shortName = userCv.getAsString(activity.getString(R.string.tc_user_surname));
                        if (!shortName.isEmpty())
                            shortName += " ";
                        shortName += userCv.getAsString(activity.getString(R.string.tc_user_name));

                        // Names are joined as "( S1 N1, S2 N2", and the closing " )" is added
                        // after the loop.
                        txt2add = txt2add + (txt2add.isEmpty() ? "( " : ", ") + shortName;

                        // Once the text passes 100 characters, it is cut to 100 plus "..." and no
                        // more names are added. With the closing " )" it is at most 105
                        // characters.
                        if (txt2add.length() > 100) {
                            txt2add = txt2add.substring(0, 100) + "...";
                            break;
                        }
                    }
                    if (!txt2add.isEmpty())
                        txt2add += " )";
                }
                // The view is always created, but it gets text and styling only when some person
                // was found, and it is added to the row only in that case.
                hostNameView = new TextView(activity.getApplicationContext());
                if (hostNameView != null) {
                    if (!txt2add.isEmpty()) {
                        hostNameView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                                0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0
                        );
                        hostNameView.setGravity(Gravity.CENTER_VERTICAL);
                        ThemeUtils.applyTextAppearance(activity, hostNameView, R.style.dataForm_labelStyle);
                        hostNameView.setText(txt2add);
                        hostNameView.setTextColor(personsColor);
                        hostNameView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                        hostNameView.setSingleLine(true);
                        hostNameView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }

                // Line breaks in the note become spaces so it fits one line; longer notes are cut
                // to 100 characters plus "...".
                String noteTxt = reservation.getValues().getAsString(activity.getString(R.string.tc_reservation_note)).toString().replace("\n", " ");
                if (noteTxt.length() > 100) {
                    noteTxt = noteTxt.substring(0, 100) + "...";
                }

                hostNoteView = new TextView(activity.getApplicationContext());
                if (hostNoteView != null) {
                    hostNoteView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0, activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0
                    );
                    hostNoteView.setGravity(Gravity.CENTER_VERTICAL);
                    ThemeUtils.applyTextAppearance(activity, hostNoteView, R.style.dataForm_labelStyle);
                    hostNoteView.setText(noteTxt);
                    hostNoteView.setTextColor(noteColor);
                    hostNoteView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    hostNoteView.setSingleLine(true);
                    hostNoteView.setEllipsize(TextUtils.TruncateAt.END);
                }
            }

            // The checkbox carries the reservation id, which the listener uses to reload that
            // reservation's persons.
            final CheckBox cb = new IdCheckBox(activity, reservationId);{
                cb.setButtonDrawable(chkBoxBtnId);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                        if (!listenersEnabled)
                            return;

                        // Each change recomputes the whole selection from all checked rows, so
                        // checking and unchecking need no separate bookkeeping.
                        uDbIdsList.clear();
                        int usersCount = 0;
                        for (int row = 0; row < ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).getChildCount(); row++) {

                            LinearLayout rowView = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).getChildAt(row);
                            for (int btn = 0; btn < rowView.getChildCount(); btn++) {

                                if (!(rowView.getChildAt(btn) instanceof IdCheckBox)) continue;

                                if ( ((IdCheckBox)rowView.getChildAt(btn)).isChecked() ) {

                                    long checkedId = ((IdCheckBox) rowView.getChildAt(btn)).getRecordId();
                                    // Reservation values are reloaded by id, not taken from the
                                    // list loaded above; a reservation that can no longer be
                                    // loaded is skipped.
                                    ContentValues checkedValues = ReservationRepository.loadValues(checkedId, activity, dbHelper);
                                    if (checkedValues == null) {
                                        continue;
                                    }

                                    ArrayList<Long> userDbIDs = ReservationRepository.parseIds(
                                            checkedValues.getAsString(activity.getString(R.string.tc_rsv_persons_list))
                                    );

                                    for (Iterator<Long> it = userDbIDs.iterator(); it.hasNext(); ) {

                                        long userDbId = it.next();

                                        ContentValues userCv = PersonRepository.getPerson(userDbId, activity, dbHelper);
                                        if (userCv == null)
                                            continue;

                                        // A person counts only with a trimmed phone number of at
                                        // least 4 characters, and only once across reservations.
                                        // Checked reservations A with persons 1, 2 and B with
                                        // persons 2, 3 give uDbIdsList [1, 2, 3] and a count of 3.
                                        String telNo = userCv.getAsString(activity.getString(R.string.tc_user_tel_no));
                                        telNo = telNo.trim();
                                        if (telNo.length() < 4)
                                            continue;

                                        if (uDbIdsList.contains(userDbId))
                                            continue;

                                        uDbIdsList.add(userDbId);
                                        usersCount++;
                                    }
                                }
                            }
                        }

                        ((TextView)findViewById(R.id.msgsnum_tv)).setText("" + usersCount);

                        if (!isChecked) {
                            listenersEnabled = false;
                            ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
                            listenersEnabled = true;
                        }
                    }
                });
            }

            final CheckBox spacerBox = new CheckBox(activity);
            {
                spacerBox.setButtonDrawable(chkBoxBtnId);
                spacerBox.setWidth(1);
                spacerBox.setBackgroundColor(0x112233);
            }

            final LinearLayout checkRow = new LinearLayout(activity);
            checkRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            checkRow.setOrientation(LinearLayout.HORIZONTAL);
            checkRow.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0,
                    getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
            checkRow.addView(cb);

            handler.post(new Runnable() { @Override public void run() { ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).
                    addView(checkRow, checkRowParams);
            }});

            // Columns go in a fixed order: spacer, colour box, service (unless mode 5), time,
            // duration, employee, persons (when not empty) and note.
            final LinearLayout inputRow = new LinearLayout(activity);
            {
                inputRow.setOrientation(LinearLayout.HORIZONTAL);
                inputRow.addView(spacerBox, spacerParams);
                inputRow.addView(hostGrpView, colorBoxParams);
                if (smsTo != 5)
                    inputRow.addView(hostServcView, textParams);
                inputRow.addView(hostHoureView, textParams);
                inputRow.addView(hostDurView, textParams);
                inputRow.addView(hostEmpView, textParams);
                // txt2add still holds the persons text here because nothing reassigns it after the
                // persons loop.
                if (!txt2add.isEmpty())
                    inputRow.addView(hostNameView, textParams);
                inputRow.addView(hostNoteView, textParams);
                inputRow.setPadding(0, 0, 0, 0);
            }

            handler.post(new Runnable() { @Override public void run() { ((LinearLayout)activity.findViewById(R.id.text_rows_ll)).
                    addView(inputRow, textRowParams);
            }});
         }

        // The size test counts every returned reservation, including ones dropped above.
        if (reservations.size() > 0)
            handler.post(new Runnable() { @Override public void run() { ((RelativeLayout)findViewById(R.id.allCboxRow_ll)).
                    setVisibility(View.VISIBLE);
            }});

        listenersEnabled = false;
        ((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
        listenersEnabled = true;
    }

    /**
     * Mode 1 recount. It collects the ids of the checked boxes, then walks every person from
     * PersonRepository.listPersons and keeps those whose group id is among them. The list and the
     * count are reset first, so with nothing checked they stay empty and 0.
     */
    private void refreshCuGroupCount() {

        // Also returns while listeners are disabled, leaving uDbIdsList untouched.
        if (!listenersEnabled)
            return;

        uDbIdsList.clear();
        ((TextView)findViewById(R.id.msgsnum_tv)).setText("" + 0);

        int usersCount = 0;
        // checkedGroups skips repeated ids, so an id that appears on two checked boxes is held
        // once.
        ArrayList<Long> checkedGroups = new ArrayList<>();

        for (int row = 0; row < ((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount(); row++) {

            LinearLayout rowView = (LinearLayout) ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildAt(row);

            for (int btn = 0; btn < rowView.getChildCount(); btn++) {

                if (!(rowView.getChildAt(btn) instanceof IdCheckBox)) continue;

                if (((IdCheckBox) rowView.getChildAt(btn)).isChecked()
                        && !checkedGroups.contains(((IdCheckBox) rowView.getChildAt(btn)).getRecordId())) {
                    checkedGroups.add(((IdCheckBox) rowView.getChildAt(btn)).getRecordId());
                }
            }
        }

        if (checkedGroups.size() == 0)
            return;

        ArrayList<AppointmentRecord> userArray = PersonRepository.listPersons(activity, dbHelper);
        if (userArray == null) {
            return ;
        }

        for (final AppointmentRecord userData : userArray) {

            // Matching uses Long equality; a person with no group id value gives null, which never
            // matches.
            if (!(checkedGroups.contains(userData.getValues().getAsLong(activity.getString(R.string.tc_user_group_dbId)))))
                continue;

            String telNo = userData.getValues().getAsString(activity.getString(R.string.tc_user_tel_no));
            telNo = telNo.trim();
            // Numbers shorter than 4 characters after trimming are not counted: " 12 " becomes
            // "12" and is skipped.
            if (telNo.length() < 4)
                continue;

            // A person id already in the list is not added or counted a second time.
            if (uDbIdsList.contains(userData.getId()))
                continue;

            uDbIdsList.add(userData.getId());
            usersCount++;
        }
        ((TextView)findViewById(R.id.msgsnum_tv)).setText("" + usersCount);
    }

    /**
     * Mode 2 recount. It collects checked employee ids, then scans in-period reservations with
     * state APPOINTMENT_STATE_OK and adds the persons of those whose employee id is checked. It
     * has no listenersEnabled check of its own; its caller, the row listener, has one.
     */
    private void refreshEmployeeCount() {

        uDbIdsList.clear();
        ((TextView)findViewById(R.id.msgsnum_tv)).setText("" + 0);

        int usersCount = 0;
        ArrayList<Long> checkedEmployees = new ArrayList<>();

        for (int row = 0; row < ((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount(); row++) {

            LinearLayout rowView = (LinearLayout) ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildAt(row);

            for (int btn = 0; btn < rowView.getChildCount(); btn++) {

                if (!(rowView.getChildAt(btn) instanceof IdCheckBox)) continue;

                if (((IdCheckBox) rowView.getChildAt(btn)).isChecked()
                        && !checkedEmployees.contains(((IdCheckBox) rowView.getChildAt(btn)).getRecordId())) {
                    checkedEmployees.add(((IdCheckBox) rowView.getChildAt(btn)).getRecordId());
                }
            }
        }

        if (checkedEmployees.size() == 0)
            return;

        // Queried with the period bounds; the overlap test below applies the same bounds again.
        ArrayList<AppointmentRecord> reservations = ReservationRepository.queryByUserAndService(-9999, -9999, activity, dbHelper, msPeriodStart, msPeriodLimit,
                activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)
        );
        if (reservations == null) {
            return ;
        }

        for (final AppointmentRecord reservation : reservations) {

            if (!(checkedEmployees.contains(reservation.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id)))))
                continue;

            long fromMs = reservation.getValues().getAsLong(activity.getString(R.string.tc_reservFromTs));
            long endMs = reservation.getValues().getAsLong(activity.getString(R.string.tc_reservFromTs))
                    + reservation.getValues().getAsLong(activity.getString(R.string.tc_reservDurMs));

            // Uses the same inclusive overlap rule as loadReservations.
            if (endMs < msPeriodStart || fromMs > msPeriodLimit)
                continue;

            String persons = reservation.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list));

            ArrayList<Long> userDbIDs = ReservationRepository.parseIds(persons);

            for (Iterator<Long> it = userDbIDs.iterator(); it.hasNext(); ) {

                long userDbId = it.next();

                ContentValues userCv = PersonRepository.getPerson(userDbId, activity, dbHelper);
                if (userCv == null)
                    continue;

                String telNo = userCv.getAsString(activity.getString(R.string.tc_user_tel_no));
                telNo = telNo.trim();
                if (telNo.length() < 4)
                    continue;

                if (uDbIdsList.contains(userDbId))
                    continue;

                uDbIdsList.add(userDbId);
                usersCount++;
            }
        }
        ((TextView)findViewById(R.id.msgsnum_tv)).setText("" + usersCount);
    }

    /**
     * Mode 3 recount. It works like refreshEmployeeCount, but a reservation qualifies when its
     * group id is one of the checked records.
     */
    private void refreshRsvGroupCount() {

        uDbIdsList.clear();
        ((TextView)findViewById(R.id.msgsnum_tv)).setText("" + 0);

        int usersCount = 0;
        ArrayList<Long> checkedRsvGroups = new ArrayList<>();

        for (int row = 0; row < ((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount(); row++) {

            LinearLayout rowView = (LinearLayout) ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildAt(row);

            for (int btn = 0; btn < rowView.getChildCount(); btn++) {

                if (!(rowView.getChildAt(btn) instanceof IdCheckBox)) continue;

                if (((IdCheckBox) rowView.getChildAt(btn)).isChecked()
                        && !checkedRsvGroups.contains(((IdCheckBox) rowView.getChildAt(btn)).getRecordId())) {
                    checkedRsvGroups.add(((IdCheckBox) rowView.getChildAt(btn)).getRecordId());
                }
            }
        }

        if (checkedRsvGroups.size() == 0)
            return;

        // Here -1 is passed for both bounds in place of the period; the overlap test below applies
        // msPeriodStart and msPeriodLimit.
        ArrayList<AppointmentRecord> reservations = ReservationRepository.queryByUserAndService(-9999, -9999, activity, dbHelper, -1, -1,
                activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        if (reservations == null) {
            return ;
        }

        for (final AppointmentRecord reservation : reservations) {

            if (!(checkedRsvGroups.contains(reservation.getValues().getAsLong(activity.getString(R.string.tc_rsv_group_dbId)))))
                continue;

            long fromMs = reservation.getValues().getAsLong(activity.getString(R.string.tc_reservFromTs));
            long endMs = reservation.getValues().getAsLong(activity.getString(R.string.tc_reservFromTs))
                    + reservation.getValues().getAsLong(activity.getString(R.string.tc_reservDurMs));

            if (endMs < msPeriodStart || fromMs > msPeriodLimit)
                continue;

            String persons = reservation.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list));

            ArrayList<Long> userDbIDs = ReservationRepository.parseIds(persons);

            for (Iterator<Long> it = userDbIDs.iterator(); it.hasNext(); ) {

                long userDbId = it.next();

                ContentValues userCv = PersonRepository.getPerson(userDbId, activity, dbHelper);
                if (userCv == null)
                    continue;

                String telNo = userCv.getAsString(activity.getString(R.string.tc_user_tel_no));
                telNo = telNo.trim();
                if (telNo.length() < 4)
                    continue;

                if (uDbIdsList.contains(userDbId))
                    continue;

                uDbIdsList.add(userDbId);
                usersCount++;
            }
        }
        ((TextView)findViewById(R.id.msgsnum_tv)).setText("" + usersCount);
    }

    /**
     * Sends one SMS to all numbers and returns 0 or 1. It clears smsSendResult, then polls until
     * smsSentReceiver stores a result or 10000 ms pass.
     */
    private synchronized int sendAndWait(String telNo, String msgBody) {

        long timeStart = System.currentTimeMillis( );
        // Cleared before sending, so a result left over from an earlier send cannot end the wait
        // early.
        smsSendResult = null;

        // smsSendResult is only filled after sendSmsTo. With any rMode other than 1 nothing is sent,
        // smsSendResult stays null and the result is 1.
        if (rMode == 1) {
            sendSmsTo(telNo);

            // wait up to 10 s for the SMS_SENT receiver to report a result
            while ((System.currentTimeMillis() - timeStart) < 10000) {

                if (smsSendResult != null)
                    break;
            }
        }

        // A timeout and a reported failure both come back as 1.
        if (smsSendResult == null)
            return 1; // any/unknown error

        return smsSendResult;
    }

    /**
     * Runs on the worker thread started by the send button. It returns 1 without sending when
     * msgsnum_tv shows 0 or the message is blank. Otherwise it joins the phone numbers of every
     * person in uDbIdsList with commas, sends them in one sendAndWait call and returns 0 whether
     * or not that send succeeds.
     */
    private int sendMessages() {

        TextView sno = (TextView) findViewById(R.id.msgsnum_tv);
        // The count shown on screen, not the size of uDbIdsList, decides whether anything is sent.
        if (Integer.parseInt(sno.getText().toString()) == 0)
            return 1;

        EditText msgRow = (EditText) activity.findViewById(R.id.msg_text);
        if (msgRow.getText().toString().trim().length() == 0)
            return 1;

        String telNos = "";

        // Setting this to true lets the loop run; collection stops at the first person reached
        // after it turns false.
        sending = true;

        for (Iterator<Long> it = uDbIdsList.iterator(); it.hasNext(); ) {

            long userDbId = it.next();

            // Numbers are read from the database again at send time, and a person who can no
            // longer be loaded is skipped.
            ContentValues userCv = PersonRepository.getPerson(userDbId, activity, dbHelper);
            if (userCv == null)
                continue;

            if (!sending) {
                break;
            } else
                if (rMode == 1) {

                    String telNo = userCv.getAsString(activity.getString(R.string.tc_user_tel_no));

                    // A comma goes before every number except the first: "111" and "222" give
                    // "111,222". Numbers are not trimmed here, unlike in the counts.
                    if (telNos.trim().length() == 0)
                        telNos += "";
                    else
                        telNos += ",";
                    telNos += telNo;

                }
        }

        // A joined string of 3 characters or fewer is not sent at all. The counts only take
        // numbers of 4 characters or more.
        if (telNos.trim().length() > 3) {

            // The body argument is null; sendSmsTo reads the text from msg_text itself.
            sendAndWait(telNos, null);
        }

        return 0;
    }

    /**
     * Passes the comma-joined numbers and the trimmed text of msg_text to
     * TelephonyChecker.sendSms. When the field is empty it returns without sending, so sendAndWait
     * gets no result and returns 1 after its full 10000 ms wait.
     */
    private void sendSmsTo(String telNos) {

        if (((EditText)activity.findViewById(R.id.msg_text)).getText() == null) {
            return;
        }
        if (((EditText)activity.findViewById(R.id.msg_text)).getText().toString().isEmpty()) {
            return;
        }

        TelephonyChecker.sendSms(activity, telNos, ((EditText) activity.findViewById(R.id.msg_text)).getText().toString().trim()
        );
    }

    /**
     * Shows the current mode's name and icon on to_mode_btn. Themes with an id above 4 get the
     * alternative icons, except mode 3, which has a single icon.
     */
    private void updateModeButton() {

        String modeNameStr = "";
        int iconResId = -1;

        switch (smsTo) {

            case 1:
                modeNameStr = activity.getString(R.string.text_smsCuGroup);
                iconResId = (ThemeUtils.getThemeId(activity) > 4) ? R.drawable.ic_group_thl3 : R.drawable.ic_group;
                break;

            case 2:
                modeNameStr = activity.getString(R.string.text_smsEmployee);
                iconResId = (ThemeUtils.getThemeId(activity) > 4) ? R.drawable.ic_employees_thl : R.drawable.ic_employees;
                break;

            case 3:
                modeNameStr = activity.getString(R.string.text_smsRsvGroup);
                iconResId = R.drawable.ic_group2;
                break;

            case 4:
                modeNameStr = activity.getString(R.string.text_smsRsvDate);
                iconResId = (ThemeUtils.getThemeId(activity) > 4) ? R.drawable.ic_go2cal_thl : R.drawable.ic_go2cal;
                break;

            case 5:
                modeNameStr = activity.getString(R.string.text_smsResource);
                iconResId = (ThemeUtils.getThemeId(activity) > 4) ? R.drawable.ic_resources_thl : R.drawable.ic_resources;
                break;

        }

        ((Button) findViewById(R.id.to_mode_btn)).setText(modeNameStr);
        ((Button) findViewById(R.id.to_mode_btn)).setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0 );
    }

    /**
     * Handles the day returned by DatePickerAct from either date button. Any request code is
     * handled, and periodBnClicked decides which bound is set. The new bound is saved through
     * ReservationRowBuilder.saveMillis and shown on its button, and the current mode's list is
     * rebuilt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent svDateData) {

        if (resultCode != RESULT_OK) {
            return;
        }

        // The extras y, m and d must all be present; m is a Calendar.MONTH value, as the date
        // buttons send it.
        if (!(svDateData.hasExtra("y") && svDateData.hasExtra("m") && svDateData.hasExtra("d")))
            return;

        // Starts from the current time, so fields not set below keep their current values.
        Calendar pickedDate = Calendar.getInstance();
        pickedDate.set(Calendar.SECOND, 0);
        String dateStr = "";

        if (periodBnClicked == R.id.from_btn) {

            pickedDate.set(Calendar.YEAR, svDateData.getExtras().getInt("y"));
            pickedDate.set(Calendar.MONTH, svDateData.getExtras().getInt("m"));
            pickedDate.set(Calendar.DAY_OF_MONTH, svDateData.getExtras().getInt("d"));
            pickedDate.set(Calendar.HOUR_OF_DAY, 0);
            pickedDate.set(Calendar.MINUTE, 0);

            // The start bound is the beginning of the picked day: hour and minute are 0, and
            // seconds were set to 0 above.
            msPeriodStart = pickedDate.getTimeInMillis();

            ReservationRowBuilder.saveMillis(getApplicationContext(), true, msPeriodStart);
            Button dateBtn = (Button) findViewById(R.id.from_btn);
            // Formats day of month, abbreviated month name and year in the default locale.
            String dfmt = "%te %tb %tY";
            dateStr = String.format(Locale.getDefault(), dfmt, pickedDate, pickedDate, pickedDate);
            dateBtn.setText(dateStr);
        } else {

            pickedDate.set(Calendar.YEAR, svDateData.getExtras().getInt("y"));
            pickedDate.set(Calendar.MONTH, svDateData.getExtras().getInt("m"));
            pickedDate.set(Calendar.DAY_OF_MONTH, svDateData.getExtras().getInt("d"));
            // The end bound is the last second of the picked day, so reservations on that day
            // still fall inside the period.
            pickedDate.set(Calendar.HOUR_OF_DAY, 23);
            pickedDate.set(Calendar.MINUTE, 59);
            pickedDate.set(Calendar.SECOND, 59);

            msPeriodLimit = pickedDate.getTimeInMillis();
            ReservationRowBuilder.saveMillis(getApplicationContext(), false, msPeriodLimit);

            Button dateBtn = (Button) findViewById(R.id.to_btn);
            String dfmt = "%te %tb %tY";
            dateStr = String.format(Locale.getDefault(), dfmt, pickedDate, pickedDate, pickedDate);
            dateBtn.setText(dateStr);
        }

        // Mode 1 does not use the period, so it is not reloaded. Modes 2 and 3 rebuild their rows,
        // which also clears the selection and the count; modes 4 and 5 reload reservations.
        if (smsTo == 2 ) {
            loadEmployeeTargets();
            return;
        }

        if (smsTo == 3 ) {
            loadRsvGroupTargets();
            return;
        }

        if (smsTo == 4) {
            loadReservations(-9999);
        } else
        if (smsTo == 5) {
            loadReservations(resourceId);
        }
    }

    /**
     * Order matters here. The theme is applied before setContentView. Every layout param, the
     * receiver and the all_cb listener are set up before loadCuGroupTargets shows the first mode,
     * whose posted rows use those params.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ThemeUtils.applyTheme(activity);

        // These colours live in static fields shared by all instances, and each onCreate
        // overwrites them for the current theme.
        noteColor = ThemeUtils.getAttrColor(activity, R.attr.textColor_r1);
        timeColor = ThemeUtils.getAttrColor(activity, R.attr.textColor_r2);
        durationColor = ThemeUtils.getAttrColor(activity, R.attr.textColor_r3);
        employeeColor = ThemeUtils.getAttrColor(activity, R.attr.textColor_r4);
        serviceColor = ThemeUtils.getAttrColor(activity, R.attr.textColor_r5);
        personsColor = ThemeUtils.getAttrColor(activity, R.attr.textColor_r6);

        // disable TitleBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Follows requestWindowFeature because window features must be requested before content is
        // set.
        this.setContentView(R.layout.mass_msg_act);

        appConfig = new DbSetup(getApplicationContext());
        cfgValues = DbSetup.loadConfigValues(getApplicationContext());
        dbHelper = new DatabaseHelper(getApplicationContext());
        handler = new Handler();

        // The initial text is the configured template with the signature placeholder filled in.
        // The same text goes to every number, so the two name placeholders are replaced with empty
        // strings, not with a person's name.
        String initMessage = appConfig.getConfigValue(
                activity.getString(R.string.appCfg_msgSimpleTemplate));

        initMessage = initMessage.replace(activity.getString(R.string.smsPattern_signature),
                appConfig.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign))
        );
        initMessage = initMessage.replace( activity.getString(R.string.smsPattern_fname), "");
        initMessage = initMessage.replace( activity.getString(R.string.smsPattern_name), "");

        ((EditText)findViewById(R.id.msg_text)).setText(initMessage);

        Calendar calendarInstance = Calendar.getInstance();

        // Period bounds are read back through ReservationRowBuilder.loadSavedMillis, the
        // counterpart of saveMillis in onActivityResult; true selects the start and false the end.
        msPeriodStart = ReservationRowBuilder.loadSavedMillis(getApplicationContext(), true);
        calendarInstance.setTimeInMillis( msPeriodStart );

        Button dateBtn = (Button) findViewById(R.id.from_btn);
        String dfmt = "%te %tb %tY";
        String dateStr = String.format(Locale.getDefault(), dfmt,
                calendarInstance, calendarInstance, calendarInstance);
        dateBtn.setText(dateStr);

        dateBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar pickedDate = Calendar.getInstance();
                pickedDate.setTimeInMillis(msPeriodStart);
                // Both date buttons use the same request code, so this id is what lets
                // onActivityResult tell them apart.
                periodBnClicked = view.getId();

                Intent goDatePicker = new Intent(getApplicationContext(), DatePickerAct.class);
                // The picker receives the current start day, and svi carries this button's id.
                goDatePicker.putExtra("svi", R.id.from_btn);
                goDatePicker.putExtra("y", pickedDate.get(Calendar.YEAR));
                goDatePicker.putExtra("m", pickedDate.get(Calendar.MONTH));
                goDatePicker.putExtra("d", pickedDate.get(Calendar.DAY_OF_MONTH));

                startActivityForResult(goDatePicker, getApplicationContext().getResources().
                        getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

            }
        });

        msPeriodLimit = ReservationRowBuilder.loadSavedMillis(getApplicationContext(), false);
        calendarInstance.setTimeInMillis( msPeriodLimit );

        dateBtn = (Button) findViewById(R.id.to_btn);
        dateStr = String.format(Locale.getDefault(), dfmt,
                calendarInstance, calendarInstance, calendarInstance);
        dateBtn.setText(dateStr);

        dateBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar pickedDate = Calendar.getInstance();
                pickedDate.setTimeInMillis(msPeriodLimit);
                periodBnClicked = view.getId();

                Intent goDatePicker = new Intent(getApplicationContext(), DatePickerAct.class);
                goDatePicker.putExtra("svi", R.id.to_btn);
                goDatePicker.putExtra("y", pickedDate.get(Calendar.YEAR));
                goDatePicker.putExtra("m", pickedDate.get(Calendar.MONTH));
                goDatePicker.putExtra("d", pickedDate.get(Calendar.DAY_OF_MONTH));

                startActivityForResult(goDatePicker, getApplicationContext().getResources().
                        getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

            }
        });

        Button modeBnt = (Button) findViewById(R.id.to_mode_btn);
        modeBnt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View source) {

                // The chosen mode comes back through toPeriodCallback.
                ItemListDialogs.showItemListDialog(activity, activity.getString(R.string.app_options_label_text),
                            ItemListDialogs.MODE_GROUP_MESSAGE, toPeriodCallback);
            }
        });

        // The first resource in the list becomes the default for mode 5, and its short name is
        // shown on srvc_btn.
        ArrayList<AppointmentRecord> resourceList = ServiceRepository.getAll(activity, dbHelper);
        if (resourceList != null) {
            resourceId = resourceList.get(0).getId();
            ((Button) findViewById(R.id.srvc_btn)).setText(
                    "" + resourceList.get(0).getValues().getAsString(getApplicationContext().getResources().getString(R.string.tc_res_shortName)));
        }

        ((Button) findViewById(R.id.srvc_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picked resource comes back through setSelectedSrvcCallback.
                ResourceChooser.showResourceChooser(activity, dbHelper, setSelectedSrvcCallback);
            }
        });

        ((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

        // The send button checks, in this order, for telephony and for a non-empty uDbIdsList, and
        // warns about the first check that fails. Only when both pass does it possibly log an
        // analytics event and start the send.
        View sendSMS = findViewById(R.id.send_btn);
        sendSMS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View source) {

                AlertDialog alertDialog;

                if ( ! TelephonyChecker.hasTelephony(activity) ) {
                    alertDialog = new AlertDialog.Builder(activity ).create();
                    alertDialog.setTitle("!");
                    alertDialog.setMessage(activity.getString(R.string.text_noGsm_warn));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            activity.getString(R.string.text_ok),
                            new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            return;
                        }
                    });

                } else
                if (uDbIdsList == null || uDbIdsList.size() == 0) {
                    alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(activity.getString(R.string.text_setMsgAndTargets));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                            activity.getString(R.string.text_ok),
                            new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            return;
                        }
                    });

                } else {
                    // The event is logged only with consent, and any exception from logging is
                    // swallowed so it cannot stop the send.
                    if( AnalyticsConsent.isAllowed(activity) ) {
                        try {
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity); {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-MM-dds2-free");
                                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_mm_dds2_free");
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_mm_cnt");
                                mFirebaseAnalytics.logEvent(
                                        FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // Returning here skips the dialog below. Only the two warning branches reach
                    // show().
                    // sendMessages waits up to 10 s for SMS_SENT, which arrives on the main thread,
                    // so it runs on a worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendMessages();
                        }
                    }).start();
                    return;
                }

                alertDialog.show();
            }
        });

        ImageButton cancel_btn = (ImageButton) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Finishes with RESULT_CANCELED and an empty intent, so a caller that used
                // startActivityForResult sees a cancel.
                Intent dummyIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, dummyIntent);
                finish();
            }

        });

        ((LinearLayout)activity.findViewById(R.id.srvc_ll)).setVisibility(View.GONE);

        // Turns the SMS_SENT result code into 0 for RESULT_OK and 1 for anything else. The value
        // is stored in smsSendResult, which sendAndWait polls.
        smsSentReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context arg0, Intent arg1) {

                int sendResult = 0;
                switch (getResultCode()) {

                    case Activity.RESULT_OK:
                        sendResult = 0;
                        break;

                    // default shares the failure branch, so any result code other than RESULT_OK,
                    // including codes not listed here, is stored as 1.
                    default:
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        sendResult = 1;
                        break;
                }

                smsSendResult = new Integer(sendResult);
            }
        };

        // From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps do not reach it; older versions lack the flag and use the
        // two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(smsSentReceiver,
                new IntentFilter("SMS_SENT") );

        // Every row the loaders create shares these params. Labels fill the text row in modes 1 to
        // 3, while reservation columns wrap their content.
        labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        labelParams.setMargins(0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                0, 0);
        labelParams.gravity = Gravity.CENTER_VERTICAL;


        textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        textParams.setMargins(0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                0, 0);
        textParams.gravity = Gravity.CENTER_VERTICAL;

        // Checkbox rows and text rows share one height, 1.07 times edit_text_height, which keeps
        // the two columns aligned: 40 px gives 42.8, truncated to 42.
        checkRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) ((float) getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f));
        checkRowParams.setMargins(0, 0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
        checkRowParams.gravity = Gravity.CENTER_VERTICAL;

        textRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) ((float) getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.07f));
        textRowParams.setMargins(0, 0, 0, 0);
        textRowParams.gravity = Gravity.CENTER_VERTICAL;

        // The spacer checkbox is 1 pixel wide and wraps its height.
        spacerParams = new LinearLayout.LayoutParams(
                1,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        spacerParams.setMargins(0, 0, 0, 0);
        spacerParams.gravity = Gravity.CENTER_VERTICAL;

        // The colour box's top margin is 0.76 of dialog_btn_margin, truncated: 10 px gives 7.
        colorBoxParams = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_h)
                );
        colorBoxParams.setMargins(

                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                (int) (0.76f * getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)),
                2 * getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV),
                0);
        colorBoxParams.gravity = Gravity.CENTER_VERTICAL;

        ((CheckBox)activity.findViewById(R.id.all_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Sets every row box to match all_cb. With three rows and isChecked true, rows 0 and 1
            // are set silently and row 2 is set false silently. Row 2 is then set true with
            // listeners on, so its listener makes one recount over all checked rows.
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

                // Returns while a row listener or a loader is unchecking all_cb in code.
                if (!listenersEnabled)
                    return;

                listenersEnabled = false;

                // The row count is read once, and the last row is found by comparing against it.
                int rowsCount = ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).getChildCount();

                for (int row = 0; row < rowsCount; row++) {

                    LinearLayout rowView = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).getChildAt(row);

                    for (int btn = 0; btn < rowView.getChildCount(); btn++) {

                        if (!(rowView.getChildAt(btn) instanceof IdCheckBox))
                            continue;

                        // the last box is toggled with listeners enabled so that the target count is refreshed once
                        if (row == rowsCount - 1) {
                            ((IdCheckBox) rowView.getChildAt(btn)).setChecked(!isChecked);
                            listenersEnabled = true;
                        }
                        ((IdCheckBox) rowView.getChildAt(btn)).setChecked(isChecked);
                    }
                }
            }
        });

        // Starts in mode 1; this call also sets smsTo and the mode button.
        loadCuGroupTargets();
    }

    /**
     * Closes the database helper and unregisters smsSentReceiver, which onCreate registers.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy( );

        if (dbHelper != null)
            dbHelper.close();

        unregisterReceiver(this.smsSentReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart( );
    }

    /**
     * Shared switch for all checkbox listeners. Code that sets boxes itself turns it off and back
     * on, so those changes start no recounts and no further box changes.
     */
    boolean listenersEnabled = true;
    /**
     * Built in onCreate before the first loader runs; posted rows read these fields when they are
     * attached.
     */
    private LinearLayout.LayoutParams labelParams = null,
                            textParams = null,
                            checkRowParams = null,
                            textRowParams = null,
                            spacerParams = null,
                            colorBoxParams = null;

    /**
     * sendMessages sets this to true and stops collecting numbers as soon as it reads false.
     */
    boolean sending = true;

}
