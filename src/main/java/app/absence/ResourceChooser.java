/*
 * Builds a StyledDialog, fills its list layout with one button per available resource from
 * ServiceRepository.getAll, and shows it. Each button's listener captures its own resource id,
 * posts it to the caller's callback and closes the dialog, while the cancel button only closes it.
 * Resources whose available column is 0 are skipped; a missing value counts as available.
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

import java.util.ArrayList;

import app.dialog.StyledDialog;
import gmin.app.reservations.dds2.free.R;

/**
 * Lists the available resources as buttons in their own colours. Tapping one sends that
 * resource's id as a Long in msg.obj; built like ServantSelectDialog.
 */
public class ResourceChooser {

    public static void showResourceChooser(Activity activity, DatabaseHelper dbHelper,
                                           final Handler.Callback onResourceSelected) {
        final Dialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.cu_group_select_dialog);
        dialog.setTitle(activity.getResources().getText(R.string.text_smsResource));
        DateTimeFormats.setTitleStyle(dialog);
        dialog.setCancelable(true);

        ArrayList<AppointmentRecord> resources = ServiceRepository.getAll(activity, dbHelper);
        // With no resources at all the method returns before show, so nothing appears and the
        // callback never runs; if every resource is unavailable, the dialog still opens with an
        // empty list.
        if (resources == null || resources.size() == 0)
            return;
        LinearLayout itemsLl = (LinearLayout) dialog.findViewById(R.id.items_list_ll);
        // Clears any item views the layout file holds before the buttons are added.
        itemsLl.removeAllViews();
        // One LayoutParams object is shared by every button added below.
        LinearLayout.LayoutParams llItem = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Side margins are 60% and the bottom margin 52% of dialog_layout_margin; 20 px gives 12
        // px sides and, after the int cast, a 10 px bottom.
        llItem.leftMargin = llItem.rightMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.6F);
        llItem.bottomMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.52F);
        for (AppointmentRecord rec : resources) {
            Integer available = rec.getValues().getAsInteger(activity.getString(R.string.tc_res_available));
            // The value is unboxed only after the null check, so a NULL available column does not
            // throw.
            if (available != null && available == 0)
                continue;
            // Copied into a final local so each click listener keeps the id of its own resource.
            final long resourceId = rec.getId();
            Integer color = rec.getValues().getAsInteger(activity.getString(R.string.tc_res_color));
            Integer textColor = rec.getValues().getAsInteger(activity.getString(R.string.tc_res_textcolor));
            Button button = new Button(activity);
            ThemeUtils.applyTextAppearance(activity, button, R.style.dialog_menu_item_style);
            // -1 (white) means "no colour": the default drawable with white text, as on the search screen.
            if (color == null || color == Color.WHITE) {
                button.setBackgroundResource(R.drawable.resource_slctr_ds);
                button.setTextColor(Color.WHITE);
            } else {
                button.setBackgroundColor(color);
                // A coloured resource without a text colour falls back to white text.
                button.setTextColor(textColor == null ? Color.WHITE : textColor);
            }
            // A long short name stays on one line and ends with an ellipsis.
            button.setSingleLine();
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setText(rec.getValues().getAsString(activity.getString(R.string.tc_res_shortName)));
            button.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = new Message();
                    // obj is a Long, so receivers must cast it to Long, not Integer.
                    msg.obj = Long.valueOf(resourceId);
                    // Delivery goes through the current thread's Looper, so the callback runs
                    // after this click handler, and the dismiss below it, have finished.
                    new Handler(onResourceSelected).sendMessage(msg);
                    dialog.dismiss();
                }
            });
            itemsLl.addView(button, llItem);
        }
        ((ImageButton) dialog.findViewById(R.id.srvc_sel_dialog_cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
