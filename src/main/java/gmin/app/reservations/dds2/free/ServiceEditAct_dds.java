/*
 * Shows and saves the form for one service row. onCreate either fills the form from ServiceDao or
 * sets defaults for a new row, then wires the buttons. The chargeType and chargePer fields hold
 * the two coded choices between dialog picks, and showCharge turns them back into button labels.
 * save either inserts or updates depending on whether serviceId is still -1, and it, cancel and
 * delete all end the screen with a result for the caller.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.absence.DatabaseHelper;
import app.absence.DeleteConfirmDialogs;
import app.absence.ItemListDialogs;
import app.absence.ServiceDao;
import app.absence.ThemeUtils;

/**
 * Edits one row of db_tbl_service (extra "id", -1 = new): name, note, price, charge type
 * (-9999 once, -9998 per hour, -9997 per day, -9996 N times), charge per (-9994 per person,
 * -9995 per reservation), child discount and enabled. OK and delete return RESULT_OK.
 */
public class ServiceEditAct_dds extends Activity {

	Activity activity = this;
	private DatabaseHelper dbHelper;
	/**
	 * Stays -1 for a new row; save replaces it with the id that insertService returns.
	 */
	private long serviceId = -1;
	/**
	 * The defaults (-9999 once, -9995 per reservation) apply to a new service until the user picks
	 * otherwise.
	 */
	private int chargeType = -9999;
	private int chargePer = -9995;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_edit_act);

		dbHelper = new DatabaseHelper(getApplicationContext());
		serviceId = getIntent().getLongExtra("id", -1);

		// No lookup is made for -1, so a new service always takes the else branch.
		ContentValues v = serviceId == -1 ? null : ServiceDao.getServiceValues(serviceId, activity, dbHelper);
		if (v != null && v.size() > 0) {
			((EditText) findViewById(R.id.srvc_name_et)).setText(v.getAsString(getString(R.string.tc_srvc_name)));
			((EditText) findViewById(R.id.srvc_note_et)).setText(v.getAsString(getString(R.string.tc_srvc_note)));
			// Whole prices show without decimals and others with two, e.g. 12.0 becomes "12" and
			// 12.5 becomes "12.50".
			double price = v.getAsDouble(getString(R.string.tc_srvc_price));
			((EditText) findViewById(R.id.srvc_price_et)).setText(String.format(price % 1 != 0 ? "%.2f" : "%.0f", price));
			((EditText) findViewById(R.id.srvc_child_discount_et)).setText("" + v.getAsInteger(getString(R.string.tc_srvc_child_discount)));
			((CheckBox) findViewById(R.id.srvc_enabled_cb)).setChecked(v.getAsInteger(getString(R.string.tc_srvc_enabled)) != 0);
			chargeType = v.getAsInteger(getString(R.string.tc_srvc_charge_type));
			chargePer = v.getAsInteger(getString(R.string.tc_srvc_charge_per));
			((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.cu_text_service));
		} else {
			// Reset so an id whose row is missing or empty is saved as a new insert rather than an
			// update.
			serviceId = -1;
			((EditText) findViewById(R.id.srvc_price_et)).setText("0");
			((EditText) findViewById(R.id.srvc_child_discount_et)).setText("0");
			((CheckBox) findViewById(R.id.srvc_enabled_cb)).setChecked(true);
			((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.text_new_service_data_text));
			// A row that does not exist yet has nothing to delete.
			findViewById(R.id.delete_btn).setVisibility(View.GONE);
		}
		// Runs after both branches so the buttons show either the loaded codes or the defaults.
		showCharge();

		findViewById(R.id.srvc_charge_type_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ItemListDialogs.showItemListDialog(activity, getString(R.string.text_ChargeTypeC), ItemListDialogs.MODE_CHARGE_HOUR_SEP, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// The dialog passes the chosen label in msg.obj; the choice is matched by
						// its displayed text, with arg1 as a second way to detect the per-hour
						// button.
						String text = "" + msg.obj;
						// A text that matches none of the four labels leaves chargeType unchanged.
						if (text.equals(getString(R.string.text_chargeOnce))) chargeType = -9999;
						else if (msg.arg1 == R.id.btn_chargePerHour || text.equals(getString(R.string.text_chargePerHour))) chargeType = -9998;
						else if (text.equals(getString(R.string.text_chargePerDay))) chargeType = -9997;
						else if (text.equals(getString(R.string.text_chargeNtimes))) chargeType = -9996;
						showCharge();
						return true;
					}
				});
			}
		});
		findViewById(R.id.srvc_charge_per_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ItemListDialogs.showItemListDialog(activity, getString(R.string.cu_text_charge_per), ItemListDialogs.MODE_CHARGE_PER_RP, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// Any answer other than the per-person label, compared case-insensitively,
						// falls back to per reservation.
						chargePer = ("" + msg.obj).equalsIgnoreCase(getString(R.string.text_PerPerson)) ? -9994 : -9995;
						showCharge();
						return true;
					}
				});
			}
		});
		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DeleteConfirmDialogs.showDeleteConfirm(view, getString(R.string.cu_text_delete_service_q), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// Only the dialog's OK button deletes; any other button leaves the row and
						// the screen as they are.
						if (msg.arg1 != R.id.ok_btn) return false;
						ServiceDao.deleteById(serviceId, activity, dbHelper);
						setResult(RESULT_OK);
						finish();
						return true;
					}
				}, false);
			}
		});
	}

	/**
	 * Labels follow the codes, and any charge type code not listed shows as "once".
	 */
	private void showCharge() {
		int resId = R.string.text_chargeOnce;
		if (chargeType == -9998) resId = R.string.text_chargePerHour;
		else if (chargeType == -9997) resId = R.string.text_chargePerDay;
		else if (chargeType == -9996) resId = R.string.text_chargeNtimes;
		((Button) findViewById(R.id.srvc_charge_type_btn)).setText(getString(resId));
		((Button) findViewById(R.id.srvc_charge_per_btn)).setText(chargePer == -9994
				? getString(R.string.text_PerPerson) : getString(R.string.cu_text_per_reservation));
	}

	private void save() {
		String name = ((EditText) findViewById(R.id.srvc_name_et)).getText().toString().trim();
		// A blank or whitespace-only name keeps the screen open with a message and writes nothing.
		if (name.isEmpty()) {
			ThemeUtils.showMessage(activity, getString(R.string.text_service_shortName_label_text));
			return;
		}
		ContentValues values = new ContentValues();
		values.put(getString(R.string.tc_srvc_name), name);
		values.put(getString(R.string.tc_srvc_note), ((EditText) findViewById(R.id.srvc_note_et)).getText().toString().trim());
		values.put(getString(R.string.tc_srvc_price), parseNumber(R.id.srvc_price_et));
		// The discount is cut to an int, so "7,9" is stored as 7.
		values.put(getString(R.string.tc_srvc_child_discount), (int) parseNumber(R.id.srvc_child_discount_et));
		values.put(getString(R.string.tc_srvc_charge_type), chargeType);
		values.put(getString(R.string.tc_srvc_charge_per), chargePer);
		values.put(getString(R.string.tc_srvc_enabled), ((CheckBox) findViewById(R.id.srvc_enabled_cb)).isChecked() ? 1 : 0);
		// The same path serves new and existing rows; serviceId decides between insert and update.
		if (serviceId == -1) serviceId = ServiceDao.insertService(values, activity, dbHelper);
		else ServiceDao.updateService(serviceId, values, activity, dbHelper);
		setResult(RESULT_OK);
		finish();
	}

	/** A comma is accepted as the decimal separator; empty or unreadable text gives 0. */
	private double parseNumber(int viewId) {
		try {
			return Double.parseDouble(((EditText) findViewById(viewId)).getText().toString().trim().replace(",", "."));
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected void onDestroy() {
		// The helper is created in onCreate and closed here when the screen goes away.
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}
}
