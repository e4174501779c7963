/*
 * Shows the stored resources as a table with one row per record from ServiceRepository. Each row
 * holds an availability checkbox, a colored button with the short name, and a note. loadResources
 * rebuilds the table on every onStart, when onConfigurationChanged is delivered, and after the
 * edit screen returns RESULT_OK. Toggling a checkbox writes the available flag at once through the
 * shared DatabaseHelper. Tapping a row or the add button opens ResourceEditAct_dds with an "sid"
 * extra. The helper is created in onCreate and closed in onDestroy.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import display.ScreenMetrics;

import app.absence.AppointmentRecord;
import app.absence.DatabaseHelper;
import app.absence.FooterMenuAnimator;
import app.absence.ServiceRepository;
import app.absence.ThemeUtils;
import app.absence.WebCalSync;

import widgets.ServiceButton;

public class ResourcesListAct extends Activity
{
    /**
     * Alias for this, so the anonymous listeners below can reach the activity, because inside them
     * this means the listener.
     */
    Activity activity   = this;
    /**
     * Shared by loadResources and the checkbox listeners; opened in onCreate and closed in
     * onDestroy and by the add and OK buttons.
     */
    DatabaseHelper db;
    private FooterMenuAnimator footerMenuAnimator;
    /**
     * Table that loadResources empties and refills on each reload.
     */
    TableLayout rowsLayout;
    

    /**
     * Dims the resource button and its note when the resource is not available.
     */
    private void applyAvailabilityStyle(boolean isServiceEnabled, ServiceButton service, TextView serviceNote)
    {
        // Available resources get full opacity and the theme's white text color; unavailable ones
        // dim the button to 0.6 and the note to 0.7, with gray text.
        if (isServiceEnabled) {
            service.setAlpha(1.0f);
            serviceNote.setAlpha(1.0f);
            serviceNote.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
        } else {
            service.setAlpha(0.6f);
            serviceNote.setAlpha(0.7f);
            serviceNote.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textGrayColor));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit or any other non-OK result leaves the table as it is; only RESULT_OK
        // triggers a reload to show the saved changes.
        if(resultCode!=RESULT_OK) {
            return;
        }
        loadResources();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // The reload recomputes cellWidth from the current screen width, so rows fit the new
        // orientation.
        loadResources();
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(activity);
        // Android requires window features to be requested before setContentView; otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.resources_list_act);
        
        rowsLayout = (TableLayout)findViewById(R.id.srvcRows_layout);

        db = new DatabaseHelper(getApplicationContext());

        footerMenuAnimator = new FooterMenuAnimator();
        footerMenuAnimator.setupFooterMenu(activity);
    }
    
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // Releases the helper that every listener in the table used.
        db.close();
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode) 
        {
            // Back reports RESULT_OK to the caller instead of the default cancel, matching the OK
            // button.
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_OK);
                finish();
                return true;
            default:
                return super.onKeyDown( keyCode, event );
        }
    }


    @Override
    protected void onStart() 
    {
        super.onStart();
        // onStart runs each time the activity becomes visible again, so the list reflects changes
        // made on other screens.
        loadResources();
    }


    /**
     * Rebuilds the table with one row per resource.
     */
    private void loadResources()
    {
        final Context context = getApplicationContext();
        final Resources res = context.getResources();

        //----------------------------------------
        //  Add new resource button listener
        //----------------------------------------
        final View addButton = findViewById(R.id.add_new_btn);
        // setOnClickListener replaces any earlier listener, so reassigning on every reload does
        // not stack handlers.
        addButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.close();
                Intent intent = new Intent(activity, ResourceEditAct_dds.class);
                // The add case passes -1, while the row listener passes the record's real id.
                intent.putExtra("sid", -1L);
                startActivityForResult(intent, activity.getResources().getInteger(R.integer.RESOURCE_EDIT_ACT_ID));
            }
        });

        //----------------------------------------
        //  Button to close Resource List Activity
        //----------------------------------------
        final View okButton = findViewById(R.id.ok_btn);
        okButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.close();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        //------------------------------------
        //  Add a button (TableRow) per resource
        //------------------------------------
        rowsLayout.removeAllViews();

        // These LayoutParams objects are shared by every row and are not changed inside the loop.
        TableLayout.LayoutParams rowLayout = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        rowLayout.setMargins(0, 0, 0, 0);

        TableRow.LayoutParams rowElLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Button and note share this: the left margin is twice dialog_btn_padding, and the top and
        // bottom margins are appointment_btn_margin; the *1.0f casts leave the values unchanged.
        rowElLayout.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2
                             , (int)(getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin)*1.0f)
                             , 0
                             , (int)(getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin)*1.0f));
        rowElLayout.gravity = Gravity.CENTER_VERTICAL;

        TableRow.LayoutParams chkBoxLayout = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(res.getDimensionPixelSize(R.dimen.edit_text_height)*1.0f));
        chkBoxLayout.setMargins( getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingV)
                               , (int)(getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin)*1.0f)
                               , 0
                               , (int)(getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin)*1.0f) );

        chkBoxLayout.gravity = Gravity.CENTER_VERTICAL;

        // Looks up the platform's own btn_check drawable by name, so the checkbox has the system
        // look; getIdentifier yields 0 if the name is absent.
        final int checkDrawableId = android.content.res.Resources.getSystem().getIdentifier("btn_check", "drawable", "android");
        // Screen width minus both dialog margins; for example, 1080 px with a 16 px margin gives
        // 1048.
        int cellWidth = ScreenMetrics.getScreenWidth(activity) - (2 * getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin));
        // Each view kind counts up from its own base, so ids stay distinct while the list has
        // fewer than 1000 rows.
        int chkBoxId = 1000;
        int noteId = 3000;
        int btnId = 4000;
        int serviceIdx  = 0;
        ArrayList<AppointmentRecord> services = ServiceRepository.getAll(activity, db);
        for (final AppointmentRecord record : services)
        {
            TableRow row = new TableRow(getApplicationContext());
            row.setPadding(0, 0, 0, 0);

            // A value above 0 counts as available; 0 or less counts as unavailable.
            int isServiceEnabled = record.getValues().getAsInteger(res.getString(R.string.tc_res_available));
            final String shortName = record.getValues().getAsString(res.getString(R.string.tc_res_shortName));
            final String note = record.getValues().getAsString(res.getString(R.string.tc_res_note));
            final ServiceButton serviceBtn = new ServiceButton(context, record.getId());
            final TextView serviceNote = new TextView(context);

            final CheckBox servicesChkBox = new CheckBox(context);
            servicesChkBox.setButtonDrawable(checkDrawableId);
            servicesChkBox.setId(chkBoxId++);
            servicesChkBox.setGravity(Gravity.CENTER);
            // The checked state is set before the listener is attached below, so this initial
            // state causes no database write.
            if (isServiceEnabled > 0) {
                servicesChkBox.setChecked(true);
                applyAvailabilityStyle(true, serviceBtn, serviceNote);
            } else {
                servicesChkBox.setChecked(false);
                applyAvailabilityStyle(false, serviceBtn, serviceNote);
            }
            // Copied into a final local so the anonymous listener can capture it.
            final long recordSid = record.getId();
            servicesChkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    ContentValues cv = new ContentValues();
                    // Stores 1 for checked and 0 for unchecked and restyles the row in place
                    // without rebuilding the table.
                    int available = (!isChecked)? 0 : 1;
                    applyAvailabilityStyle(isChecked, serviceBtn, serviceNote);

                    cv.put( context.getResources().getString(R.string.tc_res_available), available);
                    // After the update, WebCalSync saves the current time as a last-update
                    // timestamp, with argument 2.
                    ServiceRepository.updateService(recordSid, cv, activity, db);
                    (new WebCalSync()).saveLastUpdateTs( activity, System.currentTimeMillis(), 2);
                }
            });

            ThemeUtils.applyTextAppearance(context, serviceBtn, R.style.dataForm_labelStyle);
            // A stored color of -1 selects the drawable background with white text; any other
            // value is used directly as the background color, with the stored text color.
            if(-1 == record.getValues().getAsInteger(getString(R.string.tc_res_color))) {
                serviceBtn.setBackgroundResource(R.drawable.resource_slctr_ds);
                serviceBtn.setTextColor(Color.WHITE);
            } else {
                serviceBtn.setBackgroundColor(record.getValues().getAsInteger(getString(R.string.tc_res_color)));
                serviceBtn.setTextColor(record.getValues().getAsInteger(getString(R.string.tc_res_textcolor)));
            }

            serviceBtn.setText(shortName);
            serviceBtn.setMaxLines(1);
            serviceBtn.setPadding( getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)
                                , getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                                , getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight)
                                , getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            serviceBtn.setId(btnId++);
            serviceBtn.setGravity(Gravity.CENTER);
            // Descriptions run res_1, res_2 and so on in list order, because of the pre-increment.
            serviceBtn.setContentDescription("res_" + (++serviceIdx));

            ThemeUtils.applyTextAppearance(context, serviceNote, R.style.dataForm_labelStyle);
            serviceNote.setText(note);
            serviceNote.setGravity(Gravity.CENTER_VERTICAL);
            serviceNote.setId(noteId++);
            // The note is kept to one line and cut with an ellipsis, so long notes cannot grow the
            // row's height.
            serviceNote.setSingleLine(true);
            serviceNote.setEllipsize(TextUtils.TruncateAt.END);
            serviceNote.setPadding( getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                                  , getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                                  , getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
                                  , getApplicationContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            applyAvailabilityStyle( isServiceEnabled > 0, serviceBtn, serviceNote );

            row.addView(servicesChkBox, chkBoxLayout);
            row.addView(serviceBtn, rowElLayout);
            row.addView(serviceNote, rowElLayout);
            // The minimum width is applied only when the computed width exceeds 100 px.
            if (cellWidth > 100) {
                row.setMinimumWidth(cellWidth);
            }
            rowsLayout.addView(row, rowLayout);

            // The row itself is the click target; the button and note are made non-clickable so
            // taps on them reach the row listener.
            row.setBackgroundResource(ThemeUtils.getAttrResId(activity, R.attr.todoRowBackground));
            row.setClickable(true);
            serviceBtn.setClickable(false);
            serviceNote.setClickable(false);
            row.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ResourceEditAct_dds.class);
                    // Opens the editor for this record; its result comes back through
                    // onActivityResult.
                    intent.putExtra("sid", record.getId());
                    startActivityForResult(intent, activity.getResources().getInteger(R.integer.RESOURCE_EDIT_ACT_ID));
                }
            });
        }
        // Asks the table to update its drawable state after the rows are replaced.
        rowsLayout.refreshDrawableState();
    }

}
