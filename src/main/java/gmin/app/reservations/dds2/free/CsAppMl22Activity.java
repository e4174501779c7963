/*
 * Runs the main reservation calendar screen. It keeps the selected date (year, 0-based month, day)
 * and the selected employee, and asks CalendarHelper to redraw the time grid and the strip of
 * cached reservations each time either one changes. Arrow, date, menu and employee clicks start
 * other activities for a result, and onActivityResult reads the chosen date back before onResume
 * redraws. Popups for appointments and cached items send their buttons to handleItemMenuClick, and
 * the free-slot dialog sends its buttons to handleFreePlaceClick. Both change records through the
 * repositories, wrap each change in the reminder "RM" and "ST" dispatches, mark the record for
 * sync and then redraw. onStart reloads config and rebuilds the service buttons, and onDestroy
 * purges old reservations according to the keep-days setting.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.dds2.free.rmd.AlarmAudioService;
import gmin.app.reservations.dds2.free.rmd.ReminderService;
import gmin.app.reservations.dds2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.dds2.free.tdl.ToDoTasksActivity;

import app.absence.AdLoaderTask;
import app.absence.AppOptionsDialog;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.DbSetup;
import app.absence.DeleteConfirmDialogs;
import app.absence.EmployeeButtonAnimator;
import app.absence.EmployeeDb;
import app.absence.GroupSelectDialog;
import app.absence.PermissionHandler;
import app.absence.PersonRepository;
import app.absence.PersonsMessageDialog;
import app.absence.ReservationCacheMover;
import app.absence.ReservationRepository;
import app.absence.RtcTimer;
import app.absence.ServiceRepository;
import app.absence.SubscriptionExpiry;
import app.absence.TelephonyChecker;
import app.absence.ThemeUtils;
import app.absence.WebCalSync;
import app.absence.WhatsAppChecker;
import app.dialog.CustomDialogHelper;

import app.dialog.StyledDialog;
import s5.NotificationService;
import t5.SyncHelper;
import widgets.AppointmentButton;
import widgets.CacheButton;

import java.util.Calendar;
import java.util.HashMap;

public class CsAppMl22Activity extends Activity {

	/**
	 * Day of the selected date. It works together with selectedYear and selectedMonth, and the
	 * month is 0-based as in Calendar.MONTH. All three stay -1 until onCreate fills them from the
	 * launch extras or from today.
	 */
	int selectedDay = -1;

	/**
	 * Number of days one arrow press moves the view in week mode. onStart sets it to 7.
	 */
	int weekStep;
	/**
	 * Built in onCreate only when the subscription check says ads are shown, or later in onResume
	 * if it is still null. It stays null in all other cases, so every use checks for null first.
	 */
	AdLoaderTask adTask;
	/**
	 * Set from outside through setRtcTimer. It is stopped each time the footer list is hidden, and
	 * on pause and destroy.
	 */
	RtcTimer rtcTimer;

	/**
	 * Receives the selected employee id on every selectEmployee call.
	 */
	private EmployeeButtonAnimator employeeAnimator;

	/**
	 * Another reference to this instance, used where an inner class needs the Activity.
	 */
	Activity activity = this;

	/**
	 * Created in onCreate and handed to CalendarHelper.buildServiceButtons. It is null before
	 * onCreate runs.
	 */
	private Handler handler = null;

	/**
	 * Opened in onCreate and closed in onDestroy, only after old reservations have been purged
	 * through it.
	 */
	DatabaseHelper dbHelper;
	/**
	 * Read for config values such as the day-or-weeks mode, which must parse as an integer.
	 */
	DbSetup dbSetup;
	/**
	 * Loaded in onCreate and loaded again on every onStart, so values changed in the settings
	 * screen are picked up when the screen returns.
	 */
	ContentValues cfgValues = null;
	/**
	 * Static, so every instance of this screen shares it; -1 means no employee filter and the
	 * button then shows the "All" label. onCreate resets it to -1, and onActivityResult resets it
	 * when the employee has been deleted.
	 */
	private static long selectedEmployeeId = -1;
	int selectedYear = -1;

	int selectedMonth = -1;
	/**
	 * Same object as activity; both fields are used interchangeably.
	 */
	private Activity activityContext = this;
	/**
	 * Static map from service id to an Integer, rebuilt by buildServiceButtons and passed to every
	 * refreshAll call. Any change to the services or the employee filter therefore needs a rebuild
	 * before the redraw.
	 */
	private static HashMap<Long, Integer> serviceButtonMap = new HashMap<>();
	/**
	 * Launch intent saved in onCreate and read again in onStart.
	 */
	Intent launchIntent = null;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates the activity, which is
	 * the main thread. The ad loader, CalendarHelper, the permission handler and the delayed
	 * finish all post through it.
	 */
	Handler uiHandler = new Handler();

	// state
	AppointmentButton appointmentButton;
	/**
	 * Set by showCachedReservationMenuPopup or setCurrCachePopupMenuAnchorView, just as
	 * appointmentButton is set by showAppointmentSimpleMenuPopup. handleItemMenuClick and the
	 * delete callbacks read these later, so they always act on the item whose popup was opened
	 * last.
	 */
	CacheButton cacheButton;

	/**
	 * Receives the employee picked in the group select dialog; msg.obj must hold a Long id.
	 */
	final Handler.Callback personCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// A null obj, such as a dismissed dialog, changes nothing.
			if (msg.obj != null) {
				try {
					// An obj that is not a Long throws ClassCastException here, and the empty
					// catch swallows it, so the selection stays as it was.
					long newEmployeeId = ((Long) msg.obj).longValue();
					selectEmployee(newEmployeeId, true);
				} catch (Exception exc) {
				} // end of try-catch
			} // end of if ( msg.obj != null )
			// Returning true marks the message as handled.
			return true;

		}

	}; // end of Handler.Callback personCallback

	/**
	 * Maps the search dialog's button ids to search screens. Any id not listed, such as the cancel
	 * button, falls through the switch and starts nothing.
	 */
	final Handler.Callback searchCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Intent searchIntent = null;
			int searchMode = -1;

			// The three resource searches share one screen and differ only in the "m" extra:
			// employee is 2, service is 0 and group is 1.
			switch (msg.arg1) {
				case R.id.searchbyemployee_btn:
				case R.id.searchbygroup_btn:
				case R.id.searchbysrvc_btn:
					searchIntent = new Intent(CsAppMl22Activity.this, SearchResourceReservationAct.class);

					if (msg.arg1 == R.id.searchbyemployee_btn) {
						searchMode = 2;
						searchIntent.putExtra("m", searchMode);
					} else if (msg.arg1 == R.id.searchbysrvc_btn) {
						searchMode = 0;
						searchIntent.putExtra("m", searchMode);
					} else if (msg.arg1 == R.id.searchbygroup_btn) {
						searchMode = 1;
						searchIntent.putExtra("m", searchMode);
					}
					// Its result is handled in onActivityResult by the same branch as the
					// reservation search, which jumps to the returned date.
					startActivityForResult(searchIntent, activityContext.getResources().getInteger(R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID));
					break;
				// Opened with no mode extra, unlike the text search below it.
				case R.id.searchbyname_btn:
					searchIntent = new Intent(CsAppMl22Activity.this, SearchReservationActivity.class);
					startActivityForResult(searchIntent, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
					break;
				// Same screen as the name search, switched to text mode by the "md" extra.
				case R.id.searchbytext_btn:
					searchIntent = new Intent(CsAppMl22Activity.this, SearchReservationActivity.class);
					searchIntent.putExtra("md", SearchReservationActivity.SEARCH_MODE_TEXT);
					startActivityForResult(searchIntent, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
					break;
			} // end of switch

			return true;

		}

	}; // end of Handler.Callback searchCallback

	/**
	 * Handles the options dialog buttons. Most of them start another screen for a result, so
	 * onActivityResult and then onResume refresh the calendar when it returns.
	 */
	final Handler.Callback optionsCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Intent optionsIntent = null;

			switch (msg.arg1) {
				case R.id.app_opt_settings:
					startActivityForResult(new Intent(CsAppMl22Activity.this, AppConfigActivity.class), getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID));
					break;
				case R.id.app_opt_tasks:
					startActivityForResult(new Intent(CsAppMl22Activity.this, ToDoTasksActivity.class), getResources().getInteger(R.integer.TODOTASKLIST_ACTIVITY_ID));
					break;
				case R.id.app_opt_employee:
					startActivityForResult(new Intent(CsAppMl22Activity.this, EmployeesListAct.class), getResources().getInteger(R.integer.EMPLOYEES_LIST_ACTIVITY_ID));
					break;
				case R.id.app_opt_customers:
					startActivityForResult(new Intent(CsAppMl22Activity.this, CustomersActivity.class), getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
					break;
				// Started without a result, so nothing here refreshes after it closes.
				case R.id.app_opt_grpmsg:
					Intent pickContactsIntent = new Intent(activityContext, MassMessageActivity2.class);
					pickContactsIntent.setAction(Intent.ACTION_PICK);
					startActivity(pickContactsIntent);
					break;
				// Passes the current date, the month (0-based) and the employee filter, so the
				// report selection begins from what is on screen.
				case R.id.app_opt_save2file:
					Intent selRsvItemsIntent = new Intent(activityContext, SelRsvItems4rptDlg.class);
					selRsvItemsIntent.setAction(Intent.ACTION_PICK);
					selRsvItemsIntent.putExtra("y", selectedYear);
					selRsvItemsIntent.putExtra("m", selectedMonth);
					selRsvItemsIntent.putExtra("d", selectedDay);
					selRsvItemsIntent.putExtra("ei", selectedEmployeeId);
					startActivityForResult(selRsvItemsIntent, 17482);
					break;
				// Opens a second dialog whose button presses go to searchCallback.
				case R.id.app_opt_search:
					CustomDialogHelper.showDialog(activityContext, searchCallback,
							R.layout.app_opt_search_sel_dlg,
							new int[]{R.id.searchbyemployee_btn, R.id.searchbyname_btn,
									R.id.searchbysrvc_btn, R.id.searchbygroup_btn,
									R.id.searchbytext_btn, R.id.dlg_cancel_btn}, activityContext.getString(R.string.text_search),
							Gravity.CENTER);
					break;
				// Cycles the scale divider stored in preferences: 1 goes to 1.5, 1.5 goes to 2,
				// and 2 falls to the default of 1. Any other stored value is kept as it is.
				case R.id.app_opt_monthView:
					SharedPreferences preferences = activityContext.getSharedPreferences(activityContext.getPackageName(), Context.MODE_PRIVATE);
					SharedPreferences.Editor shPrefsEditor = preferences.edit();

					// toggle value
					float currValue = preferences.getFloat(getString(R.string.shPref_scaleDivider), 1);
					// Starting at 1 lets the value 2 wrap back to 1, because none of the branches
					// below matches it.
					float newValue = 1;
					if (currValue == 1)
						newValue = 1.5f;
					else if (currValue == 1.5f)
						newValue = 2;
					else if (currValue != 2)
						newValue = currValue;

					// commit writes synchronously, so the value is stored before the buttons are
					// rebuilt below.
					shPrefsEditor.putFloat(getString(R.string.shPref_scaleDivider), newValue);
					shPrefsEditor.commit();

					// The buttons are rebuilt first so the redraw uses the new scale.
					serviceButtonMap = CalendarHelper.buildServiceButtons(activityContext, dbHelper, dbSetup, handler, selectedEmployeeId);
					CalendarHelper.refreshAll(activityContext, dbHelper, dbSetup, uiHandler,
							selectedYear, selectedMonth, selectedDay, serviceButtonMap, selectedEmployeeId);
					break;
			} // end of switch

			return true;

		}

	};

	/**
	 * Runs when the delete confirmation closes; it does something only if OK was pressed.
	 */
	Handler.Callback appointmentDeleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Acts on appointmentButton, which is the appointment whose popup opened the
			// confirmation.
			if (msg.arg1 == R.id.ok_btn) {

				// The record is marked for sync before it is handed to moveToCache.
				SyncHelper.markForSync(appointmentButton.reservationId, 2, activityContext, dbHelper);

				// dispatch reminder remove action
				ReminderService.dispatchReminderAction(getApplicationContext(), "RM", "");

				// Reminders are removed before this step and set again after it, so the reminder
				// settings match the changed data.
				ReservationCacheMover reservationCacheMover = new ReservationCacheMover(getApplicationContext(), dbHelper);
				reservationCacheMover.moveToCache(appointmentButton.reservationId);

				// dispatch reminder settings action
				ReminderService.dispatchReminderAction(getApplicationContext(), "ST", "");

				// sync
				WebCalSync webCalSync = new WebCalSync();
				// Stores the current time as the last update time passed to WebCalSync.
				webCalSync.saveLastUpdateTs(activity, System.currentTimeMillis(), 2);

				// refresh calendar
				CalendarHelper.drawCacheQueue(activityContext, dbHelper, dbSetup, uiHandler);
				CalendarHelper.refreshAll(activityContext, dbHelper, dbSetup, uiHandler,
						selectedYear, selectedMonth, selectedDay, serviceButtonMap, selectedEmployeeId);

			} // end of if ( msg.arg1 == R.id.ok_btn )
			// Returning false leaves the message unhandled, so other handling of the dialog result
			// can still run.
			return false;
		}
	}; // end of Handler.Callback appointmentDeleteCallback

	/**
	 * Same flow as appointmentDeleteCallback, but for the selected cached item. It has no reminder
	 * dispatch and no sync marking.
	 */
	Handler.Callback cacheDeleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == R.id.ok_btn) {

				ReservationCacheMover reservationCacheMover = new ReservationCacheMover(getApplicationContext(), dbHelper);
				// Uses cacheButton, which is the item whose cache popup opened the confirmation.
				reservationCacheMover.moveToCache(cacheButton.reservationId);

				// refresh calendar
				CalendarHelper.drawCacheQueue(activityContext, dbHelper, dbSetup, uiHandler);
				CalendarHelper.refreshAll(activityContext, dbHelper, dbSetup, uiHandler,
						selectedYear, selectedMonth, selectedDay, serviceButtonMap, selectedEmployeeId);
			} // end of if ( msg.arg1 == R.id.ok_btn )
			// Like the appointment callback, it does not consume the message.
			return false;
		} // end of public boolean handleMessage( Message msg )
	}; // end of Handler.Callback cacheDeleteCallback

	/**
	 * Set only when ads are shown, so pause, resume and destroy check it for null.
	 */
	private AdView adview;

	/**
	 * Moves the selected date one step back for the left arrow and one step forward for any other
	 * view. It first closes the footer list panel, stops the timer and resets the title, and then
	 * redraws.
	 */
	private boolean shiftDate(View v) {

		// These three visibility changes match the footer close button and the back key, so every
		// way of leaving the panel restores the same state.
		findViewById(R.id.listview_footerA).setVisibility(View.GONE);
		findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);

		// The timer is stopped because the footer panel it belongs to is now hidden.
		if (rtcTimer != null)
			rtcTimer.stopTimer();
		this.setTitle(getApplicationContext().getResources().getString(R.string.app_name));

		// get currently selected value
		Calendar cal = Calendar.getInstance();
		// Builds the current selection on a fresh Calendar, so the shift rolls across month and
		// year ends. For example, day 28 of a 31-day month moved forward 7 days in week mode
		// becomes day 4 of the next month.
		cal.set(Calendar.YEAR, selectedYear);
		cal.set(Calendar.MONTH, selectedMonth);
		cal.set(Calendar.DATE, selectedDay);

		// shift value
		int shiftStep = -99;
		// Every view other than the left arrow counts as a forward step.
		if (v.getId() == R.id.date_arr_left)
			shiftStep = -1;
		else
			shiftStep = 1;

		// Mode 0 moves one day and mode 1 moves weekStep days. Any other mode value leaves the
		// date as it is but still redraws.
		int dayOrWeeksMode = Integer.parseInt(dbSetup.getConfigValue(activityContext.getString(R.string.appParam_dayOrWeeksMode)));

		if (dayOrWeeksMode == 0) {
			cal.add(Calendar.DATE, 1 * shiftStep);
		} else if (dayOrWeeksMode == 1) {
			cal.add(Calendar.DATE, weekStep * shiftStep);
		} // end of if-else

		// check boundaries
		if (cal.get(Calendar.YEAR) < 1971 || cal.get(Calendar.YEAR) > 2100)
			return false;

		// set values
		selectedYear = cal.get(Calendar.YEAR);
		// Reached only when the shifted year stays within 1971..2100. A shift outside that range
		// returns earlier and leaves the selection unchanged.
		selectedMonth = cal.get(Calendar.MONTH);
		selectedDay = cal.get(Calendar.DAY_OF_MONTH);

		// refresh calendar
		CalendarHelper.refreshAll(activityContext, dbHelper, dbSetup, uiHandler, selectedYear, selectedMonth, selectedDay, serviceButtonMap, selectedEmployeeId);

		// Always returns false, whether the date moved or not.
		return false;
	}

	/**
	 * Turns the keep-days setting into a day count for ReservationRepository.deleteOld in
	 * onDestroy. DAY gives 1, WEEK 7, MONTH 31, YEAR 365 and ALWAYS -1.
	 */
	private int keepDays() {
		int result = 0;
		String value = DbSetup.readConfigValue(activity, getString(R.string.app_cfg_param_keep_days));
		// Matching is exact and case-sensitive.
		if (value.equals("DAY"))
			result = 1;
		else if (value.equals("WEEK"))
			result = 7;
		else if (value.equals("MONTH"))
			result = 31;
		else if (value.equals("YEAR"))
			result = 365;
		else if (value.equals("ALWAYS"))
			result = -1;
		// Any value not listed gives 0.
		return result;
	} // end of private int keepDays()

	/**
	 * Sets the employee filter and the text on the employee button. An id of -1, a missing record
	 * or an empty record all fall back to no filter and the "All" label.
	 */
	private void selectEmployee(long employeeId, boolean repaintCalendar) {

		String buttonText = "";

		ContentValues employeeValues;
		// loadFullRecord runs only when the id is not -1, because && stops at the first false
		// test.
		if (employeeId != -1
				&& (employeeValues = EmployeeDb.loadFullRecord(employeeId, activityContext, dbHelper)) != null
				&& employeeValues.size() != 0) {

			// A non-empty label is used as it is. Otherwise the text is the surname, a space and
			// the name, with the space left out when the surname is empty.
			buttonText = employeeValues.getAsString(activityContext.getString(R.string.tc_emp_label));

			if (buttonText.isEmpty()) {
				buttonText = employeeValues.getAsString(activityContext.getString(R.string.tc_emp_surname));
				if (!buttonText.isEmpty())
					buttonText += " ";
				buttonText += employeeValues.getAsString(activityContext.getString(R.string.tc_emp_name));
			} // end of if ( buttonText.isEmpty() )

			// collect telephone numbers to show
			String telNos = employeeValues.getAsString(activityContext.getString(R.string.tc_emp_tel_no));
			// A non-empty phone field is appended after "  /  ", for example "Label  /  123".
			if (!telNos.isEmpty())
				buttonText += "  /  " + employeeValues.getAsString(activityContext.getString(R.string.tc_emp_tel_no));

			// The static field changes only after the record has been found.
			selectedEmployeeId = employeeId;

		} else {
			// This branch also clears a stale filter whose employee no longer exists.
			selectedEmployeeId = -1;
			buttonText = activityContext.getString(R.string.text_All);

		} // end of if-else

		// Created lazily because onCreate calls this method before it builds its own animator.
		if (employeeAnimator == null)
			employeeAnimator = new EmployeeButtonAnimator();
		employeeAnimator.setSelectedEmployeeId(selectedEmployeeId);

		TextView employeeButton = (TextView) activityContext.findViewById(R.id.cp_employee_name_btn);
		employeeButton.setText(buttonText);

		// onCreate passes false here because the date is not yet set when it first calls this
		// method.
		if (repaintCalendar) {
			CalendarHelper.refreshAll(activityContext, dbHelper, dbSetup, uiHandler,
					selectedYear, selectedMonth, selectedDay, serviceButtonMap, selectedEmployeeId);
		}
	}

	/**
	 * Reopens the appointment popup for appointmentButton. It returns false and does nothing when
	 * the reservation no longer loads. It is called after the telephony permission is granted and
	 * from the WhatsApp case of handleItemMenuClick.
	 */
	private boolean showAppointmentMenu() {
		ContentValues record = ReservationRepository.loadValues(appointmentButton.reservationId, activityContext, dbHelper);

		if (record == null)
			return false;

		// Passes the same button again, so appointmentButton stays unchanged.
		showAppointmentSimpleMenuPopup(appointmentButton);

		return true;
	}

	/**
	 * Runs one action from the appointment or cache popup. The clicked id decides both the action
	 * and which stored button supplies the reservation id. Always returns true.
	 */
	public boolean handleItemMenuClick(View v) {

		long reservationId;
		// Only these hour-item ids use appointmentButton; every other id, including the cache ones
		// and the WhatsApp ids, reads cacheButton.
		if (v.getId() == R.id.hour_item_menu_delete || v.getId() == R.id.hour_item_menu_move2cache
				|| v.getId() == R.id.hour_item_menu_copy2cache || v.getId() == R.id.hour_item_menu_edit
				|| v.getId() == R.id.hour_item_menu_call || v.getId() == R.id.hour_item_menu_send_sms
				|| v.getId() == R.id.hour_item_menu_send_email)
			reservationId = appointmentButton.reservationId;
		else
			reservationId = cacheButton.reservationId;

		// May be null when the reservation was removed, so the lookups below check for null first.
		ContentValues record = ReservationRepository.loadValues(reservationId, activityContext, dbHelper);

		Calendar cal = Calendar.getInstance();
		if (record != null)
			cal.setTimeInMillis(record.getAsLong(activityContext.getString(R.string.tc_reservFromTs)));

		if (record != null)
			PersonRepository.getPerson(record.getAsLong(activityContext.getString(R.string.tc_reservation_user_id)), activityContext, dbHelper);

		switch (v.getId()) {
			// main view items
			case R.id.hour_item_menu_edit:
			case R.id.cache_item_menu_edit:
				// Edit opens the add screen with the existing id. The result handler then jumps to
				// any date the editor returns.
				Intent updateIntent = new Intent(this, AddReservationActivity.class);
				updateIntent.putExtra("appointment_db_id", reservationId);
				startActivityForResult(updateIntent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
				break;
			// Copies the record into the cache and leaves the original appointment where it is.
			case R.id.hour_item_menu_copy2cache:
				// copy element to cache
				record.remove(BaseColumns._ID);
				// Clearing _ID just above makes the insert create a new row. The state is replaced
				// with the in-cache state and the price link is cleared to -1.
				record.remove(getApplicationContext().getResources().getString(R.string.tc_reservation_state));
				record.put(getApplicationContext().getResources().getString(R.string.tc_reservation_state), getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
				record.put(getApplicationContext().getResources().getString(R.string.tc_rsv_res_price_id), -1L); // clear price
				// The cache strip is redrawn as well as the grid, because a new cached row now
				// exists.
				ReservationRepository.insert(record, activityContext, dbHelper);

				// refresh calendar
				CalendarHelper.drawCacheQueue(activityContext, dbHelper, dbSetup, uiHandler);
				CalendarHelper.refreshAll(activityContext, dbHelper, dbSetup, uiHandler,
						selectedYear, selectedMonth, selectedDay, serviceButtonMap, selectedEmployeeId);
				break;
			// Moves the appointment itself into the cache state instead of copying it.
			case R.id.hour_item_menu_move2cache:
				// dispatch reminder remove action
				ReminderService.dispatchReminderAction(getApplicationContext(), "RM", "");

				// Marked for sync with 2, as in appointmentDeleteCallback, before the state
				// changes.
				SyncHelper.markForSync(reservationId, 2, activityContext, dbHelper);

				ReservationCacheMover reservationCacheMover = new ReservationCacheMover(getApplicationContext(), dbHelper);
				// Reminders are removed before this call and set again after it, so they no longer
				// fire for the moved appointment.
				reservationCacheMover.moveToState(reservationId, getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));

				// dispatch reminder settings action
				ReminderService.dispatchReminderAction(getApplicationContext(), "ST", "");

				// sync
				WebCalSync webCalSync = new WebCalSync();
				webCalSync.saveLastUpdateTs(activity, System.currentTimeMillis(), 2);

				// refresh calendar
				CalendarHelper.drawCacheQueue(activityContext, dbHelper, dbSetup, uiHandler);

				// refresh calendar
				CalendarHelper.refreshAll(activityContext, dbHelper, dbSetup, uiHandler,
						selectedYear, selectedMonth, selectedDay, serviceButtonMap, selectedEmployeeId);
				break;
			// Delete only asks for confirmation here. The real work runs later in
			// appointmentDeleteCallback, once the dialog reports OK.
			case R.id.hour_item_menu_delete:
				// delete record

				Button dateButton1 = (Button) findViewById(R.id.date_buttonH);
				// The date button is used as the anchor for the confirmation dialog.
				DeleteConfirmDialogs.showDeleteConfirm(dateButton1, "?", appointmentDeleteCallback, false);

				break;
			// Cached items are deleted through cacheDeleteCallback, which does no reminder or sync
			// work.
			case R.id.cache_item_menu_delete:
				// delete record

				Button dateButton2 = (Button) findViewById(R.id.date_buttonH);
				DeleteConfirmDialogs.showDeleteConfirm(dateButton2, "?", cacheDeleteCallback, false);
				break;
			// A WhatsApp id opens the appointment popup again.
			case R.id.whatsapp_btn:
			case R.id.whatsapp_ll:
				showAppointmentMenu();
				break;
		} // end of switch

		return true;
	}

	/**
	 * Handles the free-slot dialog. "Add" opens the editor for the slot. "Put" and "copy" place
	 * the selected cached reservation into the slot when no collision is found. Always returns
	 * false, because keepPopupMenuOpened never changes.
	 */
	public boolean handleFreePlaceClick(View v, int year, int month, int day, int hour, int mins, long serviceId, String description) {

		// The mode is read once here. Only the put and copy paths use it.
		int dayOrWeeksMode = Integer.parseInt(dbSetup.getConfigValue(activityContext.getString(R.string.appParam_dayOrWeeksMode)));

		boolean keepPopupMenuOpened = false;
		switch (v.getId()) {
			// Passes the slot's date, time and service to the editor. The month is 0-based.
			case R.id.free_place_menu_add:
				Intent addIntent = new Intent(this, AddReservationActivity.class);
				addIntent.putExtra("year", year);
				addIntent.putExtra("month", month);
				addIntent.putExtra("day", day);
				addIntent.putExtra("hour", hour);
				addIntent.putExtra("mins", mins);
				addIntent.putExtra("srvc_id", serviceId);
				addIntent.putExtra("srvc_sname", description);
				startActivityForResult(addIntent, getApplicationContext().getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
				break;
			// Put moves the cached row into the slot, and copy inserts a new row and leaves the
			// cached one in place.
			case R.id.free_place_menu_put_from_cache:
			case R.id.free_place_menu_copy_from_cache:
				Resources resources = getResources();

				long reservationId = 0;
				// An empty cache strip ends the case without doing anything.
				LinearLayout cache_layout = (LinearLayout) findViewById(R.id.cache_layout);

				if (cache_layout.getChildCount() == 0)
					break;

				// find selected cached reservation
				reservationId = -1;
				// Uses the first cache button marked as selected.
				for (int i = 0; i < cache_layout.getChildCount(); i++) {
					if (((CacheButton) cache_layout.getChildAt(i)).selected) {
						reservationId = ((CacheButton) cache_layout.getChildAt(i)).reservationId;
						break;
					} // end of if selected
				} // end of find cache button

				// When no button is selected, the first cached item is used, the same choice
				// showFreePlaceDialog makes for its labels.
				if (reservationId < 0 && cache_layout.getChildCount() > 0)
					reservationId = ((CacheButton) cache_layout.getChildAt(0)).reservationId;

				ContentValues srchRecord = ReservationRepository.loadValues(reservationId, activityContext, dbHelper);

				// A cached row that no longer loads ends the case without any change.
				if (srchRecord == null)
					break;

				// Builds the new start time from the slot. The seconds are set to 1, and the
				// milliseconds keep whatever value Calendar.getInstance captured.
				Calendar fromCal = Calendar.getInstance();
				Calendar toCal = Calendar.getInstance();
				fromCal.set(Calendar.YEAR, year);
				fromCal.set(Calendar.MONTH, month);
				fromCal.set(Calendar.DAY_OF_MONTH, day);
				fromCal.set(Calendar.HOUR_OF_DAY, hour);
				fromCal.set(Calendar.MINUTE, mins);
				fromCal.set(Calendar.SECOND, 1);

				// Week mode keeps the cached item's own hour and minute, so only the date comes
				// from the slot. For example, a 10:30 slot with a cached item at 14:15 gives a
				// start of 14:15 on the slot's day.
				if (dayOrWeeksMode == 1) {
					Calendar cachedFromCal = Calendar.getInstance();
					cachedFromCal.setTimeInMillis(srchRecord.getAsLong(getString(R.string.tc_reservFromTs)));

					fromCal.set(Calendar.HOUR_OF_DAY, cachedFromCal.get(Calendar.HOUR_OF_DAY));
					fromCal.set(Calendar.MINUTE, cachedFromCal.get(Calendar.MINUTE));
				}
				toCal.setTimeInMillis(fromCal.getTimeInMillis());

				long durationInMs = srchRecord.getAsLong(activityContext.getString(R.string.tc_reservDurMs));
				// The end is the start plus the stored duration, so a duration of 3600000 ms ends
				// one hour after the start. The collision check takes the cached id, this range,
				// the slot's service and the record's employee. Any result other than conflictNone
				// ends the case without changes or a message.
				toCal.setTimeInMillis(fromCal.getTimeInMillis() + durationInMs);

				// check if place available for reservation
				if (ReservationRepository.checkCollisions(activityContext, dbHelper,
						reservationId, fromCal.getTimeInMillis(), toCal.getTimeInMillis(), serviceId, srchRecord.getAsLong(resources.getString(R.string.tc_rsv_emp_id))) != ReservationRepository.conflictNone)
					break;

				// set values for new record
				srchRecord.put(resources.getString(R.string.tc_reservFromTs), fromCal.getTimeInMillis());
				// The duration is written back unchanged. The service and an OK state are set, so
				// the row leaves the cache state.
				srchRecord.put(resources.getString(R.string.tc_reservDurMs), durationInMs);
				srchRecord.put(resources.getString(R.string.tc_reservation_srvc_id), serviceId);
				srchRecord.put(resources.getString(R.string.tc_reservation_state), resources.getInteger(R.integer.APPOINTMENT_STATE_OK));

				// dispatch reminder remove action
				ReminderService.dispatchReminderAction(getApplicationContext(), "RM", "");

				// Put updates the existing row and marks that same id for sync with 1.
				if (v.getId() == R.id.free_place_menu_put_from_cache) {
					// move record
					ReservationRepository.update(reservationId, srchRecord, activityContext, dbHelper);
					SyncHelper.markForSync(reservationId, 1, activityContext, dbHelper);
				} else {
					// copy record
					srchRecord.remove(BaseColumns._ID);
					// Copy removes _ID so a new row is inserted. That new id is then marked for
					// sync, and the cached row is left as it was.
					long id = ReservationRepository.insert(srchRecord, activityContext, dbHelper);
					// sync
					WebCalSync webCalSync = new WebCalSync();
					webCalSync.saveLastUpdateTs(activity, System.currentTimeMillis(), 2);
					SyncHelper.markForSync(id, 1, activityContext, dbHelper);
				} // end of if-else

				// dispatch reminder settings action
				ReminderService.dispatchReminderAction(getApplicationContext(), "ST", "");

				// sync
				WebCalSync webCalSync = new WebCalSync();
				// Both paths store the last update time again here, after the reminders are set.
				webCalSync.saveLastUpdateTs(activity, System.currentTimeMillis(), 2);

				// refresh calendar
				CalendarHelper.drawCacheQueue(activityContext, dbHelper, dbSetup, uiHandler);
				CalendarHelper.refreshAll(activityContext, dbHelper, dbSetup, uiHandler,
						selectedYear, selectedMonth, selectedDay, serviceButtonMap, selectedEmployeeId);
				break;
		}

		// The value is always false.
		return keepPopupMenuOpened;
	}

	/**
	 * Gives outside code the current timer, which may be null.
	 */
	protected RtcTimer getRtcTimer() {
		return rtcTimer;
	}

	/**
	 * Only stores the date. The caller must trigger a redraw for it to show.
	 */
	void setSelectedDate(int year, int monthOfYear, int dayOfMonth) {
		selectedYear = year;
		selectedMonth = monthOfYear;
		selectedDay = dayOfMonth;
	}

	/**
	 * Takes in the timer that the stop calls across this class act on.
	 */
	protected void setRtcTimer(RtcTimer rtcTimer_) {
		rtcTimer = rtcTimer_;
	}

	/**
	 * Runs before onResume, so a date chosen here is drawn by the redraw in onResume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// Hides the progress overlay that the back key shows. The empty catch ignores any
			// failure to find it.
			this.findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		} catch (Exception exc) {
		}

		// refresh value for prompt when has changed configuration
		if (requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)) {
			// After settings return, ads are hidden when the subscription check now allows it. The
			// theme check runs before the RESULT_OK test, so a cancelled settings screen can still
			// restart this one.
			if (SubscriptionExpiry.isEligibleForPrompt(activity)) {
				// hide ads
				findViewById(R.id.adView).setVisibility(View.GONE);
			}

			// restart on theme change, unless onStart has already restarted it
			if (currentTheme != ThemeUtils.getThemeId(activity) && !activity.isFinishing()) {
				// The isFinishing test stops a second restart when onStart has already finished
				// this instance.
				activity.finish();
				activity.startActivity(new Intent(activity, activity.getClass()));
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		} // end of if ( requestCode == getResources().getInteger( R.integer.APP_CONFIG_ACTIVITY_ID ) )

		// None of the handling below runs unless the result is OK.
		if (resultCode != Activity.RESULT_OK) {
			return;
		} // end of if ( resultCode != RESULT_OK )

		// The date button's picker reuses the reservation search code, so picked dates arrive here
		// as well.
		if (requestCode == getResources().getInteger(R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID)
				|| requestCode == getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID)) {
			if (data != null) {
				// The date is taken only when all three extras are 0 or more. A partial result
				// keeps the current selection.
				if (data.getIntExtra("y", -1) > -1
						&& data.getIntExtra("m", -1) > -1
						&& data.getIntExtra("d", -1) > -1) {
					selectedYear = data.getIntExtra("y", -1);
					selectedMonth = data.getIntExtra("m", -1);
					selectedDay = data.getIntExtra("d", -1);
				}
			} // end of if ( data != null )

			// Scrolls the grid back to its start, whether or not a date came back.
			HorizontalScrollView rowsHScroll = (HorizontalScrollView) findViewById(R.id.reservation_rows_hscroll);
			rowsHScroll.scrollTo(0, 0);

		} // end of if ( requestCode == getResources().getInteger( R.integer.SEARCH_RESOURCE_RESERVATIONS_ACT_ID ) )

		// After the employee list closes, the filter is checked again, because the filtered
		// employee may have been deleted.
		if (requestCode == getResources().getInteger(R.integer.EMPLOYEES_LIST_ACTIVITY_ID)) {
			// check if employee still exists
			if (selectedEmployeeId != -1) {
				ContentValues values = EmployeeDb.loadBasicRecord(selectedEmployeeId, activity, dbHelper);
				if (values == null || values.size() == 0)
					selectedEmployeeId = -1;
			} // end of if ( selectedEmployeeId != -1 )

			// Always redraws, even when the filter did not change.
			selectEmployee(selectedEmployeeId, true);
		} // end of if ( requestCode == getResources().getInteger( R.integer.EMPLOYEES_LIST_ACTIVITY_ID ) )

		// Unlike the search branch, it scrolls back only when a full date came back.
		if (requestCode == getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID)) {
			if (data != null) {
				if (data.getIntExtra("y", -1) > -1
						&& data.getIntExtra("m", -1) > -1
						&& data.getIntExtra("d", -1) > -1) {
					selectedYear = data.getIntExtra("y", -1);
					selectedMonth = data.getIntExtra("m", -1);
					selectedDay = data.getIntExtra("d", -1);

					HorizontalScrollView rowsHScroll = (HorizontalScrollView) findViewById(R.id.reservation_rows_hscroll);
					rowsHScroll.scrollTo(0, 0);
				}
			} // end of if ( data != null )
		} // end of if ( requestCode == getResources().getInteger( R.integer.ADD_APPOINTMENT_ACTIVITY_ID ) )

		// Services may have changed, so their buttons are rebuilt before onResume draws the grid.
		if (requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)
			|| requestCode == getResources().getInteger(R.integer.RESOURCES_LIST_ACT_ID)) {

			// reload values
			serviceButtonMap = CalendarHelper.buildServiceButtons(activityContext, dbHelper, dbSetup, handler, selectedEmployeeId);
		}
	}

	/**
	 * Sets up the screen, the ads, the database helpers, the start date and all click listeners.
	 * It also resets the alarm state and checks the reminder service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme has to be applied before setContentView for the views to pick it up.
		ThemeUtils.applyTheme(activity);

		// Stored in the static currentTheme, which onStart and the settings result compare against
		// the current theme.
		currentTheme = ThemeUtils.getThemeId(getApplicationContext());
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main2);

		// When the subscription check passes, both the ad view and its frame are hidden, and
		// neither adview nor adTask is created.
		if (SubscriptionExpiry.isEligibleForPrompt(activity)) {
			findViewById(R.id.adView).setVisibility(View.GONE);
			findViewById(R.id.ads_frame_ll).setVisibility(View.GONE);
		} else {

			adview = (AdView) findViewById(R.id.adView);

			adTask = new AdLoaderTask(activityContext, uiHandler, (AdView) findViewById(R.id.adView));
			adTask.execute();

			findViewById(R.id.adView).setVisibility(View.VISIBLE);

		} // end of if-else

		launchIntent = getIntent();

		handler = new Handler();

		// prepare dbHelper
		dbHelper = new DatabaseHelper(getApplicationContext());
		// Both helpers must exist before selectEmployee and the listeners below use them.
		dbSetup = new DbSetup(getApplicationContext());

		// Clears any filter left in the static field by an earlier instance; -1 shows every
		// employee without redrawing yet.
		selectedEmployeeId = -1;
		selectEmployee(-1, false);

		Calendar cal = Calendar.getInstance();
		// A "y" extra means the screen was opened to show a given date. The back key then returns
		// RESULT_CANCELED instead of going through the normal exit.
		if ( getIntent() != null && getIntent().hasExtra("y") ) {
		    selectedYear = getIntent().getIntExtra("y", -1);
		    selectedMonth = getIntent().getIntExtra("m", -1);
		    selectedDay = getIntent().getIntExtra("d", -1);
        }
		// Falls back to today when there is no extra or the extra held -1.
		if (selectedYear == -1) {
			selectedYear = cal.get(Calendar.YEAR);
			selectedMonth = cal.get(Calendar.MONTH);
			selectedDay = cal.get(Calendar.DAY_OF_MONTH);
		}
		cfgValues = DbSetup.loadConfigValues(activityContext.getApplicationContext());

		// Both arrows go through shiftDate, which tells them apart by view id.
		findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shiftDate(v);
			}
		});

		findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shiftDate(v);
			}
		});

		// Opens the date picker with the reservation search request code, so its result takes the
		// same date branch in onActivityResult.
		findViewById(R.id.date_buttonH).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(activityContext, DatePickerAct.class);
				i.putExtra("y", selectedYear);
				i.putExtra("m", selectedMonth);
				i.putExtra("d", selectedDay);
				// The extras hold the current selection, and the month is 0-based.
				CsAppMl22Activity.this.startActivityForResult(i, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
			} // end of public void onClick( View view )

		});

		// The menu icon opens the same options dialog as the system menu key.
		findViewById(R.id.gap_view1).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Button dateButton = (Button) findViewById(R.id.date_buttonH);
				AppOptionsDialog.showAppOptions(dateButton, getBaseContext().getResources().getString(R.string.app_options_label_text), optionsCallback);
			}
		});

		findViewById(R.id.cp_employee_name_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The picked employee comes back as a Long in personCallback.
				GroupSelectDialog.showGroupSelectDialog(dbHelper, v, activityContext.getString(R.string.text_Employees), true, personCallback);
			} // end of public void onClick( View view )

		});

		// Replaces the animator that selectEmployee may have created lazily above, then wires it
		// to the employee button.
		employeeAnimator = new EmployeeButtonAnimator();
		employeeAnimator.setupEmployeeButton(activity);

		// Starts the editor with no date extras.
		findViewById(R.id.main_add_round_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, AddReservationActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
			}
		});

		// Closes the footer list panel and restores the add button and the employee bar, as
		// shiftDate and the back key do.
		activityContext.findViewById(R.id.fotter_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.listview_footerA).setVisibility(View.GONE);
				findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);

				if (rtcTimer != null)
					rtcTimer.stopTimer();
			}
		});

		AppStartHelper.init(activityContext);

		LocaleHelper.setup(activityContext);

		// clear alarm shared preference value
		SharedPreferences sp = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		// Sets the "alen" preference to false; commit writes it synchronously.
		spe.putBoolean("alen", false);
		spe.commit();

		// Any alarm still playing stops when the main screen opens.
		AlarmAudioService.stopAlarm(activity);
		ReminderService.checkService(activity);
	}

	/**
	 * Shows the custom options dialog in place of a system menu. Returning false tells Android not
	 * to show the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Button dateButton = (Button) findViewById(R.id.date_buttonH);
		AppOptionsDialog.showAppOptions(dateButton, getBaseContext().getResources().getString(R.string.app_options_label_text), optionsCallback);

		return false;
	}

	/**
	 * Stops the timer and frees the ad before the database work.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (rtcTimer != null)
			rtcTimer.stopTimer();

		if (adview != null)
			adview.destroy();

		if (dbHelper != null) {
			// Old reservations are purged with the keepDays count before the helper closes,
			// because the purge needs an open helper.
			ReservationRepository.deleteOld(activityContext, dbHelper, keepDays());
			dbHelper.close();
		} // end of if ( dbHelper != null )

	}

	/**
	 * Handles only the back key. Every other key passes to super and returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// to perform any tasks upon pressing Back-Button
		boolean result = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// While the footer panel is open, back only closes it. It returns before
				// super.onKeyDown, so the screen stays open.
				if (findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE) {
					findViewById(R.id.listview_footerA).setVisibility(View.GONE);
					findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);
					findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);

					if (rtcTimer != null)
						rtcTimer.stopTimer();

					return false;
				} else {

					// A screen opened with a date goes back to its caller with RESULT_CANCELED.
					if (-1 != getIntent().getIntExtra("y", -1)
							&& -1 != getIntent().getIntExtra("m", -1)
							&& -1 != getIntent().getIntExtra("d", -1)) {

						setResult(RESULT_CANCELED);
						finish();
						return true;
					} // end of if -1 != y && -1 != m && -1 != d

					// standard incoming - main
					findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

					// When ads are shown and showInterstitial returns 0, the method returns
					// without finishing and the progress overlay stays visible.
					if (!SubscriptionExpiry.isEligibleForPrompt(activity)) {
						if (adTask != null && adTask.showInterstitial() == 0)
							return false;
					}
					// In every other case the activity finishes after super has seen the key.
					result = true;
				} // end of if-else footerA visible
				break;
		}

		super.onKeyDown(keyCode, event);
		if (result)
			finish();

		// Always returns false, even after finishing.
		return false;
	}

	/**
	 * Pauses the ad view, turns off ad loading and stops the timer before super.onPause.
	 */
	@Override
	protected void onPause() {

		if (adview != null)
			adview.pause();

		if (adTask != null)
			adTask.disableAds();

		if (rtcTimer != null)
			rtcTimer.stopTimer();

		super.onPause();
	}

	/**
	 * Passes the result to PermissionHandler. A result of 0 for the telephony request reopens the
	 * appointment popup, which needs appointmentButton to be set already. A result of 1 for any
	 * other request finishes the screen after 4000 ms.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		int permissionResult = PermissionHandler.handleRequestResult(activity, uiHandler, requestCode, permissions, grantResults);
		if (requestCode == TelephonyChecker.REQUEST_CODE && permissionResult == 0) {
			showAppointmentMenu();
		} else if (requestCode != TelephonyChecker.REQUEST_CODE && permissionResult == 1) {
			try {
				// The delay keeps the screen open for four seconds before it finishes.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					} // end of public void run()
				}, 4000);
			} catch (Exception exc) {
			} // end of try-catch
		}
	}

	/**
	 * Redraws the cache strip and the grid from the current selection. This covers returning from
	 * any screen and any date set in onActivityResult.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// The cache strip is drawn before the grid, following the same order used after every
		// change.
		CalendarHelper.drawCacheQueue(activityContext, dbHelper, dbSetup, uiHandler);
		CalendarHelper.refreshAll(activityContext, dbHelper, dbSetup, uiHandler,
				selectedYear, selectedMonth, selectedDay, serviceButtonMap, selectedEmployeeId);

		if (adview != null)
			adview.resume();

		// enable ads
		if (adTask == null)
			if (!SubscriptionExpiry.isAdbActive(this.getApplicationContext()))
				adTask = new AdLoaderTask(activity, uiHandler, null);

		// An adTask created here has no AdView attached. Ads are turned on again whether the task
		// is new or came from onCreate.
		if (adTask != null)
			adTask.enableAds();

	}

	/**
	 * Static theme id captured in onCreate. onStart and the config result compare it with the
	 * current theme; the first of them to see a mismatch finishes and restarts this screen.
	 */
	private static int currentTheme;

	/**
	 * Starts calendar sync and the optional notification service, restarts on a theme change, and
	 * reloads config. It then rebuilds the service buttons before onResume draws them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// check and start webcal sync
		new WebCalSync();
		// The static call is what checks and starts the sync.
		WebCalSync.checkAndStartSync(getApplicationContext());

		// start notification service, if such service was set
		SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		// The notification service starts only when the "ntbcp" preference is true.
		if (preferences.getBoolean("ntbcp", false)) {
			Intent serviceIntent = new Intent(activity, NotificationService.class);
			serviceIntent.putExtra("KEY1", "AGO4P");
			// From Android O on, a service started from here must be started as a foreground
			// service, which ContextCompat handles.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				startService(serviceIntent);
			else
				ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
		} // end of if ( preferences.getBoolean( "ntbcp", false ) )

		// restart on theme change
		if (currentTheme != ThemeUtils.getThemeId(getApplicationContext())) {
			// A restarted instance runs onCreate again and stores the new theme in the static
			// field.
			finish();
			startActivity(new Intent(activity, activity.getClass()));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		// refresh persons cache
		PersonRepository.listPersons(activityContext, dbHelper);

		launchIntent.getStringExtra("start_lang");

		// Reloaded on every start, so a changed main-view setting takes effect without restarting
		// the screen.
		CsAppMl22Activity.this.cfgValues = DbSetup.loadConfigValues(activityContext.getApplicationContext());

		int numDisplayDays = cfgValues.getAsInteger(getApplicationContext().getResources().getString(R.string.app_cfg_param_numDaysOnMainView));

		// Fixed at 7 here, whatever the config says.
		weekStep = 7;

		// Themes numbered below THEME_LIGHT get the white menu icon, and all others get the dark
		// one.
		if ((ThemeUtils.getThemeId(activityContext) < ThemeUtils.THEME_LIGHT))
			((ImageView) activityContext.findViewById(R.id.gap_view1)).setImageResource(R.drawable.ic_menu2_white);
		else
			((ImageView) activityContext.findViewById(R.id.gap_view1)).setImageResource(R.drawable.ic_menu2_dark);

		// Rebuilt with the current employee filter, so the buttons match the filter before the
		// grid is redrawn.
		serviceButtonMap = CalendarHelper.buildServiceButtons(activityContext, dbHelper, dbSetup, handler, selectedEmployeeId);

	} // end of void onStart()

	/**
	 * Adds nothing beyond super.onStop.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Builds the free-slot dialog. "Add" is always wired. "Put" and "copy" appear only when a
	 * cached item can be loaded. Every button hands the slot to handleFreePlaceClick and then
	 * dismisses the dialog.
	 */
	public void showFreePlaceDialog(View v, final int year, final int month, final int day, final int hour_of_day, final int mins, final long srvcId, final String description) {

		// The dialog is shown before its title and buttons are filled in.
		final StyledDialog dialog = new StyledDialog(this, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.resourcerow_freeplaceclick_dlg);

		DateTimeFormats.setTitleStyle(dialog);

		dialog.setCancelable(true);

		dialog.show();

		// setup dates for dialog

		Calendar cal = Calendar.getInstance();
		// Calendar for the slot; it is later moved to the cached item's time to label the put and
		// copy buttons.
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour_of_day);
		cal.set(Calendar.MINUTE, mins);
		cal.set(Calendar.SECOND, 1);

		// Mode 1 prefixes the button labels with times, and mode 0 resets the title to the slot's
		// own date and time.
		int dayOrWeeksMode = Integer.parseInt(dbSetup.getConfigValue(activityContext.getString(R.string.appParam_dayOrWeeksMode)));

		// start time of the cached entry, if any
		int cacheElementHour = -1;
		// Both stay -1 unless a cached record loads with fields in it.
		int cacheElementMins = -1;

		LinearLayout cacheLayout = (LinearLayout) findViewById(R.id.cache_layout);
		// Picks the cached item the same way handleFreePlaceClick does: the selected button first,
		// otherwise the first one.
		if (cacheLayout.getChildCount() != 0) {
			// find selected item
			long reservationId = -1;
			for (int i = 0; i < cacheLayout.getChildCount(); i++)
				if (((CacheButton) cacheLayout.getChildAt(i)).selected) {
					reservationId = ((CacheButton) cacheLayout.getChildAt(i)).reservationId;
					break;
				} // end of if selected

			if (reservationId < 0) {
				// select first
				reservationId = ((CacheButton) cacheLayout.getChildAt(0)).reservationId;
			} // end of if ( reservationId < 0 )

			ContentValues record = ReservationRepository.loadValues(reservationId, activityContext, dbHelper);

			// An empty or missing record counts the same as an empty cache.
			if (record != null && record.size() > 0) {

				Calendar cacheCal = Calendar.getInstance();
				cacheCal.setTimeInMillis(record.getAsLong(getString(R.string.tc_reservFromTs)));
				cacheElementHour = cacheCal.get(Calendar.HOUR_OF_DAY);
				cacheElementMins = cacheCal.get(Calendar.MINUTE);
			} // end of if ( record != null && record.size() > 0 )

		} // end of if ( cacheLayout.getChildCount() != 0 )

		// Add passes the slot exactly as clicked.
		Button addApptButton = (Button) dialog.findViewById(R.id.free_place_menu_add);
		addApptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleFreePlaceClick(view, year, month, day, hour_of_day, mins, srvcId, description);
				dialog.dismiss();
			}
		});

		// With no usable cached item, the put and copy rows are hidden and the title shows the
		// slot's date and time.
		if (cacheElementHour == -1 || cacheElementMins == -1) {

			// nothing in cache
			dialog.setTitle(description + " / " + DateTimeFormats.formatDateTime(getApplicationContext(), cal));

			dialog.findViewById(R.id.free_place_menu_put_from_cache_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.free_place_menu_copy_from_cache_ll).setVisibility(View.GONE);

		} else {

			// show values
			dialog.setTitle(description + " / " + DateTimeFormats.formatDateLong(getApplicationContext(), cal));

			// In week mode the add button shows the slot time, because only this action uses it.
			if (dayOrWeeksMode == 1)
				addApptButton.setText(DateTimeFormats.formatTime(getApplicationContext(), cal) + " - " + addApptButton.getText());

			// From here on cal holds the cached item's time, which handleFreePlaceClick keeps in
			// week mode. It therefore labels the put and copy buttons.
			cal.set(Calendar.HOUR_OF_DAY, cacheElementHour);
			cal.set(Calendar.MINUTE, cacheElementMins);

			// Put and copy pass the same slot values, and handleFreePlaceClick tells them apart by
			// view id.
			Button button = (Button) dialog.findViewById(R.id.free_place_menu_put_from_cache);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleFreePlaceClick(view, year, month, day, hour_of_day, mins, srvcId, description);
					dialog.dismiss();
				}
			});

			if (dayOrWeeksMode == 1)
				button.setText(DateTimeFormats.formatTime(getApplicationContext(), cal) + " - " + button.getText());

			button = (Button) dialog.findViewById(R.id.free_place_menu_copy_from_cache);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleFreePlaceClick(view, year, month, day, hour_of_day, mins, srvcId, description);
					dialog.dismiss();
				}
			});

			if (dayOrWeeksMode == 1)
				button.setText(DateTimeFormats.formatTime(getApplicationContext(), cal) + " - " + button.getText());
		} // end of if-else

		// In day mode the title ends up as the slot's date and time, replacing the long-date title
		// set above. For example, a slot at 09:00 shows 09:00 even when the cached item starts at
		// 14:15.
		if (dayOrWeeksMode == 0) {

			cal.set(Calendar.HOUR_OF_DAY, hour_of_day);
			cal.set(Calendar.MINUTE, mins);

			dialog.setTitle(description + " / " + DateTimeFormats.formatDateTime(getApplicationContext(), cal));
		}

		// Cancel only closes the dialog.
		dialog.findViewById(R.id.free_place_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Records which cached item later actions work on; the view must be a CacheButton.
	 */
	public void setCurrCachePopupMenuAnchorView(View button) {
		cacheButton = ((CacheButton) button);
	}

	/**
	 * Stores the clicked appointment button for later actions and builds its popup. The record and
	 * its service must load, because their fields are read without null checks.
	 */
	public void showAppointmentSimpleMenuPopup(View v) {
		appointmentButton = ((AppointmentButton) v);
		final long reservationId = appointmentButton.reservationId;

		// showAppointmentMenu checks this record for null before calling in, but direct callers do
		// not.
		ContentValues record = ReservationRepository.loadValues(reservationId, activityContext, dbHelper);
		ContentValues serviceValues = new ServiceRepository(getApplicationContext(), dbHelper).get(
				record.getAsLong(getApplicationContext().getResources().getString(R.string.tc_reservation_srvc_id)));

		Calendar reservationCal = Calendar.getInstance();
		reservationCal.setTimeInMillis(record.getAsLong(activityContext.getString(R.string.tc_reservFromTs)));
		// The title is the service short name and the start date and time, joined by " / ".
		String menuTitle = serviceValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_res_shortName)) + " / "
				+ DateTimeFormats.formatDateTime(activityContext, reservationCal);

		final StyledDialog dialog = new StyledDialog(activityContext, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.hour_item_click_simple_dialog);
		dialog.setTitle(menuTitle);
		DateTimeFormats.setTitleStyle(dialog);

		dialog.setCancelable(true);

		((Button) dialog.findViewById(R.id.hour_item_menu_edit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleItemMenuClick(view);
				dialog.dismiss();
			}
		});

		((Button) dialog.findViewById(R.id.hour_item_menu_move2cache)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleItemMenuClick(view);
				dialog.dismiss();
			}
		});

		((Button) dialog.findViewById(R.id.hour_item_menu_copy2cache)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleItemMenuClick(view);
				dialog.dismiss();
			}
		});

		// bit 1 - phone available, bit 2 - e-mail available
		int contactFlags = ReservationRepository.getContactFlags(record.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), dbHelper);

		// The e-mail row is wired only when at least one person on the reservation has an e-mail,
		// and hidden otherwise.
		if ((contactFlags & 2) != 0) {
			((Button) dialog.findViewById(R.id.hour_item_menu_send_email)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PersonsMessageDialog.showPersonsDialog(activityContext, dbHelper, dbSetup, 2, 3,
							reservationId, null, dialog, view.getId());
				}
			});
		} else
			dialog.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);

		// The setting is trimmed and compared case-sensitively with "Y".
		String useGsmVal = DbSetup.readConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim();
		boolean useGsm = useGsmVal.equals("Y");

		// The call and SMS rows are hidden when GSM use is off or the device cannot place calls or
		// send SMS.
		if (!useGsm || !TelephonyChecker.isCallCapable(activity)) {
			dialog.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		}

		if (!useGsm || !TelephonyChecker.isSmsCapable(activity)) {
			dialog.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
		}

		// Even on a capable device, the call and SMS rows need a phone number on the reservation,
		// or they are hidden.
		if (useGsm && ((contactFlags & 1) != 0)) {
			((Button) dialog.findViewById(R.id.hour_item_menu_send_sms)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PersonsMessageDialog.showPersonsDialog(activityContext, dbHelper, dbSetup, 2, 4,
							reservationId, null, dialog, view.getId());
				}
			});

			((Button) dialog.findViewById(R.id.hour_item_menu_call)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PersonsMessageDialog.showPersonsDialog(activityContext, dbHelper, dbSetup, 1, 4,
							reservationId, null, dialog, view.getId());
				}
			});
		} else {
			dialog.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
		} // end of if-else ( useGsm )

		// WhatsApp needs both the installed app and a phone number.
		if (WhatsAppChecker.isInstalled(activity) && ((contactFlags & 1) != 0)) {

			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PersonsMessageDialog.showPersonsDialog(activityContext, dbHelper, dbSetup, 1, 4,
							reservationId, null, dialog, view.getId());
				}
			});
		} else
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);

		((Button) dialog.findViewById(R.id.hour_item_menu_delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleItemMenuClick(view);
				dialog.dismiss();
			}
		});

		((ImageButton) dialog.findViewById(R.id.hour_item_dialog_cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Shown only after every row has been wired or hidden.
		dialog.show();
	}

	/**
	 * Stores the clicked cached item and builds its popup, which follows the same rules as the
	 * appointment popup. The record must load, because its start time is read without a null
	 * check.
	 */
	public void showCachedReservationMenuPopup(View v) {

		cacheButton = ((CacheButton) v);

		final long reservationId = cacheButton.reservationId;

		// The reservation's start time and service come from this record.
		ContentValues record = ReservationRepository.loadValues(reservationId, activityContext, dbHelper);

		Calendar reservationCal = Calendar.getInstance();
		reservationCal.setTimeInMillis(record.getAsLong(activityContext.getString(R.string.tc_reservFromTs)));

		// The title is wrapped in "** ... **". The service part is left out when the service
		// record is missing or empty.
		String serviceStr = "** ";
		ContentValues serviceValues = ServiceRepository.get(
				record.getAsLong(getString(R.string.tc_reservation_srvc_id)),
				getApplicationContext(), dbHelper);

		if (serviceValues != null && serviceValues.size() > 0) {
			serviceStr += serviceValues.getAsString(getString(R.string.tc_res_shortName));
			serviceStr += " / ";
		} // end of if ( serviceValues != null && serviceValues.size() > 0 )
		serviceStr += DateTimeFormats.formatDateTime(getApplicationContext(), reservationCal);
		serviceStr += " **";

		final StyledDialog dialog = new StyledDialog(this, R.style.custom_dialog_style);

		dialog.setContentView(R.layout.cache_item_dialog_ds);

		dialog.setTitle(serviceStr);
		DateTimeFormats.setTitleStyle(dialog);

		dialog.setCancelable(true);

		((Button) dialog.findViewById(R.id.cache_item_menu_edit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleItemMenuClick(view);
				dialog.dismiss();
			}
		});

		// bit 1 - phone available, bit 2 - e-mail available
		int contactFlags = ReservationRepository.getContactFlags(record.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), dbHelper);

		// The same contact rules as the appointment popup apply, but to the cache dialog's own row
		// ids.
		if ((contactFlags & 2) != 0) {
			((Button) dialog.findViewById(R.id.cache_item_menu_send_email)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PersonsMessageDialog.showPersonsDialog(activityContext, dbHelper, dbSetup, 2, 3,
							reservationId, null, dialog, view.getId());
				}
			});
		} else
			dialog.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);

		// GSM use and device capability hide the call and SMS rows here too.
		String useGsmVal = DbSetup.readConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim();
		boolean useGsm = useGsmVal.equals("Y");
		if (!useGsm || !TelephonyChecker.isCallCapable(activity)) {
			dialog.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		}

		if (!useGsm || !TelephonyChecker.isSmsCapable(activity)) {
			dialog.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
		}

		// Without a phone number the call and SMS rows stay hidden, whatever the capability.
		if (useGsm && ((contactFlags & 1) != 0)) {
			((Button) dialog.findViewById(R.id.cache_item_menu_send_sms)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PersonsMessageDialog.showPersonsDialog(activityContext, dbHelper, dbSetup, 2, 4,
							reservationId, null, dialog, view.getId());
				}
			});

			((Button) dialog.findViewById(R.id.cache_item_menu_call)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PersonsMessageDialog.showPersonsDialog(activityContext, dbHelper, dbSetup, 1, 4,
							reservationId, null, dialog, view.getId());
				}
			});
		} else {
			dialog.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
		} // end of if-else ( useGsm && phone available )

		// The WhatsApp button here opens the persons dialog directly instead of going through
		// handleItemMenuClick.
		if (WhatsAppChecker.isInstalled(activity) && ((contactFlags & 1) != 0)) {

			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PersonsMessageDialog.showPersonsDialog(activityContext, dbHelper, dbSetup, 1, 4,
							reservationId, null, dialog, view.getId());
				}
			});
		} else
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);


		((Button) dialog.findViewById(R.id.cache_item_menu_delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				handleItemMenuClick(view);
				dialog.dismiss();
			} // end of public void onClick( View view )

		});

		((ImageButton) dialog.findViewById(R.id.cache_item_dialog_cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		// Delete goes through handleItemMenuClick, which asks for confirmation before
		// cacheDeleteCallback runs.
		dialog.show();

	} // end of public void showCachedReservationMenuPopup( View view )

} // end of public class CsAppMl22Activity extends Activity
