/*
 * Lets the user create or edit one customer record, with its text fields and an assigned servant
 * group. On open, the form is filled either from the stored person or, for a new customer, from
 * the name passed in and the default servant. The choose-group button sets groupId, and showGroup
 * redraws the button label from it. OK saves through PersonRepository and returns the row id,
 * while Cancel returns RESULT_CANCELED with no data. The DatabaseHelper is opened in onCreate and
 * closed in onDestroy.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.absence.DatabaseHelper;
import app.absence.PersonRepository;
import app.absence.ServantDao;
import app.absence.ServantSelectDialog;
import app.absence.ThemeUtils;

/**
 * Creates (extra "user_db_id" = -1) or edits one customer row of db_tbl_user. A new customer
 * starts with the name passed under the key R.string.tc_user_name. OK returns "user_db_id" with
 * RESULT_OK.
 */
public class CreateUserActivity extends Activity {

	Activity activity = this;
	private DatabaseHelper dbHelper;
	/**
	 * -1 marks a customer not yet in the database; save() switches between insert and update on it
	 * and, after an insert, holds the new id that is returned.
	 */
	private long userId = -1;
	/**
	 * -1 means no servant group, and showGroup then shows the no-group text instead of looking a
	 * servant up.
	 */
	private long groupId = -1;

	/**
	 * Parallel to FIELD_COLUMNS: entry i of each array names the same field, so both arrays must
	 * keep the same length and order for the load and save loops.
	 */
	private static final int[] FIELD_VIEWS = {R.id.cu_name_et, R.id.cu_surname_et, R.id.cu_tel_et,
			R.id.cu_email_et, R.id.cu_address_et, R.id.cu_note_et};
	private static final int[] FIELD_COLUMNS = {R.string.tc_user_name, R.string.tc_user_surname, R.string.tc_user_tel_no,
			R.string.tc_user_email, R.string.tc_user_address, R.string.tc_user_note};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_user_act);

		dbHelper = new DatabaseHelper(getApplicationContext());
		userId = getIntent().getLongExtra("user_db_id", -1);

		// A stored id whose row is not found falls through to the new-customer branch, where
		// userId is reset to -1 so that save() inserts rather than updates a missing row.
		ContentValues person = userId == -1 ? null : PersonRepository.getPerson(userId, activity, dbHelper);
		if (person != null) {
			for (int i = 0; i < FIELD_VIEWS.length; i++) {
				String value = person.getAsString(getString(FIELD_COLUMNS[i]));
				((EditText) findViewById(FIELD_VIEWS[i])).setText(value == null ? "" : value);
			}
			// A null group column leaves groupId at -1, so the button shows no group.
			Long group = person.getAsLong(getString(R.string.tc_user_group_dbId));
			if (group != null) groupId = group;
			((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.cu_text_customer));
		} else {
			userId = -1;
			String typed = getIntent().getStringExtra(getString(R.string.tc_user_name));
			if (typed != null) ((EditText) findViewById(R.id.cu_name_et)).setText(typed);
			// A new customer starts with the default servant's id as its group.
			Long defaultGroup = ServantDao.getDefaultServant(activity, dbHelper).getAsLong(getString(R.string.tc_id));
			if (defaultGroup != null) groupId = defaultGroup;
			((TextView) findViewById(R.id.hdr_label)).setText(getString(R.string.cu_text_new_customer));
		}
		showGroup();

		findViewById(R.id.cu_group_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ServantSelectDialog.showServantSelectDialog(activity, dbHelper, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// The selection dialog delivers the chosen servant id as a Long in
						// msg.obj.
						groupId = (Long) msg.obj;
						showGroup();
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
	}

	private void showGroup() {
		ContentValues group = groupId == -1 ? null : ServantDao.getServantValues(groupId, activity, dbHelper);
		((Button) findViewById(R.id.cu_group_btn)).setText(group == null ? getString(R.string.cu_text_no_group)
				: group.getAsString(getString(R.string.tc_servant_surname)) + group.getAsString(getString(R.string.tc_servant_name)));
	}

	/**
	 * Every field is stored trimmed, so a name of "  Ann " is saved as "Ann", and the current
	 * groupId is always written, even when it is -1.
	 */
	private void save() {
		ContentValues values = new ContentValues();
		for (int i = 0; i < FIELD_VIEWS.length; i++)
			values.put(getString(FIELD_COLUMNS[i]), ((EditText) findViewById(FIELD_VIEWS[i])).getText().toString().trim());
		values.put(getString(R.string.tc_user_group_dbId), groupId);
		if (userId == -1) {
			// New rows get phonebook id -1; updates leave that column as it is.
			values.put(getString(R.string.tc_user_phonebook_id), -1);
			userId = PersonRepository.insertPerson(values, activity, dbHelper);
		} else {
			PersonRepository.updatePerson(userId, values, activity, dbHelper);
		}
		Intent resultIntent = new Intent();
		// For an insert this is the id that insertPerson returned, not -1.
		resultIntent.putExtra("user_db_id", userId);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// The null check covers onDestroy running before onCreate created the helper.
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}
}
