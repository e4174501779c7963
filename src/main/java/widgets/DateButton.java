/*
 * A button that only adds a public isToday flag, set by its constructor.
 */
package widgets;

import android.app.Activity;
import android.widget.Button;

/**
 * One column header of the date bar; isToday marks the column of today.
 */
public class DateButton extends Button {

    public boolean isToday;

    public DateButton(Activity activity, boolean isToday) {
        super(activity);
        this.isToday = isToday;
    }
}
