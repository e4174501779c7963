/*
 * A CheckBox that carries a database row id, fixed at construction and read back by getRecordId.
 */
package gmin.app.reservations.dds2.free;

import android.content.Context;
import android.widget.CheckBox;

/**
 * A check box that carries the database id of the row it selects.
 */
public class IdCheckBox extends CheckBox
{
    /**
     * Final, so a box always refers to the row it was built for.
     */
    private final long recordId;

    public IdCheckBox(Context context, long recordId)
        {
        super(context);
        this.recordId = recordId;
        }

    public long getRecordId()
        {
        return recordId;
        }
}
