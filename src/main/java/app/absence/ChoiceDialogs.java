/*
 * Builds a general option dialog from a layout chosen by the caller and reports the tapped
 * button's id through a Handler callback. showOptionsDialog attaches sendResultAndDismiss to each
 * button id the caller lists. When the layout has a cancel_btn, that button gets a listener that
 * only dismisses. sendResultAndDismiss posts a Message carrying the view id in arg1 on the calling
 * thread's Looper and then closes the dialog.
 */
package app.absence;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.reservations.dds2.free.R;

import app.absence.ThemeUtils;
import app.dialog.StyledDialog;

public class ChoiceDialogs
    {

    public static boolean sendResultAndDismiss( View v, final Dialog alert_d, Handler.Callback onLocalSelected )
        {
        Handler dgHandler = new Handler( onLocalSelected );
        // Return the item selected as a message to activity's handler (by its id):
        Message msg = new Message();
        msg.arg1 = v.getId();
        dgHandler.sendMessage(msg);
        alert_d.dismiss();
        return true;
        } // end sendResultAndDismiss


    public static void showOptionsDialog( Activity parentActivity, Handler.Callback onItemSelected, int layout_id, int[] attachBtnIds, String dialogTitle, int align )
        {
        // StyledDialog is built on the parent activity, so the dialog lives no longer than that
        // activity's window.
        final Dialog alert_d = new StyledDialog( parentActivity, R.style.custom_dialog_style );
        alert_d.setContentView(layout_id);
        alert_d.setTitle(dialogTitle);
        DateTimeFormats.setTitleStyle(alert_d);
        alert_d.setCancelable( true );

        //  Configure dialog geometry and controls:
        final Window window = alert_d.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // align is a Gravity value such as Gravity.BOTTOM or Gravity.CENTER and places the window
        // on the screen.
        wlp.gravity = align ;
        window.setAttributes( wlp );

        // Each listed id must exist in the layout, because findViewById returns null for an id it
        // does not find. An empty array gives a dialog in which only cancel, back or an outside
        // tap can close it.
        for( int btn_id : attachBtnIds )
            alert_d.findViewById( btn_id ).setOnClickListener( new View.OnClickListener()
                {
                @Override
                public void onClick( View v )
                    {
                    sendResultAndDismiss( v, alert_d, onItemSelected );
                    } //--onClick
                } );

        // The cancel button is optional. Dismissing through it sends no message, so the callback
        // is not called.
        if( alert_d.findViewById( R.id.cancel_btn ) != null )
            {
            alert_d.findViewById(R.id.cancel_btn).setOnClickListener(
                    new View.OnClickListener()
                        {
                        @Override
                        public void onClick(View v)
                            {
                            alert_d.dismiss();
                            }
                        } //-- onClick
                    );
            }
        alert_d.show();
        } //-- end showOptionsDialog

    }    // end ChoiceDialogs
