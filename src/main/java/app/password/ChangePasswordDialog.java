/*
 * Asks for a new password in a centered dialog and reports the result through a Handler.Callback.
 * The Message's arg1 is the id of the button pressed and its obj is the entered text. OK with text
 * posts that text, Cancel posts an empty string, and both dismiss the dialog.
 */
package app.password;

import app.absence.DateTimeFormats;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import gmin.app.reservations.dds2.free.R;

import app.absence.ThemeUtils;
import app.dialog.StyledDialog;

public class ChangePasswordDialog {
	
	public static boolean postTextResultAndDismiss(String result, View clickedView, 
			Dialog dialog,
			Handler.Callback callback)
	{
		Handler handler = new Handler(callback);
			Message msg = new Message();
			msg.arg1 = clickedView.getId();
			msg.obj = result;
			handler.sendMessage(msg);
		dialog.dismiss();
		return true;
	}

	public static void showChangePasswordDialog(Context context,
			final String title,
			Handler.Callback callback)
	{
		final StyledDialog dialog = new StyledDialog(context,R.style.custom_dialog_style);
		dialog.setContentView(R.layout.dlg_chgpass);
		dialog.setTitle(title);
		DateTimeFormats.setTitleStyle(dialog);		
		dialog.setCancelable(true);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;
		// Only the blur-behind bit is cleared, and every other window flag is kept.
		lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        
        dialogWindow.setAttributes(lp);

		dialog.show();

		dialog.findViewById(R.id.ok_btn)
		.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				EditText editText = (EditText)dialog.findViewById(R.id.newpass_et);
				String newPass = editText.getText().toString();
				// Empty input sends nothing and leaves the dialog open, so the user can type again
				// or cancel.
				if(newPass == null || newPass.isEmpty())
					return;
				postTextResultAndDismiss(newPass, view, dialog, callback);
			}
		});
        
		dialog.findViewById(R.id.cancel_btn)
		.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) { 
				// The callback should tell cancel from OK by arg1 (the cancel button id), not only
				// by the empty text.
				postTextResultAndDismiss("", view, dialog, callback);
			}
		}); 
	} 
}
