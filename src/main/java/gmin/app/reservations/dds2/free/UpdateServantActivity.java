/*
 * Shows the stored surname, name and availability of one servant row and writes the edited values
 * back. onCreate loads the row through ServantDao before any widget is filled, and it stops early
 * when there is nothing to load. The OK handler builds a fresh ContentValues from the three
 * widgets and passes it to ServantDao.updateServant under the same id.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import app.absence.DatabaseHelper;
import app.absence.ServantDao;
import app.absence.ThemeUtils;

/**
 * Edits one group (servant) row, extra "servant_id": its surname, name and availability. OK saves
 * through ServantDao and returns RESULT_OK; cancel returns RESULT_CANCELED. An unknown id closes
 * the screen.
 */
public class UpdateServantActivity extends Activity {
    private DatabaseHelper dbHelper;
    private long servantId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyDialogTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_servant_act);
        dbHelper = new DatabaseHelper(getApplicationContext());
        // A missing extra gives -1, which is passed to the lookup like any other id.
        servantId = getIntent().getLongExtra("servant_id", -1L);

        ContentValues values = ServantDao.getServantValues(servantId, this, dbHelper);
        // Returning here skips the form setup and listener wiring; the screen closes without
        // showing data.
        if (values == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((EditText) findViewById(R.id.servant_surname_et)).setText(values.getAsString(getString(R.string.tc_servant_surname)));
        ((EditText) findViewById(R.id.servant_name_et)).setText(values.getAsString(getString(R.string.tc_servant_name)));
        ((CheckBox) findViewById(R.id.servant_available_cb))
                .setChecked(values.getAsInteger(getString(R.string.tc_servant_available)) != 0);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only these three columns are put, so the update carries no other fields of the
                // row.
                ContentValues update = new ContentValues();
                // Surname and name are trimmed before saving; blanks are not rejected.
                update.put(getString(R.string.tc_servant_surname),
                        ((EditText) findViewById(R.id.servant_surname_et)).getText().toString().trim());
                update.put(getString(R.string.tc_servant_name),
                        ((EditText) findViewById(R.id.servant_name_et)).getText().toString().trim());
                update.put(getString(R.string.tc_servant_available),
                        ((CheckBox) findViewById(R.id.servant_available_cb)).isChecked() ? 1 : 0);
                ServantDao.updateServant(servantId, update, UpdateServantActivity.this, dbHelper);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Guards the case where onCreate did not get far enough to create the helper.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
