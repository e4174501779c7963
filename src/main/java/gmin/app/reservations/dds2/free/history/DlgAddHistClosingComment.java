/*
 * Edits the closing comment of one history entry, whose row id arrives in the "id" extra; the "md"
 * extra chooses a full theme (0) or a dialog theme (anything else). The first onStart fills the
 * header with the completion date, an optional title and the current comment. OK writes only the
 * closing-comment column through HistoryDao.updateEntry and returns RESULT_OK, while cancel or a
 * missing id returns RESULT_CANCELED.
 */
package gmin.app.reservations.dds2.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import java.util.Calendar;

import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.HistoryDao;
import app.absence.ThemeUtils;

public class DlgAddHistClosingComment extends Activity {

    private Activity activity= this;
    DatabaseHelper dbHelper = null;

    /**
     * A value of -1 means no id was passed, and onCreate then finishes at once.
     */
    long entryId =-1;
    int mode= 1;


    /**
     * Hides the soft keyboard only when an EditText holds focus. Otherwise there is no window
     * token to hide it from.
     */
    private void hideKeyboard(){
        if(activity.getCurrentFocus() !=null && activity.getCurrentFocus() instanceof EditText)
            ((InputMethodManager) activity.getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Overwrites only the closing comment. An empty box stores "" rather than leaving the old
     * text. RESULT_OK makes the history list reload.
     */
    private void saveComment(int action) {
        ContentValues data= new ContentValues();

        String comment=((EditText) findViewById(R.id.comment_et)).getText().toString();
        if(comment==null) comment="";

        data.put(activity.getString(R.string.tc_hist_closing_comment), comment);

        HistoryDao.updateEntry(entryId,data,activity,dbHelper);

        hideKeyboard();

        setResult(RESULT_OK);
        finish();
    }

    private void loadEntry(){
        // leggi cursor
        ContentValues data= HistoryDao.getValuesById(entryId,activity,dbHelper);
        // For a row that no longer exists, the layout keeps its default texts and the comment box
        // stays empty.
        if(data==null) return;

        // top day label
        Calendar completed = Calendar.getInstance();
        completed.setTimeInMillis(data.getAsLong(getString(R.string.tc_hist_complete_ts)));
        ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDateLong(activity, completed));

        // entry title come label sopra (solo se presente!!)

        String entryTitle= "";
        // The title label is hidden when the title is null or empty, so no blank line is shown.
        if(data.getAsString(activity.getString(R.string.tc_hist_title))!=null && !data.getAsString(activity.getString(R.string.tc_hist_title)).isEmpty())
            entryTitle= data.getAsString(activity.getString(R.string.tc_hist_title));

        if(!entryTitle.isEmpty())
            ((TextView) findViewById(R.id.entry_title_tv)).setText(data.getAsString(activity.getString(R.string.tc_hist_title)));
        else
            ((TextView) findViewById(R.id.entry_title_tv)).setVisibility(View.GONE);


        // closing comment
        ((EditText) findViewById(R.id.comment_et)).setText(data.getAsString(activity.getString(R.string.tc_hist_closing_comment)));

        hideKeyboard();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entryId =getIntent().getLongExtra("id",-1);
        mode=getIntent().getIntExtra("md",1);
        // the md extra selects the theme
        if(mode== 0)
            ThemeUtils.applyTheme(activity);
        else
            ThemeUtils.applyDialogTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_history_entry_dlg);

        // This check runs after setContentView, and the early return skips creating dbHelper and
        // the button listeners.
        if(entryId ==-1) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        dbHelper=new DatabaseHelper(getApplicationContext());

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myInt= new Intent();
                setResult(RESULT_CANCELED, myInt);
                finish();
            }
        });

        // The description view in the shared layout is not used here.
        findViewById(R.id.entry_desc_tv).setVisibility(View.GONE);

        ((EditText) findViewById(R.id.comment_et)).setMinLines(4);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveComment(v.getId());
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Set on the first onStart so that loadEntry runs only once per instance.
     */
    private boolean entryLoaded = false;

    @Override
    protected void onStart() {
        super.onStart();
        // The fields are filled from the database on the first start only, so coming back to the
        // dialog keeps the text typed since.
        if (entryLoaded) return;
        entryLoaded = true;
        loadEntry();
    }

    @Override
    protected void onDestroy() {
        // dbHelper stays null when the activity finished early for a missing id, hence the check.
        if(dbHelper!=null) dbHelper.close();
        super.onDestroy();
    }


}
