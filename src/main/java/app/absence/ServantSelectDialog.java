/*
 * Shows a dialog with one button for each available servant and reports the row id of the servant
 * tapped. showServantSelectDialog reads rows through ServantDao.getServantList and skips those
 * whose available flag is 0. Each remaining button gets the icon that getServantIcon chooses from
 * the row's const id. A tap calls sendServantSelection, which posts a Message with the id as a
 * Long in obj to a Handler wrapping the caller's callback, and then dismisses the dialog.
 */
package app.absence;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import gmin.app.reservations.dds2.free.R;

import app.dialog.StyledDialog;

import java.util.ArrayList;

public class ServantSelectDialog 
    { 
	public static void showServantSelectDialog( Activity activity, DatabaseHelper dbHelper, 
	                                            Handler.Callback onServantsSelected )
        {
        final Dialog dialog = new StyledDialog( activity, R.style.custom_dialog_style );
        dialog.setContentView( R.layout.cu_group_select_dialog );
        dialog.setTitle( activity.getResources().getText( R.string.text_Group ) );

        DateTimeFormats.setTitleStyle(dialog);
        dialog.setCancelable(true);

        // Servant records:
        ArrayList<AppointmentRecord> servants;
        // With no rows the method returns before show(), so no dialog appears and the callback is
        // never called.
        servants =  ServantDao.getServantList( activity, dbHelper );
        if( servants == null )
            return ;
        if( servants.size() == 0 )
            return ;
        LinearLayout items_list_ll = ((LinearLayout) dialog.findViewById( R.id.items_list_ll ));
        // Any placeholder children from the layout are removed, so the list holds only the buttons
        // added below.
        items_list_ll.removeAllViews();
        LinearLayout.LayoutParams ll_item = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT );
        // Side margins are 60% and the bottom margin 52% of dialog_layout_margin, truncated to
        // whole pixels. For example, 20 px gives 12 px at the sides and 10 px at the bottom. The
        // same LayoutParams object is shared by every button.
        ll_item.leftMargin = ll_item.rightMargin = (int)(activity.getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin ) * 0.6F) ;
        ll_item.bottomMargin = (int)(activity.getResources().getDimensionPixelSize( R.dimen.dialog_layout_margin ) * 0.52F);
        ll_item.topMargin = 0 ;
        for( int item = 0; item < servants.size(); item++ )
            {
            // Servant available ?
            if( servants.get(item).getValues().getAsInteger( activity.getString(R.string.tc_servant_available) ) != 0 )
                {
                // Declared final so that the click listener created in this iteration captures
                // this row's id. Each button then reports its own servant.
                final long servantID = servants.get(item).getId();
                // The const id, not the row id, chooses the icon, so two rows with equal const ids
                // show the same icon.
                int servantImageId = servants.get(item).getValues().getAsInteger( activity.getString(R.string.tc_servant_const_id) );
                // Surname and name are joined with no space, as in ServantDao.getNameMap.
                final String servantName = servants.get(item).getValues().getAsString( activity.getString(R.string.tc_servant_surname) )
                                           + servants.get(item).getValues().getAsString( activity.getString(R.string.tc_servant_name) );
                // 1. Create button:
                Button button = new Button(activity);
                // Set button's look and text:
                button.setBackgroundResource( ServantDao.getServantIcon( activity, servantImageId ) );
                ThemeUtils.applyTextAppearance(activity,button, R.style.dialog_menu_item_style);
                button.setSingleLine();
                button.setEllipsize( TextUtils.TruncateAt.END );
                // The text colour is set after the text appearance, so white applies even if the
                // style sets another colour.
                button.setTextColor(Color.WHITE);
                button.setText( servantName );
                button.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                                  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                                  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                                  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
                // 2. Add listener:
                button.setOnClickListener( new View.OnClickListener()
                    {
                    @Override
                    public void onClick( View v )
                        {
                        sendServantSelection(v, dialog, onServantsSelected, servantID);
                        } //--onClick
                    } );
                ( (LinearLayout)dialog.
                        findViewById( R.id.items_list_ll ) ).
                        addView(button, ll_item );
                } //-- end if servant is available - can create an associated button.
            } //-- end for each servant
        ((ImageButton) dialog.findViewById(R.id.srvc_sel_dialog_cancel_btn)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        dialog.dismiss();
                    } //--onClick
                }
        );
        dialog.show();
        } //--end showServantSelectDialog


    /**
     * The callback must read msg.obj as a Long. arg1 and what stay 0. new Handler(Callback) uses
     * the calling thread's Looper, which the click listener's UI thread has. Returns true in every
     * case.
     */
    public static boolean sendServantSelection( View v, final Dialog sel_dlg,
                                                Handler.Callback onServantsSelected,
                                                long servantID ) {
        Handler dgHandler = new Handler( onServantsSelected );
        // Return the selected servant as a Long object:
        Message msg = new Message();
        msg.obj = new Long( servantID );
        dgHandler.sendMessage(msg);
        // Always and immediately dismiss the dialog:
        sel_dlg.dismiss();
        return true;
    }
} //-- end ServantSelectDialog
