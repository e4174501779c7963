/*
 * Maps reminder codes to trigger times, labels and icons, and shows a dialog in which the user
 * picks one. Codes 1..6 mean a fixed lead time before the event (5, 15 or 30 minutes; 1, 2 or 4
 * hours), codes 7..10 mean the day before at 8:00, 11:00, 16:00 or 19:00, and -1 means no
 * reminder. showReminderDialog labels each listed button through reminderCodeForButton and
 * describeReminder. A click goes to onReminderButtonClicked, which sends the code and the button
 * text to the caller's Handler.Callback and dismisses the dialog.
 */
package app.absence;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import gmin.app.reservations.dds2.free.R;

import app.dialog.StyledDialog;

import java.util.Calendar;

public class ReminderDialog {

    // Calculate the reminder time for the given reminder code relative to the event start.
    // The 1d* codes (7..10) move to the previous day at a fixed hour.
    // Returns -1L when code represents "no reminder".
    public static long computeReminderTime(final int code, final long event_start_ts_millis) {
        Calendar ct = Calendar.getInstance();
        ct.setTimeInMillis(event_start_ts_millis);
        // Only the seconds are zeroed; the millisecond part of the start time is kept.
        ct.set(Calendar.SECOND, 0);

        // Example: a start of 14:37:42 with code 2 becomes 14:37:00, then 14:22:00 on the same
        // day. Calendar.add carries across midnight, so 00:10 with code 4 gives 23:10 on the
        // previous day.
        switch (code) {
            case 1:
                ct.add(Calendar.MINUTE, -5);
                break; //_5m
            case 2:
                ct.add(Calendar.MINUTE, -15);
                break; // _15m
            case 3:
                ct.add(Calendar.MINUTE, -30);
                break; // _30m
            case 4:
                ct.add(Calendar.MINUTE, -60);
                break; //_1h
            case 5:
                ct.add(Calendar.MINUTE, -120);
                break; //_2h
            case 6:
                ct.add(Calendar.MINUTE, -240);
                break; //_4h
            case 7:
                // Example: an event at 09:30 with code 7 yields 08:00 on the previous day; the
                // event's own time of day is replaced, not offset.
                ct.add(Calendar.DATE, -1);
                ct.set(Calendar.HOUR_OF_DAY, 8);
                ct.set(Calendar.MINUTE, 0);
                break;
            case 8:
                ct.add(Calendar.DATE, -1);
                ct.set(Calendar.HOUR_OF_DAY, 11);
                ct.set(Calendar.MINUTE, 0);
                break;
            case 9:
                ct.add(Calendar.DATE, -1);
                ct.set(Calendar.HOUR_OF_DAY, 16);
                ct.set(Calendar.MINUTE, 0);
                break;
            case 10:
                ct.add(Calendar.DATE, -1);
                ct.set(Calendar.HOUR_OF_DAY, 19);
                ct.set(Calendar.MINUTE, 0);
                break;
        }

        // -1 ignores the calendar and returns -1. Any other code outside 1..10 matches no case and
        // returns the start time with its seconds zeroed.
        if (code == -1)
            return -1;
        return ct.getTimeInMillis();
    }

    /** Returns a short user-facing label for a reminder code. */
    public static String describeReminder(final Context context, int code_id) {
        // Starts from the current time. For codes 7..10 only the resulting hour and minute are
        // read, so the one-day shift has no effect on the label.
        Calendar ct = Calendar.getInstance();
        ct.set(Calendar.SECOND, 0);
        switch (code_id) {
            case -1: return context.getString(R.string.text_No);
            case 1:  return "5 " + context.getString(R.string.text_unit_minutes);
            case 2:  return "15 " + context.getString(R.string.text_unit_minutes);
            case 3:  return "30 " + context.getString(R.string.text_unit_minutes);
            case 4:  return "1 " + context.getString(R.string.text_unit_hours);
            case 5:  return "2 " + context.getString(R.string.text_unit_hours);
            case 6:  return "4 " + context.getString(R.string.text_unit_hours);
            case 7: ct.add(Calendar.DATE, -1); ct.set(Calendar.HOUR_OF_DAY, 8); ct.set(Calendar.MINUTE, 0); break;
            case 8: ct.add(Calendar.DATE, -1); ct.set(Calendar.HOUR_OF_DAY, 11); ct.set(Calendar.MINUTE, 0); break;
            case 9: ct.add(Calendar.DATE, -1); ct.set(Calendar.HOUR_OF_DAY, 16); ct.set(Calendar.MINUTE, 0); break;
            case 10: ct.add(Calendar.DATE, -1); ct.set(Calendar.HOUR_OF_DAY, 19); ct.set(Calendar.MINUTE, 0); break;
            // Unknown codes, including 0, give an empty label.
            default: return "";
        }

        StringBuilder sb = new StringBuilder();
        // Example: code 9 gives the locale-formatted 16:00, a space, then the day-before text.
        sb.append(DateTimeFormats.formatHourMinute(context, ct.get(Calendar.HOUR_OF_DAY), ct.get(Calendar.MINUTE))).append(" ");
        sb.append(context.getString(R.string.text_rmd_dayBefore));
        return sb.toString();
    }

    /** Returns the theme-resolved clock icon for a reminder code. */
    public static int reminderIconRes(final Context context, final int code_id) {
        int attr;
        // -1 and any code not listed fall through to the default and get the "off" clock icon.
        switch (code_id) {
            case 1: attr = R.attr.ic_clock2_5m_drawable; break;
            case 2: attr = R.attr.ic_clock2_15m_drawable; break;
            case 3: attr = R.attr.ic_clock2_30m_drawable; break;
            case 4: attr = R.attr.ic_clock2_1h_drawable; break;
            case 5: attr = R.attr.ic_clock2_2h_drawable; break;
            case 6: attr = R.attr.ic_clock2_4h_drawable; break;
            case 7: attr = R.attr.ic_clock2_8am_drawable; break;
            case 8: attr = R.attr.ic_clock2_11am_drawable; break;
            case 9: attr = R.attr.ic_clock2_4pm_drawable; break;
            case 10: attr = R.attr.ic_clock2_7pm_drawable; break;
            default: return ThemeUtils.getAttrResId(context, R.attr.ic_clock2_off_drawable);
        }
        return ThemeUtils.getAttrResId(context, attr);
    }

    /**
     * Turns a button's view id from the reminder layout into the code used by the other methods.
     * Any id not listed, including the no-reminder button, yields -1.
     */
    static int reminderCodeForButton(final Context context, final int btn_id) {
        int code;
        switch (btn_id) {
            case R.id.rmd_5m:
                code = 1;
                break; //_5m
            case R.id.rmd_15m:
                code = 2;
                break; //_15m
            case R.id.rmd_30m:
                code = 3;
                break; //_30m
            case R.id.rmd_1h:
                code = 4;
                break; //_1h
            case R.id.rmd_2h:
                code = 5;
                break; //_2h
            case R.id.rmd_4h:
                code = 6;
                break; //_4h
            case R.id.rmd_1d8:
                code = 7;
                break;
            case R.id.rmd_1d11:
                code = 8;
                break;
            case R.id.rmd_1d16:
                code = 9;
                break;
            case R.id.rmd_1d19:
                code = 10;
                break;
            default:
                code = -1;
                break; // btn_normd, other
        }

        return code;
    }

    /**
     * v must be a Button, because its displayed text is copied into msg.obj while arg1 carries the
     * code. The Handler is bound to the calling thread's Looper, so the callback runs after this
     * method has dismissed the dialog. The method always returns true.
     */
    public static boolean onReminderButtonClicked(final View v, final Dialog dialog, Handler.Callback handler_callback) {
        Handler handler = new Handler(handler_callback);
        Message msg = new Message();
        msg.arg1 = reminderCodeForButton(v.getContext(), v.getId());
        msg.obj = ((Button)v).getText().toString();
        handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }
    //==============================================================================================
    public static void showReminderDialog(final Activity activity, String title
            , int dialogLayoutResource, int[] button_ids
            , final Handler.Callback handlerCallback) {

        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(dialogLayoutResource);
        dialog.setTitle(title);
        DateTimeFormats.setTitleStyle(dialog);
        dialog.setCancelable(true);

        dialog.show();

        // An id that is not present in the given layout is skipped by the null check, so one id
        // list can serve layouts that show only some of the options.
        for (int ix=0; ix<button_ids.length; ix++) {
            final int button_id = button_ids[ix];
            Button reminder_button = (Button)dialog.findViewById(button_id);

            if (reminder_button != null) {
                // The label comes from the same code the click will report, so the text sent in
                // msg.obj matches the code in arg1.
                reminder_button.setText(describeReminder(activity, reminderCodeForButton(activity, button_id)));
                reminder_button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onReminderButtonClicked(v, dialog, handlerCallback);
                    }
                });
            }
        }

        // Cancelling dismisses the dialog without sending any message.
        ImageButton cancel_dialog_btn = (ImageButton) dialog.findViewById(R.id.dlg_cancel_btn);
        cancel_dialog_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
