/*
 * Shows a cancelable styled dialog that lists every record returned by EmployeeDb.loadAllBasic as
 * a full-width button, optionally with an "All" button first, and reports the user's pick back to
 * the caller. showGroupSelectDialog builds the rows and wires each click to
 * reportSelectionAndDismiss. That method posts a Message whose obj is the chosen id as a Long (-1
 * for "All") to the supplied Handler.Callback, then closes the dialog. Thin grey buttons are
 * inserted between the rows as separator lines. The cancel image button only dismisses the dialog,
 * so no message is sent in that case.
 */
package app.absence;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import gmin.app.reservations.dds2.free.R;

import app.dialog.StyledDialog;

public class GroupSelectDialog {

    //==================================================================================
    // GROUP SELECTION DIALOG
    //==================================================================================
    public static void showGroupSelectDialog(final DatabaseHelper db_helper, final View parentView, String dialogTitle, final boolean enableAll, final Handler.Callback handler_callback)
    {
        // Declared final so the anonymous click listeners created below can dismiss this same
        // dialog.
        final StyledDialog dialog = new StyledDialog(parentView.getContext(), R.style.custom_dialog_style);

        //Properties
        int dialogLayoutResource = R.layout.cu_group_select_dialog;
        dialog.setContentView(dialogLayoutResource);
        dialog.setTitle(dialogTitle);
        DateTimeFormats.setTitleStyle(dialog);
        dialog.setCancelable(true);

        dialog.show();

        //==========================================================================================
        Resources res = parentView.getContext().getResources();
        // Layout shared by every selectable row (the "All" row and each employee row): full width,
        // wrapped height, and the same margin on all four sides.
        LinearLayout.LayoutParams service_layout_pars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        service_layout_pars.setMargins(res.getDimensionPixelSize(R.dimen.dialog_btn_margin), res.getDimensionPixelSize(R.dimen.dialog_btn_margin), res.getDimensionPixelSize(R.dimen.dialog_btn_margin), res.getDimensionPixelSize(R.dimen.dialog_btn_margin));

        // Header separator: a full-width strip whose height is the thin border width, inset on the
        // left and right, with a top margin and no bottom margin.
        LinearLayout.LayoutParams services_header_layout_pars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, parentView.getContext().getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        services_header_layout_pars.setMargins(parentView.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), parentView.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), parentView.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);

        // Separator added after each row. It has the same thin height and side inset as the header
        // but no vertical margins, so it sits flush against the rows around it.
        LinearLayout.LayoutParams service_item_layout_pars = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, parentView.getContext().getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        service_item_layout_pars.setMargins(parentView.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0, parentView.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 0);

        ((LinearLayout)dialog.findViewById(R.id.items_list_ll)).removeAllViews();

        //head border
        Button group_head_border_btn = new Button(parentView.getContext());
        // A plain Button filled with a translucent grey acts only as a divider line; it never gets
        // a click listener.
        group_head_border_btn.setBackgroundColor(0x77AAAAAA);

        ((LinearLayout)dialog.findViewById(R.id.items_list_ll)).addView(group_head_border_btn, services_header_layout_pars);

        // With enableAll the first row is "All". Choosing it reports -1 instead of a record id, so
        // any callback used with enableAll must treat -1 as the "every employee" choice.
        if (enableAll) {
            Button group_all_btn = new Button(parentView.getContext());
            ThemeUtils.applyTextAppearance(dialog.getContext(), group_all_btn, R.style.common_items_dlg_btn_5m_style);
            group_all_btn.setBackgroundResource(R.drawable.td_row_selector);

            group_all_btn.setMinWidth(parentView.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
            group_all_btn.setSingleLine();
            group_all_btn.setEllipsize(TextUtils.TruncateAt.END);
            group_all_btn.setMinHeight(res.getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
            group_all_btn.setPadding(res.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), res.getDimensionPixelSize(R.dimen.dialog_btn_padding), res.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), res.getDimensionPixelSize(R.dimen.dialog_btn_padding));
            group_all_btn.setText(res.getString(R.string.text_All));
            group_all_btn.setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight));
            // The icon is looked up through a theme attribute, so its drawable follows the
            // dialog's current theme.
            group_all_btn.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getAttrResId(parentView.getContext(), R.attr.ic_listlen_all_drawable), 0, 0, 0);

            group_all_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // -1 is the value reported for the "All" row.
                    reportSelectionAndDismiss(v, dialog, handler_callback, -1);
                }
            });

            ((LinearLayout) dialog.findViewById(R.id.items_list_ll)).addView(group_all_btn, service_layout_pars);

            Button group_item_all_border_btn = new Button(parentView.getContext());
            group_item_all_border_btn.setBackgroundColor(0x77AAAAAA);

            ((LinearLayout)dialog.findViewById(R.id.items_list_ll)).addView(group_item_all_border_btn, service_item_layout_pars);
        }

        // Each record adds one button and one separator, in the order loadAllBasic returns them.
        // If the result is empty, the list holds only the header divider, plus the "All" row and
        // its divider when enableAll is set.
        for (AppointmentRecord group_item : EmployeeDb.loadAllBasic(parentView.getContext(), db_helper)) {

            // Copied into a final local so each row's listener reports its own record's id, not
            // the last one in the loop.
            final long id = group_item.getId();
            String owner_name = group_item.getValues().getAsString(res.getString(R.string.tc_emp_label));
            // The label column is used when it is non-empty; otherwise the surname and name are
            // joined. For example, surname "S" and name "N" give "S N", while an empty surname
            // gives just "N" with no leading space.
            if (owner_name.isEmpty()) {
                owner_name = group_item.getValues().getAsString(res.getString(R.string.tc_emp_surname));
                if(!owner_name.isEmpty())
                    owner_name += " ";

                owner_name += group_item.getValues().getAsString(res.getString(R.string.tc_emp_name));
            }

            Button group_item_btn = new Button(parentView.getContext());
            ThemeUtils.applyTextAppearance(dialog.getContext(), group_item_btn, R.style.common_items_dlg_btn_5m_style);
            group_item_btn.setBackgroundResource(R.drawable.td_row_selector);

            group_item_btn.setMinWidth(parentView.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
            group_item_btn.setSingleLine();
            group_item_btn.setEllipsize(TextUtils.TruncateAt.END);
            group_item_btn.setMinHeight(res.getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
            int h_pad = res.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight);
            int v_pad = res.getDimensionPixelSize(R.dimen.dialog_btn_padding);
            group_item_btn.setPadding(h_pad, v_pad, h_pad, v_pad);
            group_item_btn.setText(owner_name);
            group_item_btn.setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight));
            // Employee rows use a different theme icon from the "All" row, so the two kinds of row
            // can be told apart.
            group_item_btn.setCompoundDrawablesWithIntrinsicBounds(ThemeUtils.getAttrResId(parentView.getContext(), R.attr.ic_employee_drawable), 0, 0, 0);

            group_item_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reports the id captured for this row.
                    reportSelectionAndDismiss(v, dialog, handler_callback, id);
                }
            });

            ((LinearLayout)dialog.findViewById(R.id.items_list_ll)).addView(group_item_btn, service_layout_pars);

            Button group_item_border_btn = new Button(parentView.getContext());
            group_item_border_btn.setBackgroundColor(0x77AAAAAA);

            ((LinearLayout)dialog.findViewById(R.id.items_list_ll)).addView(group_item_border_btn, service_item_layout_pars);
        }

        // Cancelling only dismisses the dialog; the callback gets no message, so a caller that
        // waits for a selection must not expect one.
        ImageButton cancel_sel_dialog_btn = (ImageButton)dialog.findViewById(R.id.srvc_sel_dialog_cancel_btn);
        cancel_sel_dialog_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Wraps the callback in a new Handler bound to the calling thread's Looper and queues one
     * Message whose obj is the id boxed as a Long. The callback therefore runs later from the
     * message queue, after dismiss has already been called. The method always returns true.
     */
    public static boolean reportSelectionAndDismiss(View v, Dialog dialog, Handler.Callback handler_callback, final long id) {
        Handler group_select_handler = new Handler(handler_callback);
        Message msg = new Message();
        msg.obj = new Long(id);
        group_select_handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

}
