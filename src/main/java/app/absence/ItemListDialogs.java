/*
 * Opens a cancelable list dialog that shows the group of choice buttons picked by a mode code and
 * reports the tapped choice through a Handler callback. showItemListDialog first hides ten button
 * groups in the shared layout, then selects the group for the mode and makes it visible. It
 * attaches a click listener to each direct Button child, plus the auto-duration row in one mode.
 * Each listener calls sendItemSelection, which posts the clicked view's id and text and dismisses
 * the dialog. The cancel button only dismisses, so the callback receives nothing on cancel.
 */
package app.absence;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import gmin.app.reservations.dds2.free.R;

import app.dialog.StyledDialog;

public class ItemListDialogs {
    /**
     * Mode codes passed as MODE to showItemListDialog; each selects one button group in
     * common_list_dialog. A value that matches none of them makes the method return without
     * showing a dialog.
     */
    public static int MODE_CALENDAR_TIMESLOT = 1;
    public static int MODE_RESERVATION_DURATION = 2;
    public static int MODE_DURATION_AUTO = 3;
    public static int MODE_DELETE_AFTER = 4;
    public static int MODE_BUTTON_TEXT = 5;
    public static int MODE_NUM_OF_WEEKS = 6;
    public static int MODE_CHARGE_HOUR = 7;
    public static int MODE_CHARGE_HOUR_SEP = 8;
    public static int MODE_GROUP_MESSAGE = 9;
    public static int MODE_CHARGE_PER_RP = 10;
    public static int MODE_RESOURCE_CHARGE_DS = 11;
    public static int MODE_RESOURCE_CHARGE_DDS = 12;
    public static int MODE_RESOURCE_DATA = 13;
    public static int MODE_RESOURCE_COLOR = 14;

    public static void showItemListDialog(final Activity activity, String title, final int MODE, final Handler.Callback callback) {
        final StyledDialog dialog = new StyledDialog(activity,R.style.custom_dialog_style);
        dialog.setContentView(R.layout.common_list_dialog);

        // Set Dialog title
        dialog.setTitle(title);

        // Styling of dialog at run time
        DateTimeFormats.setTitleStyle(dialog);

        // The ten groups are hidden first so that, of these, only the group made visible below is
        // shown.
        dialog.setCancelable(true);
        ((LinearLayout) dialog.findViewById(R.id.items_list_calTimeslot)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_rsvDur)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_deleteAfter)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_rsvBtnText)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_numOfWeeks)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_chargeTypeOHDN)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_chargePerRP)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_resourceCharge_ds)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.items_list_resourceCharge_dds)).setVisibility(View.GONE);
        ((LinearLayout) dialog.findViewById(R.id.cp_resource_data)).setVisibility(View.GONE);
        LinearLayout btnsLL = null;
        if( MODE == MODE_CALENDAR_TIMESLOT ) {

            // Popup button list : Calendar slot size
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_calTimeslot);

        } else if( MODE == MODE_RESERVATION_DURATION ) {

            // Popup button list : Reservation slot duration
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_rsvDur);

        } else if( MODE == MODE_DURATION_AUTO ) {

            // Popup button list : Reservation slot duration without the auto option
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_rsvDur);
            // Uses the same group as MODE_RESERVATION_DURATION without the auto row. The row also
            // gets no listener in this mode, because the listener below is attached only for
            // MODE_RESERVATION_DURATION.
            dialog.findViewById(R.id.btn_rsvDur_auto_ll).setVisibility(View.GONE);

        } else if( MODE == MODE_DELETE_AFTER ) {

            // Popup button list : Delete after dialog
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_deleteAfter);

        } else if( MODE == MODE_BUTTON_TEXT ) {

            // Popup button list : Button text dialog
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_rsvBtnText);

        } else if( MODE == MODE_NUM_OF_WEEKS ) {

            // Popup button list : Number of weeks
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_numOfWeeks);

        } else if( (MODE == MODE_CHARGE_HOUR) || (MODE == MODE_CHARGE_HOUR_SEP)) {

            // Popup button list : Charge type
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_chargeTypeOHDN);
            // MODE_CHARGE_HOUR_SEP shows the full charge-type list. MODE_CHARGE_HOUR hides the
            // per-hour button and its separator line, leaving the other charge types.
            if( MODE == MODE_CHARGE_HOUR) {
                dialog.findViewById(R.id.btn_chargePerHour).setVisibility(View.GONE);
                View sepLine = dialog.findViewById(R.id.btn_cphourSepLine);
                sepLine.setVisibility(View.GONE);
            }

        } else if( MODE == MODE_CHARGE_PER_RP ) {

            // Popup button list : Charge per RP
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_chargePerRP);

        } else if( MODE == MODE_GROUP_MESSAGE ) {

            // Popup button list : Modes of sending a group message
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_grpmsg_mode );

        } else if( MODE == MODE_RESOURCE_CHARGE_DS ) {

            // Popup button list : Resource charge (ds)
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_resourceCharge_ds );

        } else if( MODE == MODE_RESOURCE_CHARGE_DDS ) {

            // Popup button list : Resource charge (dds)
            btnsLL = (LinearLayout) dialog.findViewById(R.id.items_list_resourceCharge_dds );

        } else if( MODE == MODE_RESOURCE_DATA ) {

            // Popup button list : Resource data
            btnsLL = (LinearLayout) dialog.findViewById(R.id.cp_resource_data );

        } else if( MODE == MODE_RESOURCE_COLOR ) {

            // Popup button list : Select resource color
            btnsLL = (LinearLayout) dialog.findViewById(R.id.resource_color_menu );

        } else return;
        // If the group view is not found, the method ends before show, so no dialog appears.
        if( btnsLL == null )
            return;

        btnsLL.setVisibility( View.VISIBLE );
        // The auto-duration row is wired separately because the loop below reaches only views that
        // are direct Button children of the group.
        if( MODE == MODE_RESERVATION_DURATION ) {

            //  Reservation slot: auto duration
            dialog.findViewById(R.id.btn_rsvDur_auto_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendItemSelection(view, dialog, callback);
                }
            });

        }
        // Only direct children are checked, so a Button nested inside a child layout gets no
        // listener. Children that are not Buttons are skipped.
        for (int _i = 0; _i < btnsLL.getChildCount(); _i++) {
            if (!(btnsLL.getChildAt(_i) instanceof Button)) continue;

            (btnsLL.getChildAt(_i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendItemSelection(view, dialog, callback);
                }
            });

        }
        // Cancel dismisses without sending a message, so the callback cannot observe a cancel.
        dialog.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Posts arg1 as the clicked view's id and obj as its label text; for example, a Button
     * labelled X yields obj "X". A view that is not a Button sends an empty string, so callers
     * should match on arg1. The message is queued on the calling thread's Looper, so the callback
     * runs after the dialog is dismissed below.
     */
    public static boolean sendItemSelection(View view, Dialog dialog, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = view.getId();
        msg.obj =  "";
        if( view instanceof Button)
            msg.obj =  ((Button) view).getText().toString();

        handler.sendMessage(msg);

        dialog.dismiss();
        return(true);
    }
}
