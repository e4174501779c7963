/*
 * Builds a themed dialog for one person and hides the rows the device cannot serve. Every action
 * view gets one shared listener, which posts a message to the caller's Handler.Callback and closes
 * the dialog. Both each button and its enclosing layout are wired, so a tap on either reaches the
 * callback, and arg1 may carry either id. The callback must therefore accept both ids of a pair.
 * Cancel only dismisses and sends nothing.
 */
package core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.absence.DatabaseHelper;
import app.absence.DateTimeFormats;
import app.absence.TelephonyChecker;
import app.absence.WhatsAppChecker;
import app.dialog.StyledDialog;
import gmin.app.reservations.dds2.free.R;

/**
 * Actions for one person of a reservation: call, SMS, e-mail, WhatsApp, edit and remove. A tap
 * sends obj = the person's user id (Long) and arg1 = the id of the pressed view, then closes.
 * Call and SMS are hidden when useGsm is off or the device cannot do them, WhatsApp when it is
 * not installed.
 */
public class PersonActionDialog {

    /**
     * Button id and enclosing-layout id in pairs. Every id must exist in person_action_dlg,
     * because the loop below calls setOnClickListener on each findViewById result.
     */
    static final int[] ACTION_IDS = {R.id.call_btn, R.id.call_btn_ll, R.id.sms_btn, R.id.sms_btn_ll,
            R.id.email_btn, R.id.email_btn_ll, R.id.whatsapp_btn, R.id.whatsapp_ll,
            R.id.edit_btn, R.id.edit_btn_ll, R.id.delete_btn, R.id.delete_btn_ll};

    public static void show(Activity activity, DatabaseHelper db, String name, String tel, final long userId,
                            boolean useGsm, final Handler.Callback callback) {
        final Dialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.person_action_dlg);
        dialog.setTitle(name);
        DateTimeFormats.setTitleStyle(dialog);
        dialog.setCancelable(true);
        ((TextView) dialog.findViewById(R.id.person_tel_tv)).setText(tel == null ? "" : tel);

        // Hiding the _ll layout takes the button inside it along, so a hidden action cannot be
        // tapped.
        if (!useGsm || !TelephonyChecker.isCallCapable(activity))
            dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        if (!useGsm || !TelephonyChecker.isSmsCapable(activity))
            dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        if (!WhatsAppChecker.isInstalled(activity))
            dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message msg = new Message();
                // userId is captured as a final parameter, so each dialog reports the person it
                // was opened for.
                msg.obj = Long.valueOf(userId);
                msg.arg1 = view.getId();
                // A Handler made on the clicking thread queues the message, so the callback runs
                // after onClick returns, which is after dismiss.
                new Handler(callback).sendMessage(msg);
                dialog.dismiss();
            }
        };
        for (int id : ACTION_IDS)
            dialog.findViewById(id).setOnClickListener(listener);
        dialog.findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
