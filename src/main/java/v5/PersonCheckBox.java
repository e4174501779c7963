/*
 * A check box whose public personId, set by the constructor, ties a ticked box back to one person.
 */
package v5;

import android.content.Context;
import android.widget.CheckBox;

/** A check box that carries the id of the person of its row. */
public class PersonCheckBox extends CheckBox {

    public long personId;

    public PersonCheckBox(Context context, long personId) {
        super(context);
        this.personId = personId;
    }
}
