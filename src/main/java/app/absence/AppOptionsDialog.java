/*
 * Shows a menu of app options anchored at the bottom of the screen and reports which button was
 * tapped. showAppOptions builds the dialog from a layout and gives each option button a listener
 * that calls sendResultAndDismiss. That method posts a Message, whose arg1 is the tapped view's
 * id, to a Handler wrapping the caller's callback, and then closes the dialog. The group-message
 * button is shown and wired only when the device has telephony and the stored configuration's GSM
 * flag, after trimming, is not "N". Otherwise that button is hidden and gets no listener.
 */
package app.absence;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;


public class AppOptionsDialog
    {
    /**
     * The caller's callback does not run inside this call. It runs when the Handler's Looper takes
     * the posted message, after the dismiss below has been requested. The method returns true in
     * every case, so an OnClick-style caller can pass the result straight on.
     */
    public static boolean sendResultAndDismiss( View v, final Dialog alert_d, Handler.Callback onLocalSelected )
        {

        // new Handler(Callback) binds to the Looper of the calling thread. Click listeners run on
        // the UI thread, which has one, so the message is delivered back to that thread.
        Handler dgHandler = new Handler( onLocalSelected );
        // Return the item selected as a message to activity's handler (by its id):
        Message msg = new Message();
        // Callers tell the options apart only by this id. For example, a tap on the search button
        // delivers R.id.app_opt_search in arg1. The button ids in the layout and the constants the
        // callback switches on must therefore match.
        msg.arg1 = v.getId();
        dgHandler.sendMessage(msg);
        alert_d.dismiss();
        return true;
        } // end sendResultAndDismiss

    public static void showAppOptions(View anchor, String title, Handler.Callback onItemSelected)
        {
        // The anchor view supplies only its Context here. The dialog's position comes from the
        // window gravity set below, not from the anchor's location.
        final Dialog dialog = new Dialog(anchor.getContext(), R.style.notitle_dialog_style);

        dialog.setContentView(R.layout.app_options_dialog);
        dialog.setTitle( anchor.getContext().getResources().getText( R.string.app_options_label_text ) );
        DateTimeFormats.setTitleStyle(dialog);

        TextView titleView = (TextView) dialog.findViewById( android.R.id.title ) ;
        // The title is styled and coloured first and hidden further down. If hiding fails, a
        // styled title remains visible instead of the theme default.
        titleView.setBackgroundColor( dialog.getContext().getResources().getColor(R.color.dialog_title_bgColor) );
        dialog.setCancelable( true );

        // The try keeps a missing or non-TextView title from stopping the rest of the menu setup.
        try {   // Hide title:
            ((TextView) dialog.findViewById( android.R.id.title )).setVisibility( View.GONE );
            } catch (Exception e)  {   }

        // The window attributes are copied, changed and written back. Changing the returned
        // LayoutParams alone does not move the window until setAttributes is called.
        final Window window = dialog.getWindow();   //  Get so layout can be reset below:
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM ;
        window.setAttributes( wlp );
        // Listeners are attached after show(). Both this method and the click handling run on the
        // UI thread, so no tap can be handled before the listeners below are in place.
        dialog.show();

        //  Configure dialog controls:
        ((Button) dialog.findViewById(R.id.app_opt_settings)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    sendResultAndDismiss( v, dialog, onItemSelected );
                    } //--onClick
                });

        ((Button) dialog.findViewById(R.id.app_opt_customers)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendResultAndDismiss( v, dialog, onItemSelected );
                        } //--onClick
                    });

        ((Button) dialog.findViewById(R.id.app_opt_save2file)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendResultAndDismiss( v, dialog, onItemSelected );
                        } //--onClick
                    });

        ((Button) dialog.findViewById(R.id.app_opt_search)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendResultAndDismiss( v, dialog, onItemSelected );
                        } //--onClick
                    });

        ((Button) dialog.findViewById(R.id.app_opt_tasks)).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendResultAndDismiss( v, dialog, onItemSelected );
                        } //--onClick
                    });

        ((Button) dialog.findViewById(R.id.app_opt_employee)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendResultAndDismiss( v, dialog, onItemSelected );
                        } //--onClick
                    });

        ((Button) dialog.findViewById(R.id.app_opt_monthView)).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendResultAndDismiss( v, dialog, onItemSelected );
                                } //--onClick
                            });

        //  Check whether GSM messaging enabled, and hide the button if not:
        ContentValues config_values = DbSetup.loadConfigValues( anchor.getContext() );
        // Either condition hides the button: no telephony on the device, or the stored useGsm
        // value equals "N" after trimming. Any other value, such as "Y", keeps the button visible
        // and makes it report its id like the others.
        if( ! TelephonyChecker.isTelephonyAvailable( anchor.getContext() )
           || config_values.getAsString( anchor.getContext().getResources().getString( R.string.app_cfg_param_useGsm ) ).trim().equals("N") )
            ((Button) dialog.findViewById( R.id.app_opt_grpmsg )).setVisibility( View.GONE );
        else
            ((Button) dialog.findViewById(R.id.app_opt_grpmsg)).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendResultAndDismiss( v, dialog, onItemSelected );
                            } //--onClick
                        });

        // A tap outside the dialog, like the back key allowed by setCancelable(true), closes it
        // without posting any message. The callback may therefore never run for a given showing.
        dialog.setCanceledOnTouchOutside( true );
        } // end showAppOptions


    } // end AppOptionsDialog
