/*
 * A button that only adds a public resourceId, set from its constructor argument.
 */
package widgets;

import android.content.Context;
import android.widget.Button;

/**
 * One resource (row) button of the left bar or the resource list.
 */
public class ServiceButton extends Button {

    public long resourceId;

    public ServiceButton(Context context, long resourceId) {
        super(context);
        this.resourceId = resourceId;
    }
}
