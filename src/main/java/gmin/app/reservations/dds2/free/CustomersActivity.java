/*
 * Shows every customer as a row and rebuilds the list whenever the activity starts or a started
 * activity returns. In pick mode a row tap finishes with the customer's id. Otherwise a tap opens
 * CreateUserActivity for editing, and each row gets buttons to open that customer's reservations
 * or to delete the customer after confirmation. The add button opens the same form with id -1. One
 * DatabaseHelper serves all queries until onDestroy closes it.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.DeleteConfirmDialogs;
import app.absence.PersonRepository;
import app.absence.ThemeUtils;
import widgets.WordImageButton;

/**
 * The customer list. With extra "ppm"=true (pick mode, from the reservation form) a tap on a
 * customer returns its id in "pid" with RESULT_OK. Without it (main menu) a tap edits the
 * customer, and each row also offers its reservations and delete.
 */
public class CustomersActivity extends Activity {

	Activity activity = this;
	private DatabaseHelper dbHelper;
	/**
	 * Read once in onCreate. It decides both what a row tap does and whether the row buttons are
	 * built.
	 */
	private boolean pickMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customers_act);

		dbHelper = new DatabaseHelper(getApplicationContext());
		pickMode = getIntent().getBooleanExtra("ppm", false);

		findViewById(R.id.cu_add_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editCustomer(-1);
			}
		});
		findViewById(R.id.cu_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Rebuilding here picks up changes made while another activity was in front.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		showCustomers();
	}

	/**
	 * An id of -1 makes CreateUserActivity create a new customer.
	 */
	private void editCustomer(long userId) {
		Intent intent = new Intent(activity, CreateUserActivity.class);
		intent.putExtra("user_db_id", userId);
		// The result is not read; onActivityResult only refreshes the list.
		startActivityForResult(intent, getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
	}

	private void returnCustomer(long userId) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("pid", userId);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void showReservations(long userId) {
		Intent intent = new Intent(activity, SearchReservationActivity.class);
		// The target activity opens on the customer given under "cid" and searches at once.
		intent.putExtra("cid", userId);
		startActivity(intent);
	}

	private void deleteCustomer(View view, final long userId) {
		DeleteConfirmDialogs.showDeleteConfirm(view, getString(R.string.cu_text_delete_customer_q), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Anything other than the OK button leaves the customer in place and the list
				// unchanged.
				if (msg.arg1 != R.id.ok_btn) return false;
				PersonRepository.deletePerson(userId, activity, dbHelper);
				// The list is rebuilt so the deleted row disappears.
				showCustomers();
				return true;
			}
		}, false);
	}

	/** One row per customer: "surname name" and the phone; outside pick mode also the row buttons. */
	void showCustomers() {
		LinearLayout rows = (LinearLayout) findViewById(R.id.cu_rows_ll);
		// Cleared first so that repeated calls do not stack duplicate rows.
		rows.removeAllViews();
		int pad = getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
		for (AppointmentRecord person : PersonRepository.listPersons(activity, dbHelper)) {
			final long userId = person.getId();
			ContentValues v = person.getValues();
			String surname = v.getAsString(getString(R.string.tc_user_surname));
			String name = v.getAsString(getString(R.string.tc_user_name));
			String tel = v.getAsString(getString(R.string.tc_user_tel_no));

			LinearLayout row = new LinearLayout(activity);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);

			TextView tv = new TextView(activity);
			ThemeUtils.applyTextAppearance(activity, tv, R.style.textInput_style);
			// Null parts become empty strings and the phone goes on a second line only when it is
			// present: surname "Lee", name null and phone "" give "Lee ".
			tv.setText((surname == null ? "" : surname) + " " + (name == null ? "" : name)
					+ (tel == null || tel.isEmpty() ? "" : "\n" + tel));
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (pickMode) returnCustomer(userId);
					else editCustomer(userId);
				}
			});
			// Zero width with weight 1 lets the text take all space left over after the buttons.
			row.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

			if (!pickMode) {
				ImageButton rsvBtn = new WordImageButton(activity);
				rsvBtn.setImageResource(R.drawable.ic_go2cal);
				rsvBtn.setBackground(null);
				rsvBtn.setContentDescription(getString(R.string.cu_text_reservations));
				rsvBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showReservations(userId);
					}
				});
				row.addView(rsvBtn);

				ImageButton delBtn = new WordImageButton(activity);
				// Theme ids below THEME_LIGHT get the white trash icon, and the others get the
				// black one.
				delBtn.setImageResource(ThemeUtils.getThemeId(activity) < ThemeUtils.THEME_LIGHT ? R.drawable.ic_trash_white : R.drawable.ic_trash_black);
				delBtn.setBackground(null);
				delBtn.setContentDescription(getString(R.string.cu_text_delete));
				delBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						deleteCustomer(view, userId);
					}
				});
				row.addView(delBtn);
			}
			rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * The list is refreshed whatever the request or result code, including a cancelled edit.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		showCustomers();
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}
}
