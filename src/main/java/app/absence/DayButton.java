/*
 * Adds three public date fields to a Button; the constructor sets them, and nothing here checks
 * their range or ties them to the button's label.
 */
package app.absence;

import android.content.Context;
import android.widget.Button;

/**
 * A day cell of the date picker; carries the date it stands for (month zero-based).
 */
public class DayButton extends Button {

    public int year;
    public int month;
    public int day;

    public DayButton(Context context, int year, int month, int day) {
        super(context);
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
