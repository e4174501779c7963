/*
 * Shows a centred, cancelable delete-confirmation dialog and reports the user's choice through a
 * Handler built on the caller's callback. showDeleteConfirm wires both buttons to
 * sendDeleteChoice. sendDeleteChoice packs the clicked button's view id and the extra checkbox's
 * state into one Message, posts it, and dismisses the dialog.
 */
package app.absence;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import gmin.app.reservations.dds2.free.R;

import app.dialog.StyledDialog;

public class DeleteConfirmDialogs {
    public static void showDeleteConfirm( final View view, String title, final Handler.Callback callback, boolean allowDelPBook ) {

        final Dialog dialog = new StyledDialog(view.getContext(), R.style.custom_dialog_style);
        dialog.setContentView(R.layout.confirm_delete_dialog);

        // Set Dialog title
        dialog.setTitle(title);

        // Styling of dialog at run time
        DateTimeFormats.setTitleStyle(dialog);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        // Clears only the blur-behind bit, so any other window flags set by the dialog style stay
        // as they were.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(lp);

        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDeleteChoice( view, dialog, callback);
            }
        });
        // Cancel takes the same path as OK, so the callback must tell the two apart by msg.arg1,
        // which holds the clicked button's id.
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDeleteChoice( view, dialog, callback);
            }
        });
        if( allowDelPBook )
            dialog.findViewById(R.id.del_pbook_also_rl).setVisibility( View.VISIBLE );
        else dialog.findViewById(R.id.del_pbook_also_rl).setVisibility( View.GONE );

        dialog.show();
    }

    public static boolean sendDeleteChoice( View view, Dialog dialog, Handler.Callback callback ) {

        final Handler handler = new Handler(callback);
        final Message msg = new Message();
        // The checkbox is read on every click, including cancel and when its row is GONE, so arg2
        // always carries whatever checked state it holds: 1 for checked, 0 otherwise.
        boolean delPBook = ((CheckBox) dialog.findViewById(R.id.del_pbook_also_cb)).isChecked();

        msg.arg1 = view.getId();
        msg.arg2 = (delPBook) ? 1 : 0;
        // sendMessage queues the message on the calling thread's Looper, so the callback runs
        // after this click handler returns and after the dismiss below.
        handler.sendMessage(msg);

        dialog.dismiss();
        return(true);
    }
}
