/*
 * Builds a cancelable popup that lists a resource's price entries as buttons and reports the
 * chosen entry's id through a Handler callback. showPaymentUnitsDialog returns at once unless
 * payment units are enabled in configuration. Otherwise it titles the dialog from the resource
 * record, loads the price entries through PriceDao, and adds one styled button plus a thin
 * separator for each entry. A tap calls sendSelectedId, which posts the entry id and dismisses the
 * dialog; cancel only dismisses.
 */
package app.absence;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;

import app.dialog.StyledDialog;

public class PaymentUnitDialogs {
    public static void showPaymentUnitsDialog(final long resId, final Context context,
                                              final DbSetup dbSetup, final DatabaseHelper databaseHelper,
                                              final Handler.Callback callback) {

        final String enabledUnits = dbSetup.getConfigValue(context.getString(R.string.appCfg_paymentUnits));
        // In this case no dialog is built and the callback receives no message.
        if( enabledUnits == null || enabledUnits.isEmpty())
            return; // payment units not enabled in configuration

        final StyledDialog dialog = new StyledDialog(context,R.style.custom_dialog_style);
        dialog.setContentView(R.layout.total_price_popup);

        // Styling of dialog at run time
        DateTimeFormats.setTitleStyle(dialog);



        // Set Dialog title
        dialog.setCancelable(true);
        ContentValues resRec = ServiceRepository.get(resId, context, databaseHelper);
        // Falls back to the bare label when the record is missing or has no short name. Otherwise
        // a short name X gives the title "X / " followed by the label.
        if(resRec != null && resRec.containsKey(context.getString(R.string.tc_res_shortName)))
            dialog.setTitle( resRec.getAsString(context.getString(R.string.tc_res_shortName)) + " / " +
                    context.getString(R.string.text_ChargeTypeC) );
        else
            dialog.setTitle(context.getString(R.string.text_ChargeTypeC));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(lp);

        // One params object is shared by every entry button: full width, wrapped height, and the
        // same margin on all four sides.
        final LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        lparams.setMargins(
                context.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ),
                context.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ),
                context.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ),
                context.getResources().getDimensionPixelSize( R.dimen.dialog_btn_margin ) );

        // The separator's height is the thin-frame border width, and its side margins equal the
        // buttons' horizontal padding.
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        separatorParams.setMargins(context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0,
                context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0);

        // add payment unit buttons to dialog
        ((LinearLayout) dialog.findViewById(R.id.payment_units_ll)).removeAllViews();
        // Buttons appear in the order of the returned list. An empty list gets the placeholder
        // below instead of buttons.
        final ArrayList<AppointmentRecord> cpRulesIdsNames = PriceDao.loadPrices(resId, context, databaseHelper);
        for (int _i = 0; _i < cpRulesIdsNames.size(); _i++) {

            // The id is captured by the click listener, which is how the selection reaches
            // sendSelectedId.
            final long itemId = cpRulesIdsNames.get( _i ).getId();
            Button btn = new PaymentUnitButton(context,itemId);

            ThemeUtils.applyTextAppearance(context, btn, R.style.dataForm_labelStyle);
            btn.setMinWidth(context.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
            btn.setSingleLine();
            btn.setTextColor(ThemeUtils.getAttrColor(context, R.attr.textWhiteColor));
            btn.setPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            btn.setBackgroundResource(R.drawable.td_row_selector);
            // The button label is the entry's name column from its stored values.
            btn.setText( cpRulesIdsNames.get( _i ).getValues().getAsString(context.getString(R.string.tc_rp_name)) );
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendSelectedId(itemId, dialog, callback);
                }
            });

            ((LinearLayout) dialog.findViewById(R.id.payment_units_ll)).addView(btn, lparams);

            // add separator
            Button separator = new Button( context );
            // A separator follows every entry, including the last one.
            separator.setBackgroundColor(0x77AAAAAA );
            ((LinearLayout) dialog.findViewById(R.id.payment_units_ll)).addView(separator, separatorParams);
        }
        // With no entries, the list shows a single placeholder with the separator's colour and
        // height, widened to the item-button minimum width. It has no click listener.
        if( cpRulesIdsNames.size() == 0 ) {

            // add empty placeholder button to dialog
            Button btn = new Button(context);
            btn.setBackgroundColor(0x77AAAAAA);
            btn.setMinimumWidth(context.getResources().getDimensionPixelSize( R.dimen.dialog_itemBtn_minWidth));

            ((LinearLayout) dialog.findViewById(R.id.payment_units_ll)).addView(btn, separatorParams);
        }

        // respond to cancel button
        View btn_cancel = dialog.findViewById(R.id.cancel_btn);
        // Cancel dismisses without posting, so the callback gets no message for it.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    static class PaymentUnitButton extends Button {

        public PaymentUnitButton(Context context, long itemId ) {
            super(context);
        }
    }

    /**
     * Sets only msg.obj, the selected id boxed as a Long, so arg1 and arg2 keep their default 0.
     * sendMessage queues the message on the current Looper, so it is delivered after the dialog is
     * dismissed.
     */
    public static boolean sendSelectedId(long idValue, Dialog dialog, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message msg = new Message();

        msg.obj = new Long( idValue);

        handler.sendMessage(msg);

        dialog.dismiss();
        return(true);
    }

}
