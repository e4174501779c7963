/*
 * Fills five payment TextViews of the given Activity (total, discount, advance, remaining amount
 * and deposit) from the amounts passed in, and blanks any label whose value is zero. Each amount
 * picks two-decimal or whole-number formatting on its own, and the discount line also shows its
 * share of the total as a percentage.
 */
package app.absence;

import android.app.Activity;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

public class PriceLabelUpdater {
    /**
     * A zero amount blanks its label. Whole amounts print
     * without decimals and others with two, e.g. 12.5 with "EUR" gives "    12.50  EUR": the
     * format's space plus the space prepended to the currency.
     */
    public void updatePriceLabels(Activity context, String curr_s, double totalPrice_f, double discount_f, double advPayment_f, double deposit_f){
        String price_s;
        String currency_s = " " + curr_s;
        String total_s = "    %.2f %s";
        // A nonzero remainder modulo 1 means a fraction: 12.5 prints as 12.50 and 12.0 as 12.
        if( (totalPrice_f % 1) != 0)
            total_s = "    %.2f %s";
        else
            total_s = "    %.0f %s";

        if (totalPrice_f == 0)
        {
            ((TextView) context.findViewById(R.id.total_price_tv)).setText("");
        }
        else {
            ((TextView) context.findViewById(R.id.total_price_tv)).setText( String.format(total_s, totalPrice_f, currency_s));
        }

        if( discount_f != 0) {

            // The percentage of the total is capped at 100 and shown with one decimal only when it
            // has a fraction. Example: a discount of 5 on a total of 40 gives 12.5 and the label (
            // 12.5% )    5  EUR. With a zero total, a positive discount makes the division
            // infinite, and the cap turns that into 100.
            double perc = discount_f * 100 / totalPrice_f;
            if( perc > 100)
                perc = 100;

            double p = (perc % 1);
            if( p != 0) {
                price_s = "( " + String.format( "%.1f", perc) + "% )";
            }
            else
                price_s = "( " + String.format( "%.0f", perc) + "% )";

            if( (discount_f % 1) != 0)
                total_s = "    %.2f %s";
            else
                total_s = "    %.0f %s";

            price_s += String.format( total_s, discount_f, currency_s);
            ((TextView) context.findViewById(R.id.pay_discount_tv)).setText( price_s);
        }
        else
            ((TextView) context.findViewById(R.id.pay_discount_tv)).setText( "");

        price_s = "";
        if( advPayment_f == 0)
            ((TextView) context.findViewById(R.id.pay_advance_tv)).setText( price_s);
        else {
            price_s = "";
            if( (advPayment_f % 1) != 0)
                total_s = "    %.2f %s";
            else
                total_s = "    %.0f %s";

            ((TextView) context.findViewById(R.id.pay_advance_tv)).setText( String.format( total_s, advPayment_f, currency_s));
        }

        // The remainder subtracts discount and advance from the total but not the deposit, e.g.
        // 100 - 10 - 20 = 70 shows as     70  EUR; a negative remainder is still printed.
        double rest_f = totalPrice_f - discount_f - advPayment_f;
        if( rest_f == 0.0f)
            ((TextView) context.findViewById(R.id.pay_rest_tv)).setText( "");
        else {
            if ((rest_f % 1) != 0)
                total_s = "    %.2f %s";
            else
                total_s = "    %.0f %s";

            ((TextView) context.findViewById(R.id.pay_rest_tv)).setText( String.format( total_s, rest_f, currency_s));
        }

        if( deposit_f == 0)
            ((TextView) context.findViewById(R.id.pay_deposit_tv)).setText( "");
        else {
            if ((deposit_f % 1) != 0)
                total_s = "    %.2f %s";
            else
                total_s = "    %.0f %s";

            ((TextView) context.findViewById(R.id.pay_deposit_tv)).setText( String.format( total_s, deposit_f, currency_s));
        }
    }
}
