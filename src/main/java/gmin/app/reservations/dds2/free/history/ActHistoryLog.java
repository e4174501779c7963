/*
 * Shows the history entries returned by HistoryDao as a RecyclerView list and lets the user
 * narrow, inspect, annotate and delete them. The query is bounded by limitMode (a time range
 * chosen in an options dialog and kept in shared preferences) and listMode (taken from the "md"
 * extra), and the rows are further filtered in memory by the search box text. Each reloadEntries
 * call rebuilds the row list and installs a fresh HistoryAdapter, which the delete button and
 * confirmCallback then read for the selected ids. showEntryFooter fills a bottom info bar for one
 * entry, and its edit button opens DlgAddHistClosingComment with request code 6895. An OK result
 * from that dialog triggers another reload.
 */
package gmin.app.reservations.dds2.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import display.ScreenMetrics;

import app.absence.AppointmentRecord;
import app.absence.ChoiceDialogs;
import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.DeleteConfirmDialogs;
import app.absence.EmployeeDb;
import app.absence.HistoryDao;
import app.absence.PersonRepository;
import app.absence.ReservationRepository;
import app.absence.ThemeUtils;

import historylist.EntryFooterBinder;
import historylist.HistoryAdapter;
import historylist.HistoryItem;

public class ActHistoryLog extends Activity {

    /**
     * Kept so the anonymous listeners and callbacks below can reach the activity, because inside
     * them "this" is the inner class.
     */
    private Activity activity= this;
    private RecyclerView rowsView;
    /**
     * Replaced by reloadEntries on every reload, so the casts to HistoryAdapter elsewhere read the
     * list currently shown.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private DatabaseHelper dbHelper;
    /**
     * A null or empty value turns the text filter off. The search box only stores strings of two
     * or more characters and stores "" for anything shorter.
     */
    private String searchText=null;
    /**
     * Values 1 to 5 stand for today, 2 days, 7 days, month and all, matching limitCallback. The
     * default is 3 until onCreate reads the saved preference, and the value is passed straight to
     * HistoryDao.queryEntries.
     */
    private int limitMode=3;

    /**
     * Taken from the "md" intent extra (default 3) and only passed through to queryEntries.
     */
    private int listMode=3;

    /**
     * Acts only when the OK button id arrives in arg1. It deletes the selected ids one row at a
     * time and then reloads, so the deleted rows disappear and the new adapter starts without
     * them.
     */
    Handler.Callback confirmCallback= new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.arg1!=R.id.ok_btn) return false;
            List<Long> listSelected= ((HistoryAdapter)adapter).getSelectedIds();
            for(Long id: listSelected)
                HistoryDao.deleteById(id,activity,dbHelper);

            reloadEntries();
            return false;
        }
    };

    /**
     * Gives the footer 40% of the screen height, both as its minimum and as its layout height. For
     * example, a 2000 px screen gives 800 px. A reported height of 20 px or less leaves the footer
     * untouched.
     */
    private void updateFooterHeight(){
        int screenHeightPx= ScreenMetrics.getScreenHeight(activity);
        if(screenHeightPx>20) findViewById(R.id.fotter_infobar_rl).setMinimumHeight((int)(screenHeightPx*0.4f));

        if(screenHeightPx>20) findViewById(R.id.fotter_infobar_rl).getLayoutParams().height=(int)(screenHeightPx*0.4f);
    }

    private void updateRowsWidth(){
        int screenWidthPx= ScreenMetrics.getScreenWidth(activity);
        // Width is the screen width less the dialog margin on both sides, e.g. 1080 - 2*24 = 1032
        // px.
        if(screenWidthPx>10) findViewById(R.id.rows_recycler_view).setMinimumWidth(screenWidthPx-getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*2);
    }

    /**
     * Re-queries the entries, keeps those passing the search filter, and replaces the adapter. It
     * is called on resume, on every search edit, after a limit change, after deletion and after a
     * successful edit.
     */
    private void reloadEntries(){
        updateLimitIcon();
        getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

        List<HistoryItem> lItems=new ArrayList<>();

        Calendar tempCal= Calendar.getInstance();
        int position=0;

        boolean searchMatch;

        for(AppointmentRecord record: HistoryDao.queryEntries(activity,dbHelper,limitMode,listMode)) {

            searchMatch=true;

            // A record matches if any one of the fields below contains searchText. String.contains
            // is case-sensitive, so "Room" does not match "room".
            if(searchText!=null && !searchText.isEmpty()) {
                searchMatch = false;
                if (record.getValues().getAsString(getString(R.string.tc_hist_title)) != null
                        && record.getValues().getAsString(getString(R.string.tc_hist_title)).contains(searchText))
                    searchMatch = true;

                if (record.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)) != null
                        && record.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)).contains(searchText))
                    searchMatch = true;

                // A stored -1 means the timestamp is absent. Dates are compared in the same long
                // format the user sees, so typing part of a displayed date matches.
                if (record.getValues().getAsLong(getString(R.string.tc_hist_rsv_from_ts)) != -1L) {
                    tempCal.setTimeInMillis(record.getValues().getAsLong(getString(R.string.tc_hist_rsv_from_ts)));
                    if (DateTimeFormats.formatDateLong(activity, tempCal).contains(searchText))
                        searchMatch = true;
                }

                if (record.getValues().getAsLong(getString(R.string.tc_hist_td_due_ts)) != -1L) {
                    tempCal.setTimeInMillis(record.getValues().getAsLong(getString(R.string.tc_hist_td_due_ts)));
                    if (DateTimeFormats.formatDateLong(activity, tempCal).contains(searchText))
                        searchMatch = true;
                }

                // The employee column holds a numeric id as text, and the match is made against
                // the resolved display name, not the id.
                if(record.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)) != null
                        && !record.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)).isEmpty()) {
                    if (EmployeeDb.getDisplayName(Long.valueOf(record.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text))), activity, dbHelper).contains(searchText))
                        searchMatch = true;
                }

                // participants are stored as a list of person ids
                if(record.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)) != null
                        && !record.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)).isEmpty()) {
                    // Builds a string such as "Ann, Bob" from the participant ids, skipping ids
                    // with no name. Because the joined string is searched, a query like "n, B" can
                    // match across two names.
                    String displayableInvitees="";
                    List<Long> listPeople= ReservationRepository.parseIds(record.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)));
                    String nameAndTitle="";
                    for(long someId: listPeople) {
                        nameAndTitle=PersonRepository.getPersonName(activity,dbHelper,someId, 2);
                        if(nameAndTitle==null || nameAndTitle.isEmpty()) continue;
                        if(!displayableInvitees.isEmpty()) displayableInvitees+=", ";
                        displayableInvitees+=nameAndTitle;
                    }
                    if(displayableInvitees.contains(searchText))
                        searchMatch = true;
                }

                if (record.getValues().getAsString(getString(R.string.tc_hist_desc)) != null
                        && record.getValues().getAsString(getString(R.string.tc_hist_desc)).contains(searchText))
                    searchMatch = true;

                if (record.getValues().getAsString(getString(R.string.tc_hist_progress)) != null
                        && record.getValues().getAsString(getString(R.string.tc_hist_progress)).contains(searchText))
                    searchMatch = true;

                if (record.getValues().getAsString(getString(R.string.tc_hist_closing_comment)) != null
                        && record.getValues().getAsString(getString(R.string.tc_hist_closing_comment)).contains(searchText))
                    searchMatch = true;

            }


            if(searchMatch) {



                // Texts longer than 50 characters become their first 47 characters plus "...", so
                // a 60-character comment is shown as 50 characters. A comment of exactly 50
                // characters is kept whole.
                String closingCommentRowDescription=record.getValues().getAsString(getString(R.string.tc_hist_closing_comment));
                if (closingCommentRowDescription != null && closingCommentRowDescription.length()>50)
                    closingCommentRowDescription=closingCommentRowDescription.substring(0,47)+"...";

                // position always equals the list size here, so this appends and keeps the order
                // returned by queryEntries.
                lItems.add(position,new HistoryItem(record.getId(),
                        record.getValues().getAsLong(getString(R.string.tc_hist_rsv_from_ts)),
                        record.getValues().getAsLong(getString(R.string.tc_hist_complete_ts)),
                        record.getValues().getAsString(getString(R.string.tc_hist_title)),"",closingCommentRowDescription
                ));

                position++;
            }
        }

        // A new adapter is built each time rather than updating the old one, so the row list and
        // any state the adapter holds start fresh.
        adapter = new HistoryAdapter(this,dbHelper,lItems);
        rowsView.setAdapter(adapter);
    }

    final Handler.Callback limitCallback= new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Ids other than the five limit buttons, such as cancel, leave limitMode unchanged,
            // but the code below still saves and reloads.
            switch (msg.arg1) {
                case R.id.limit_today: limitMode=1; break;
                case R.id.limit_in2days: limitMode=2; break;
                case R.id.limit_in7days: limitMode=3; break;
                case R.id.limit_inMonth: limitMode=4; break;
                case R.id.limit_all: limitMode=5; break;
                default:break;
            }

            try {
                // commit() writes the value synchronously. Any failure is swallowed, so the new
                // limit still applies for this session.
                SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(),MODE_PRIVATE);
                SharedPreferences.Editor editor= prefs.edit();
                editor.putInt(getString(R.string.appShPref_viewHistoryLogLen),limitMode);
                editor.commit();
            } catch (Exception e) { }

            updateLimitIcon();

            reloadEntries();

            return true;
        }
    };

    /**
     * Maps limitMode to a theme attribute and resolves it through ThemeUtils, so the icon follows
     * the current theme. An unknown mode leaves the button as it is.
     */
    private void updateLimitIcon(){
        int iconAttr;
        switch (limitMode){
            case 1: iconAttr= R.attr.ic_listlen_0d_drawable; break;
            case 2: iconAttr=R.attr.ic_listlen_2d_drawable; break;
            case 3: iconAttr=R.attr.ic_listlen_7d_drawable; break;
            case 4: iconAttr=R.attr.ic_listlen_30d_drawable; break;
            case 5: iconAttr=R.attr.ic_listlen_all_drawable; break;
            default: iconAttr=-1;
        }

        if(iconAttr==-1) return;

        findViewById(R.id.top_right_btn).setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.todoRowBackground));
        ((ImageView) findViewById(R.id.top_right_btn)).setImageResource(ThemeUtils.getAttrResId(activity, iconAttr));
    }

    /**
     * Does nothing when the row can no longer be read. Otherwise it fills the footer with the
     * completion date and closing comment and lets EntryFooterBinder bind the remaining fields for
     * the same row.
     */
    public void showEntryFooter(long entryRowId){

        // leggi cursor
        ContentValues data= HistoryDao.getValuesById(entryRowId,activity,dbHelper);
        if(data==null) return;

        updateFooterHeight();

        Calendar completeCal = Calendar.getInstance();
        completeCal.setTimeInMillis(data.getAsLong(getString(R.string.tc_hist_complete_ts)));


        ((TextView) findViewById(R.id.fotter_ib_tv1)).setText(DateTimeFormats.formatDateLong(activity, completeCal));

        // comment
        String comment=data.getAsString(getString(R.string.tc_hist_closing_comment));
        // An empty comment hides the view entirely instead of leaving a blank line.
        if(comment==null || comment.isEmpty()) {
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setText("");
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setText(comment);
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.VISIBLE);
        }



        (new EntryFooterBinder()).bind(activity,dbHelper, entryRowId);

        // The listener is set again on each call so it captures the id of the entry now shown.
        findViewById(R.id.fotter_edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The footer is hidden before the editor opens. The list reload after a successful
                // edit then shows the updated comment.
                findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
                Intent i = new Intent(activity, DlgAddHistClosingComment.class);
                i.putExtra("id", entryRowId);
                // request code of the edit dialog
                startActivityForResult(i, 6895);
            }
        });






        // visualizza footer
        findViewById(R.id.fotter_infobar_rl).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled edit leaves the list as it is.
        if(resultCode!=RESULT_OK) return;

        if(requestCode== 6895)
            reloadEntries();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen dimensions change on rotation, so the row width and footer height are recomputed
        // from the new metrics.
        updateRowsWidth();
        updateFooterHeight();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the theme attributes used for icons
        // resolve against it.
        ThemeUtils.applyTheme(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_history_log);

        // The footer stays hidden until showEntryFooter is called for an entry.
        findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);

        dbHelper=new DatabaseHelper(getApplicationContext());

        new Handler();

        if(getIntent()!=null && getIntent().hasExtra("md")) listMode=getIntent().getIntExtra("md",3);

        // preferenza per i filtri temporali
        try {
            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(),MODE_PRIVATE);
            // A missing preference or an exception keeps the default of 3.
            limitMode = prefs.getInt(getString(R.string.appShPref_viewHistoryLogLen),3);
        } catch (Exception e) { }

        updateLimitIcon();


        layoutManager= new LinearLayoutManager(this);
        rowsView=findViewById(R.id.rows_recycler_view);
        rowsView.setLayoutManager(layoutManager);

        // limit options
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen button's id comes back in msg.arg1 to limitCallback.
                ChoiceDialogs.showOptionsDialog(activity,limitCallback,
                        R.layout.todo_limit_dlg, new int[]{R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days, R.id.limit_inMonth, R.id.limit_all, R.id.dlg_cancel_btn} ,
                        activity.getString(R.string.text_Limit),
                        Gravity.CENTER);
            }
        });

        // search
        ((EditText) findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {

                // Every edit triggers a full reload, which repeats the query and the name lookups.
                // Typing a single character clears the filter and shows all rows.
                if(s.toString()==null) return;
                if(s.toString().length()>=2)
                    searchText=s.toString();
                else
                    searchText="";

                reloadEntries();
            }
        });

        findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the button does nothing and no confirmation is shown.
                if(!((HistoryAdapter)adapter).hasSelection()) return;

                DeleteConfirmDialogs.showDeleteConfirm(v,
                        "?",
                        confirmCallback
                        ,false);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK){

            // The first back press only closes an open footer. A later press returns RESULT_OK and
            // finishes.
            if(findViewById(R.id.fotter_infobar_rl).getVisibility()==View.VISIBLE) {
                findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
                return false;
            }
            setResult(RESULT_OK);
            finish();
        }
        super.onKeyDown(keyCode, event);

        return false;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is first filled here, not in onCreate, and it is refreshed each time the
        // activity returns to the foreground.
        reloadEntries();
        updateRowsWidth();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
