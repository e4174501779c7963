/*
 * Shows a cancelable dialog from a caller-supplied layout and reports which of the listed views
 * was clicked. showDialog builds, styles and positions the dialog. It then wires each listed view
 * to postResultAndDismiss, which queues a Message whose arg1 is the clicked view's id and closes
 * the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

import app.absence.DateTimeFormats;
import app.dialog.StyledDialog;

public class CustomDialogHelper {

	/**
	 * Each showDialog call replaces this field. The click listeners dismiss the dialog that they
	 * were attached to.
	 */
	static StyledDialog dialog;
	
	public static boolean postResultAndDismiss(View view, 
			Dialog dialog,
			Handler.Callback callback)
	{
		// The Handler uses the calling thread's Looper, so the callback runs later from the
		// message queue, after dismiss has already been called.
		Handler handler = new Handler(callback);
			Message msg = new Message();
			msg.arg1 = view.getId();
			handler.sendMessage(msg);
		dialog.dismiss();
		return true;
	}

	public static void showDialog(Activity activity,
			Handler.Callback callback,
			int layoutId, 
			int[] idsArray,
			final String title,
			int gravity)
	{
		dialog = new StyledDialog(activity,R.style.custom_dialog_style);
		dialog.setContentView(layoutId);
		dialog.setTitle(title);
		DateTimeFormats.setTitleStyle(dialog);
		dialog.setCancelable(true);
		final StyledDialog shownDialog = dialog;
		// An empty title hides the title view, and any failure here, such as the view not being
		// found, is ignored.
		if(title.isEmpty()) {
			try {
				TextView tv = (TextView)dialog.findViewById(android.R.id.title);
				tv.setVisibility(View.GONE);
			} catch (Exception skip) {}
			
		}
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// let gravity be set as caller wants it. 
		lp.gravity = gravity;
		dialogWindow.setAttributes(lp);
		
		// Every id must exist in the inflated layout, since a missing one makes findViewById
		// return null before the listener is set.
		for(final int resId : idsArray){
			
			dialog.findViewById(resId)
			.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) { 
					postResultAndDismiss(view, shownDialog, callback);

				}
			});
		}  	
		dialog.show();

	} 
}
