/*
 * Shows a dialog listing the persons attached to one reservation. With distination 1, tapping a
 * person calls them or opens WhatsApp; with distination 2, the user ticks persons and sends them a
 * templated email or SMS. showPersonsDialog loads the reservation and adds one row per person to
 * items_list_ll, with thin Button separators between rows. The private helpers later rescan those
 * rows and read their PersonCheckBox children. The static reservationDate is written before the
 * title is set and read again when OK builds the message.
 */
package app.absence;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.dialog.StyledDialog;
import v5.PersonCheckBox;

public class PersonsMessageDialog{

/**
 * Formatted reservation start time, written by updateReservationDate and used in the title and in
 * the date placeholder. Because it is static, opening a later dialog overwrites the value for any
 * earlier dialog still on screen.
 */
private static String reservationDate="";
    /**
     * Walks every LinearLayout row of items_list_ll and, for each checked PersonCheckBox whose
     * person lookup is non-null, appends one column of that person. contactMode 3 reads the email
     * column and 4 the telephone column. Values are joined with a bare comma, e.g. two numbers
     * give "123,456".
     */
    private static String collectCheckedContacts( final Dialog dlg,final Activity act, DatabaseHelper dh, int contactMode )
    {
        String res="";
        for (int row=0; row < ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildCount(); row++ )
            if ( ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row ) instanceof LinearLayout ) {
                LinearLayout tmpRow = (LinearLayout) ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row );
                for (int tmpCell = 0; tmpCell < tmpRow.getChildCount(); tmpCell++){
                    View v = tmpRow.getChildAt( tmpCell );
                    if ( !(v instanceof PersonCheckBox) ) continue;
                    if ( ((PersonCheckBox)v).isChecked()==false ) continue;
                    ContentValues   person = PersonRepository.getPerson(((PersonCheckBox) v).personId, act, dh);
                    if ( person==null ) continue;
                    String  tcName=contactMode==3 ? act.getString(R.string.tc_user_email) : contactMode==4 ? act.getString(R.string.tc_user_tel_no) : "";
                    // Any contactMode other than 3 or 4 gives an empty column name, so every box
                    // is skipped and the result is "".
                    if ( tcName.trim().length()<=0 )  continue;
                    if (res.length()>0) res += ",";
                    res += person.getAsString( tcName );
                }
            }
        return res;
    }

    /**
     * Same row scan as collectCheckedContacts, but appends names from
     * PersonRepository.getPersonName with addrMode passed through unchanged. Names are joined with
     * ", ". The OK handler passes 0 and 1 for a single person and 2 for several.
     */
    private static String collectCheckedNames( final Dialog dlg,final Activity act, DatabaseHelper dh, int addrMode )
    {
        String res="";
        for (int row=0; row < ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildCount(); row++ )
            if ( ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row ) instanceof LinearLayout ) {
                LinearLayout tmpRow = (LinearLayout) ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row );
                for (int tmpCell = 0; tmpCell < tmpRow.getChildCount(); tmpCell++){
                    View v = tmpRow.getChildAt( tmpCell );
                    if ( !(v instanceof PersonCheckBox) ) continue;
                    if ( ((PersonCheckBox)v).isChecked()==false ) continue;
                    if (PersonRepository.getPerson(((PersonCheckBox) v).personId, act, dh)==null) continue;

                    if (res.length()>0) res += ", ";
                    res += PersonRepository.getPersonName(act, dh, ((PersonCheckBox) v).personId, addrMode);
                }
            }
        return res;
    }


    /**
     * Posts the dismissal to a new Handler, so it runs after the current callback returns. The
     * null and isShowing checks run at that later moment. This lets callers pass a null
     * onCloseDlg, or a dialog already dismissed directly, without effect.
     */
    private static void dismissDialog(final Dialog _dlg){
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if ( _dlg==null ) return;
                if ( _dlg.isShowing()==false ) return;
                _dlg.dismiss();
            }
        });
    }

    /**
     * Uses the same filters as collectCheckedNames (checked box, non-null person), so the count
     * matches the number of names that helper would join.
     */
    private static int countCheckedPersons( final Dialog dlg, final Activity activity,  DatabaseHelper dh  )
    {
        int res=0;
        for (int row=0; row < ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildCount(); row++ )
            if ( ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row ) instanceof LinearLayout ) {
                LinearLayout tmpRow = (LinearLayout) ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row );
                for (int tmpCell = 0; tmpCell < tmpRow.getChildCount(); tmpCell++){
                    View v = tmpRow.getChildAt( tmpCell );
                    if ( !(v instanceof PersonCheckBox) ) continue;
                    if (!((PersonCheckBox) v).isChecked()) continue;
                    if (PersonRepository.getPerson(((PersonCheckBox) v).personId, activity, dh)==null) continue;

                    res++;
                }
            }
        return res;
    }

    /**
     * Loads the reservation start timestamp from tc_reservFromTs into cc and formats it into
     * reservationDate. setTimeInMillis replaces every calendar field, so the caller's cc ends up
     * at the reservation start.
     */
    private static void updateReservationDate(final Context _ctx,final ContentValues reserv, final Calendar cc){
        cc.set( Calendar.SECOND,0);
        cc.setTimeInMillis(reserv.getAsLong(_ctx.getString(R.string.tc_reservFromTs)));
        reservationDate= DateTimeFormats.formatDateTime(_ctx, cc);
    }

    /**
     * distination picks the list type (1 call/WhatsApp rows, 2 checkbox rows). contactMode picks
     * the channel in mode 2 (3 email, 4 SMS). destinationView picks WhatsApp or dialer in mode 1.
     * onCloseDlg is the dialog to close once this one appears.
     */
    public static void showPersonsDialog(final Activity activity, DatabaseHelper dh, DbSetup dbSetup, int distination, final int contactMode, long reservationId, Handler.Callback callbk, Dialog onCloseDlg, int destinationView)
    {
        final Dialog dlg = new StyledDialog( activity , R.style.custom_dialog_style );
        dlg.setContentView( R.layout.sel_persons4msg_dlg );
        DateTimeFormats.setTitleStyle(dlg);
        dlg.setCancelable( true );
        
        ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).removeAllViews();
        final ContentValues reserv = ReservationRepository.loadValues(reservationId, activity, dh);
        // A missing reservation returns before anything is shown, so onCloseDlg stays open.
        if (reserv==null) return;

        final Calendar cc=Calendar.getInstance();
        updateReservationDate(activity,reserv,cc);
        // Mode 1 gets the call title without a date; otherwise contactMode 3 or 4 picks the email
        // or SMS title followed by the date. Any other combination keeps the layout's title.
        if (distination==1)
            dlg.setTitle(activity.getString( R.string.text_call ));
        else if (contactMode==3)
            dlg.setTitle(activity.getString( R.string.text_email ) + ":  "+reservationDate);
        else if (contactMode==4)
            dlg.setTitle(activity.getString( R.string.text_sms ) + ":  "+reservationDate);

        // The stored persons list is parsed into ids, and each id drives one row below.
        ArrayList<Long> prsnIds = ReservationRepository.parseIds(reserv.getAsString(activity.getString( R.string.tc_rsv_persons_list )));

        final LinearLayout.LayoutParams rowLl_lp=new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        rowLl_lp.gravity=Gravity.CENTER_VERTICAL;
        rowLl_lp.topMargin=activity.getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin );
        rowLl_lp.bottomMargin=activity.getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin );
        ContentValues person=new ContentValues();
        
        // The row icon is a square with sides 1.3 times the default text size, truncated to int;
        // e.g. a 15px text size gives 19.5, stored as 19px.
        LinearLayout.LayoutParams cbMarkerLp=new LinearLayout.LayoutParams( (int)( 1.3*activity.getResources().getDimensionPixelSize( R.dimen.app_default_textSize) ),(int)( 1.3*activity.getResources().getDimensionPixelSize( R.dimen.app_default_textSize) ) );
        cbMarkerLp.setMargins( activity.getResources().getDimensionPixelSize( R.dimen.dialog_layout_padding ),0,activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ),0 );
        cbMarkerLp.gravity=Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams textLl_lp=new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        textLl_lp.setMargins( 0, activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ) );
        textLl_lp.gravity=Gravity.CENTER_VERTICAL;
        LinearLayout.LayoutParams txt_lp=new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        txt_lp.setMargins( activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 0, activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), 0 );
        txt_lp.gravity= Gravity.CENTER_VERTICAL;
        final LinearLayout.LayoutParams firstSeparator_lp =new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1 ) );
        firstSeparator_lp.setMargins( activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight ), activity.getResources().getDimensionPixelSize( R.dimen.formTextInput_paddingV ), activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight ),  0 );
        final LinearLayout.LayoutParams separator_lp =new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1 ) );
        separator_lp.setMargins( activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight ), 0, activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_paddingLeftRight ),  0 );
        
        // The platform's own checkbox drawable is looked up by name at run time and used as the
        // button drawable of every PersonCheckBox here.
        int btn_chk_res_id = Resources.getSystem().getIdentifier("btn_check", "drawable", "android");   
        
        ((RadioGroup)dlg.findViewById( R.id.radio_grp )).removeAllViews();
        ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).removeAllViews();
        Button btn=new Button( activity );
        // Separators are Buttons with a thin height. 0x112233 has an alpha byte of 0, so in mode 2
        // they are fully transparent, while 0x77AAAAAA is a half-transparent grey.
        btn.setBackgroundColor( distination==2 ? 0x112233 : 0x77AAAAAA );
        ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).addView( btn, firstSeparator_lp );
        // insert first record('select all')
        if ( distination==2 ) {
            // The select-all box carries personId -1. The person-box listener skips it when
            // deciding whether OK is enabled, and the collect and count helpers skip it only if
            // the lookup for -1 returns null.
            final PersonCheckBox cb_p = new PersonCheckBox( activity, -1 );
            cb_p.setButtonDrawable( btn_chk_res_id );
            cb_p.setChecked( false );
            cb_p.setSingleLine( );
            cb_p.setText( "" );
            // Bottom padding is three times the top padding, which sets the select-all row apart
            // from the person rows.
            cb_p.setPadding( 0, activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ), 0, 3*activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ) );
            cb_p.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                    // Sets every enabled PersonCheckBox to the new state; boxes disabled for a
                    // missing address stay as they are. Each changed person box fires its own
                    // listener, which updates the OK button. The select-all box itself already has
                    // this state, so setChecked does not notify it again.
                    for (int row=0; row < ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildCount(); row++ )
                        if ( ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row ) instanceof LinearLayout ) {
                            LinearLayout tmpRow = (LinearLayout) ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row );
                            for (int tmpCell = 0; tmpCell < tmpRow.getChildCount(); tmpCell++){
                                View v = tmpRow.getChildAt( tmpCell );
                                if ( !(v instanceof PersonCheckBox) ) continue;
                                if ( ((PersonCheckBox)v).isEnabled()==false ) continue;
                                ((PersonCheckBox) v).setChecked(isChecked);
                            }
                        }
                }
            } );
            
            // The select-all row pairs the checkbox with an empty TextView so it lines up with the
            // person rows.
            LinearLayout tmpRow = new LinearLayout( activity );
            tmpRow.setBackgroundResource( R.drawable.td_row_selector );
            tmpRow.setLayoutParams(rowLl_lp);
            tmpRow.setOrientation( LinearLayout.HORIZONTAL );
            tmpRow.setClickable( true );
            TextView txtView=new TextView( activity );
            ThemeUtils.applyTextAppearance( activity, txtView, R.style.dataForm_labelStyle );
            tmpRow.addView(cb_p, txt_lp); tmpRow.addView( txtView, textLl_lp );
            ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).addView(tmpRow, rowLl_lp);

            // add table linije
            btn=new Button( activity );
            btn.setBackgroundColor( distination==2 ? 0x112233 : 0x77AAAAAA );
            ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).addView( btn, separator_lp );
        }
        
        for (Long prsnl:prsnIds) {
            long l=prsnl;
            LinearLayout tmpRow = new LinearLayout( activity );
            tmpRow.setBackgroundResource( R.drawable.td_row_selector );
            tmpRow.setOrientation( LinearLayout.HORIZONTAL );
            tmpRow.setClickable( true );
            String addr, personName; int addrFlag;
            person=PersonRepository.getPerson(l, activity, dh);
            // An unknown person is skipped before anything is added, so neither a row nor a
            // separator appears for that id.
            if ( person==null ) continue;
            addr=person.getAsString(activity.getString( R.string.tc_user_tel_no ));
            personName=person.getAsString(activity.getString( R.string.tc_user_surname ));
            if (personName==null) personName="";
            // The label is "surname name". When the surname is empty the first name is not
            // appended, so the label is blank.
            if (personName.isEmpty()==false) personName +=(" "+person.getAsString( activity.getString( R.string.tc_user_name ) ) );
            // Bit 0x01 marks a telephone number and bit 0x02 an email, e.g. phone only gives 1 and
            // both give 3. Both columns must hold non-null strings for isEmpty to work.
            addrFlag=person.getAsString( activity.getString(R.string.tc_user_tel_no)).isEmpty()?0:0x01;
            if (person.getAsString( activity.getString(R.string.tc_user_email)).isEmpty()==false)  addrFlag|=0x02;
            final String fullName=personName;

            final TextView  txtView=new TextView( activity );
            ThemeUtils.applyTextAppearance( activity, txtView, R.style.dataForm_labelStyle );
            txtView.setSingleLine( );
            txtView.setTextColor(ThemeUtils.getAttrColor(activity, R.attr.textWhiteColor));
            txtView.setText( "  " + personName );
            txtView.setPadding( 0, activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ), activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ), activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ) );
            float minWidthShare=(distination==2 ? 0.73f : 0.7f);
            // The label's minimum width is a share of dialog_2fotterBtn_minWidth, e.g. 300px gives
            // 219px in mode 2 and 210px in mode 1.
            txtView.setMinWidth( (int)( minWidthShare*activity.getResources().getDimensionPixelSize( R.dimen.dialog_2fotterBtn_minWidth ) ) );
            txtView.setGravity( Gravity.CENTER );

            if ( distination==2 ) {
                final PersonCheckBox cb_p = new PersonCheckBox( activity, l );
                cb_p.setButtonDrawable( btn_chk_res_id );
                cb_p.setChecked( false );
                cb_p.setSingleLine( );
                cb_p.setText( "" );
                cb_p.setPadding( 0, activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ), 0, activity.getResources().getDimensionPixelSize( R.dimen.dialog_btn_padding ) );
                tmpRow.setClickable( false );
                // A box is disabled when the chosen channel needs a contact the person lacks:
                // email mode with bit 0x02 clear, or SMS mode with bit 0x01 clear. Such boxes are
                // dimmed to 60%, get no listener, and are left alone by select-all.
                if (((contactMode==3) && ((addrFlag&0x02)==0)) || ((contactMode==4) && ((addrFlag&0x01)==0))){
                    cb_p.setAlpha( 0.6f );
                    txtView.setAlpha( 0.6f );
                    cb_p.setEnabled( false );
                } else {
                    cb_p.setAlpha( 1 );
                    txtView.setAlpha( 1 );
                    cb_p.setEnabled( true );
                    cb_p.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                            // OK is enabled as soon as any person's box is checked; the scan
                            // stops at the first one found and skips the select-all box (-1).
                            boolean checkFound=false;
                            for (int row=0; row < ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildCount() && checkFound==false; row++ )
                                if ( ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row ) instanceof LinearLayout ) {
                                    LinearLayout tmpRow = (LinearLayout) ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).getChildAt( row );
                                    for (int tmpCell = 0; tmpCell < tmpRow.getChildCount() && checkFound==false; tmpCell++){
                                        View v = tmpRow.getChildAt( tmpCell );
                                        if ( !(v instanceof PersonCheckBox) || ((PersonCheckBox) v).personId==-1 ) continue;
                                        checkFound=((PersonCheckBox) v).isChecked();
                                    }
                                }
                            if (checkFound==true){
                                ((ImageButton)dlg.findViewById( R.id.ok_btn )).setEnabled( true );
                                ((ImageButton)dlg.findViewById( R.id.ok_btn )).setImageResource( R.drawable.ic_ok );
                            }else{
                                ((ImageButton)dlg.findViewById( R.id.ok_btn )).setEnabled( false );
                                ((ImageButton)dlg.findViewById( R.id.ok_btn )).setImageResource( R.drawable.ic_ok_off );
                            }
                        }
                    } );
                }
                tmpRow.addView(cb_p, txt_lp);
                tmpRow.addView( txtView, textLl_lp );
                ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).addView(tmpRow, rowLl_lp);
            }
            else if (distination==1) {
                final ImageView img=new ImageView( activity );
                // In call mode a row is enabled and clickable only when the person has a telephone
                // number; rows without one are dimmed and get no click listener.
                boolean hasTelNo=(addrFlag&0x01)!=0;
                if ( hasTelNo==false){
                    img.setAlpha( 0.6f );
                    txtView.setAlpha( 0.6f );
                } else {
                    img.setAlpha( 1 );
                    txtView.setAlpha( 1 );
                }
                tmpRow.setEnabled( hasTelNo );
                // Either of the two WhatsApp view ids selects WhatsApp; any other destinationView
                // falls through to the dialer.
                if ( destinationView==R.id.whatsapp_btn || destinationView==R.id.whatsapp_ll) {
                    img.setImageResource( R.drawable.ic_whatsapp );
                    if ( hasTelNo )
                        tmpRow.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                dismissDialog(dlg);
                                // addr and fullName are assigned once per loop pass, so each
                                // listener keeps its own row's number and name.
                                WhatsAppChecker.send(activity, addr, fullName );
                            }
                        } );
                }else{
                    img.setImageResource( R.drawable.ic_call_cn );
                    if ( hasTelNo )
                        tmpRow.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                dismissDialog(dlg);
                                TelephonyChecker.dial(activity, addr);
                            }
                        } );
                }
                tmpRow.addView(img, cbMarkerLp);
                tmpRow.addView( txtView, textLl_lp );
                ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).addView(tmpRow, rowLl_lp);
            }
            // A separator follows every person row. With a distination other than 1 or 2,
            // separators are the only views added per person.
            btn=new Button( activity );
            btn.setBackgroundColor( distination==2 ? 0x112233 : 0x77AAAAAA );
            ((LinearLayout)dlg.findViewById( R.id.items_list_ll )).addView( btn, separator_lp );
        }// for prsnl
        
        // The OK button is wired only in mode 2. It starts disabled and is enabled by the
        // person-box listener once any person's box is checked.
        if (distination==2){
            ImageButton okBtn=((ImageButton)dlg.findViewById( R.id.ok_btn ));
            okBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // The dialog is hidden at once, but its views stay readable, so the helpers
                    // below can still scan the checkboxes. Later dismissDialog calls then find it
                    // hidden and do nothing.
                    dlg.dismiss();
                    // The message starts from the configured template. Placeholder tokens are
                    // replaced in turn: date, duration (tc_reservDurMs cast to int), service name
                    // (tc_res_note of the service record, if one is found), and the employee name
                    // fetched with mode 2.
                    String remind_message=DbSetup.readConfigValue( activity, activity.getString(R.string.appCfg_msgExtTemplate) ).replace( activity.getString(R.string.smsPattern_date), reservationDate );
                    remind_message=remind_message.replace( activity.getString(R.string.smsPattern_duration), DateTimeFormats.formatDuration( activity, (int)(reserv.getAsInteger(activity.getString( R.string.tc_reservDurMs )))));
                    ContentValues srvc_rec=ServiceRepository.get(reserv.getAsLong(activity.getString(R.string.tc_reservation_srvc_id)), activity, dh);
                    if (srvc_rec!=null && srvc_rec.size()>0){
                        String srvcName=srvc_rec.getAsString(activity.getString(R.string.tc_res_note));
                        remind_message=remind_message.replace( activity.getString(R.string.smsPattern_resource), srvcName );
                    }
                    String empName=EmployeeDb.getNameByMode( activity, dh, reserv.getAsLong( activity.getString(R.string.tc_rsv_emp_id) ), 2 );
                    remind_message=remind_message.replace( activity.getString(R.string.smsPattern_employee), empName );

                    String fName="", name="";
                    // With no checked persons nothing is sent. For one person, both name
                    // placeholders are filled, using modes 0 and 1. For several, the fname
                    // placeholder is checked first; the first one present gets the comma-joined
                    // mode-2 names and the other gets "". E.g. two persons and a template with
                    // both placeholders gives fname "A, B" and an empty name.
                    if ( countCheckedPersons( dlg, activity, dh )==0 ) return;
                    if ( countCheckedPersons( dlg, activity, dh )==1 ) {
                        fName = collectCheckedNames(  dlg, activity, dh, 0 );
                        name = collectCheckedNames(  dlg, activity, dh, 1 );
                    }else if (remind_message.contains( activity.getString(R.string.smsPattern_fname))==true ){
                        fName = collectCheckedNames(  dlg, activity, dh, 2);
                        name = "";
                    }else if (remind_message.contains( activity.getString( R.string.smsPattern_name ) )) {
                        fName = "";
                        name = collectCheckedNames(dlg, activity, dh, 2);
                    } else {
                        fName=""; name="";}
                    remind_message=remind_message.replace( activity.getString( R.string.smsPattern_fname ), fName );
                    remind_message=remind_message.replace( activity.getString( R.string.smsPattern_name ), name );
                    // The signature placeholder is filled from the configured SMS signature, in
                    // both email and SMS mode.
                    remind_message=remind_message.replace( activity.getString( R.string.smsPattern_signature ), DbSetup.readConfigValue( activity, activity.getString( R.string.app_cfg_param_sms_sign ) ) );

                    if (contactMode==3){
                        String addr=collectCheckedContacts(  dlg, activity, dh, contactMode );
                        // A trimmed address string shorter than 4 characters counts as no usable
                        // address, and the send is abandoned.
                        if ( addr.trim().length()<4 ) {
                            dismissDialog(dlg);
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // All checked emails go as one comma-joined string in a one-element
                        // recipient array. The message/rfc822 type with a chooser lets the user
                        // pick a mail app.
                        String[] recipients = new String[]{addr,};
                        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
                        intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                        intent.putExtra(Intent.EXTRA_TEXT, remind_message);
                        intent.setType("message/rfc822");
                        dismissDialog(dlg);
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.text_email)));
                    } else if (contactMode==4) {
                        // The checked numbers are comma-joined and passed to
                        // TelephonyChecker.sendSms as one recipient string, with the same
                        // 4-character minimum.
                        String number=collectCheckedContacts(  dlg, activity, dh, contactMode );
                        if ( number.trim().length()<4 ) {
                            dismissDialog(dlg);
                            return;
                        }

                        dismissDialog(dlg);
                        TelephonyChecker.sendSms(activity, number, remind_message);
                    }

                }
                
            } );
            // OK starts disabled with the off icon, matching the state where no person box is
            // checked.
            okBtn.setEnabled( false );
            okBtn.setImageResource( R.drawable.ic_ok_off );
        }else{
            // In modes other than 2 there is nothing to confirm, so OK and its gap are hidden and
            // Cancel is restyled as the only footer button.
            dlg.findViewById( R.id.ok_btn ).setVisibility( View.GONE );
            dlg.findViewById( R.id.ok_cancel_gap ).setVisibility( View.GONE );
            dlg.findViewById( R.id.cancel_btn ).setBackgroundResource( R.drawable.r_dlg_fotter_btn_selector );
        }
        ((ImageButton)dlg.findViewById( R.id.cancel_btn )).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                dlg.dismiss();
            }
        } );
        // The calling dialog is dismissed through a posted runnable just before this one shows; a
        // null onCloseDlg is ignored.
        dismissDialog(onCloseDlg);
        dlg.show();

    }// showPersonsDialog

}
