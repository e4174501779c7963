/*
 * defaultEditable is a non-final static, so any assignment to it changes the value for every later
 * reader.
 */
package app.absence;

/**
 * Default of the reservation column tc_rsv_price_editable: the price is calculated.
 */
public class PriceFlags
{
    public static int defaultEditable = PriceMode.AUTO;
}
