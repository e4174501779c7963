/*
 * A button carrying two public fields: a reservation id fixed by the constructor and a selected
 * flag that starts false.
 */
package widgets;

import android.app.Activity;
import android.widget.Button;

/**
 * One entry of the cache strip: the reservation it stands for and whether it is the selected one.
 */
public class CacheButton extends Button {

    public long reservationId;

    public boolean selected = false;

    public CacheButton(Activity activity, long reservationId) {
        super(activity);
        this.reservationId = reservationId;
    }
}
