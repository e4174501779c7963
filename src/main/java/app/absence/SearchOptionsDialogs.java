/*
 * Shows a bottom-anchored options dialog for a search screen and reports each action through a
 * Handler callback. showSearchOptions sets two buttons to caller-supplied labels and wires them,
 * with two fixed buttons, to post their view id through sendSearchOption. When requested, it also
 * shows three checkboxes whose state is loaded from and saved to the package-named shared
 * preferences. sendSearchOption dismisses the dialog for button taps but keeps it open for
 * checkbox changes, so one dialog can send several messages.
 */
package app.absence;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

public class SearchOptionsDialogs {
    public static void showSearchOptions( final View view, String title, final Handler.Callback callback, String btnGoText, String btnClearText, boolean showCheckBoxes ) {

        final Dialog dialog = new Dialog(view.getContext(),R.style.notitle_dialog_style);
        dialog.setContentView(R.layout.search_options_dialog);

        // Set Dialog title
        dialog.setTitle(view.getContext().getResources().getText(R.string.app_options_label_text));

        // Styling of dialog at run time
        DateTimeFormats.setTitleStyle(dialog);
        dialog.setCancelable(true);
        // Under the notitle style there may be no title view, or one of another type, so hiding it
        // is wrapped and any failure is ignored.
        try {
            ((TextView) dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
        }catch( Exception ex) {}

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Only the gravity changes; all other window attributes keep the style's values.
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);

        // show() runs before the buttons are found and wired. Clicks are handled on this same
        // thread, so none can be processed before setup finishes.
        dialog.show();
        ((Button) dialog.findViewById(R.id.srch_opt_from )).setText(btnGoText);
        ((Button) dialog.findViewById(R.id.srch_opt_from )).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSearchOption(view, dialog, callback);
            }
        });
        ((Button) dialog.findViewById(R.id.srch_opt_to )).setText(btnClearText);
        ((Button) dialog.findViewById(R.id.srch_opt_to )).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSearchOption(view, dialog, callback);
            }
        });
        ((Button) dialog.findViewById(R.id.srch_opt_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSearchOption(view, dialog, callback);
            }
        });
        ((Button) dialog.findViewById(R.id.srch_opt_del)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSearchOption(view, dialog, callback);
            }
        });

        // With the checkbox row hidden, no preference listeners are installed, so the stored
        // search flags stay untouched.
        if( !showCheckBoxes )
            dialog.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.GONE);
        else {
            dialog.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.VISIBLE);

            // Each checkbox starts from its stored flag, defaulting to true when none is saved.
            // These values are set before the listeners are attached, so the initial state is
            // neither written back nor reported.
            SharedPreferences prefs = view.getContext().getSharedPreferences(view.getContext().getPackageName(), Context.MODE_PRIVATE);
            ((CheckBox) dialog.findViewById( R.id.opt_title_cb )).setChecked( prefs.getBoolean(view.getContext().getString( R.string.appShPref_searchInTitle), true ));
            ((CheckBox) dialog.findViewById( R.id.opt_descr_cb )).setChecked( prefs.getBoolean(view.getContext().getString( R.string.appShPref_searchInDescr ), true ));
            ((CheckBox) dialog.findViewById( R.id.opt_highlight_cb )).setChecked( prefs.getBoolean(view.getContext().getString( R.string.appShPref_highlightText ), true ));
            ((CheckBox) dialog.findViewById( R.id.opt_title_cb )).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The context comes from the anchor view passed to showSearchOptions, not from
                    // the checkbox.
                    SharedPreferences.Editor editor = view.getContext().getSharedPreferences(view.getContext().getPackageName(), Context.MODE_PRIVATE).edit();
                    editor.putBoolean( view.getContext().getString( R.string.appShPref_searchInTitle ), b );
                    // The flag is saved before notifying, so the callback can read the new value
                    // from preferences.
                    editor.commit();

                    // Passing the checkbox makes arg1 its id, and that id also keeps the dialog
                    // open in sendSearchOption.
                    sendSearchOption( dialog.findViewById( R.id.opt_title_cb ), dialog, callback);
                }
            });
            ((CheckBox) dialog.findViewById( R.id.opt_descr_cb )).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences.Editor editor = view.getContext().getSharedPreferences(view.getContext().getPackageName(), Context.MODE_PRIVATE).edit();
                    editor.putBoolean( view.getContext().getString( R.string.appShPref_searchInDescr ), b );
                    editor.commit();

                    sendSearchOption( dialog.findViewById( R.id.opt_descr_cb ), dialog, callback);
                }
            });
            ((CheckBox) dialog.findViewById( R.id.opt_highlight_cb )).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences.Editor editor = view.getContext().getSharedPreferences(view.getContext().getPackageName(), Context.MODE_PRIVATE).edit();
                    editor.putBoolean( view.getContext().getString( R.string.appShPref_highlightText ), b );
                    editor.commit();

                    sendSearchOption( dialog.findViewById( R.id.opt_highlight_cb ), dialog, callback);
                }
            });
        }

    }

    /**
     * The callback receives only arg1, the source view's id. The three checkbox ids leave the
     * dialog open; any other id, such as those of the four buttons, dismisses it after the message
     * is queued.
     */
    public static boolean sendSearchOption( View view, Dialog dialog, Handler.Callback callback ) {
        Handler handler = new Handler(callback);
        Message msg = new Message();

        msg.arg1 = view.getId();

        handler.sendMessage(msg);

        // The option checkboxes keep the dialog open
        if(   (view.getId() != R.id.opt_highlight_cb)
                && (view.getId() != R.id.opt_title_cb)
                && (view.getId() != R.id.opt_descr_cb)  )
            dialog.dismiss();
        return(true);
    }
}
