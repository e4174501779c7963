/*
 * Paints a bar as a polygon: draw rebuilds the outline for the current size and clips to it, so
 * the background and onDraw's fill and border stay inside one shape. onDraw reads the shared
 * outline field, so it relies on draw having built it earlier in the same pass.
 */
package widgets;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.widget.Button;

/**
 * A reservation bar of the calendar grid. It is filled from the group's high colour down to its
 * low colour and framed in the border colour; a cut end is drawn as a point. While pressed, the
 * group's selector drawable shows through the same outline.
 */
public class AppointmentButton extends Button {

    public long reservationId;

    private final ButtonShape shape;
    private final float scale;
    private final int bgColor;
    private final int groupColor;
    private final int borderColor;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();

    public AppointmentButton(Activity activity, long reservationId, ButtonShape shape, int width, int height, float scale,
                             int bgColor, int groupColor, int borderColor, int selectorRes) {
        super(activity);
        this.reservationId = reservationId;
        this.shape = shape;
        this.scale = scale;
        this.bgColor = bgColor;
        this.groupColor = groupColor;
        this.borderColor = borderColor;

        // Both the TextView and the View minimums are zeroed, along with the padding, so bars
        // smaller than a default button keep the exact size set below.
        setMinWidth(0);
        setMinHeight(0);
        setMinimumWidth(0);
        setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
        // A positive selectorRes is taken as a drawable id; otherwise there is no background at
        // all.
        if (selectorRes > 0)
            setBackgroundResource(selectorRes);
        else
            setBackground(null);
        setWidth(width);
        setHeight(height);

        fillPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        // Example: scale 2 gives a 1-pixel border, and scale 0.5 gives a 4-pixel one.
        borderPaint.setStrokeWidth(Math.max(1f, 2f / scale));
    }

    private void buildOutline(int w, int h) {
        // Example: w 100 and h 40 give cut 16, so a left cut runs (16,0), (100,0), (100,40),
        // (16,40) and then to the point (0,20); with w 20 the cut is capped at 10.
        float cut = h * 0.4f;
        if (cut > w / 2f)
            cut = w / 2f;
        boolean left = shape == ButtonShape.SQUARE_LEFT_CUT || shape == ButtonShape.SQUARE_LR_CUT;
        boolean right = shape == ButtonShape.SQUARE_RIGHT_CUT || shape == ButtonShape.SQUARE_LR_CUT;

        outline.reset();
        outline.moveTo(left ? cut : 0, 0);
        outline.lineTo(right ? w - cut : w, 0);
        if (right)
            outline.lineTo(w, h / 2f);
        outline.lineTo(right ? w - cut : w, h);
        outline.lineTo(left ? cut : 0, h);
        if (left)
            outline.lineTo(0, h / 2f);
        outline.close();
    }

    @Override
    public void draw(Canvas canvas) {
        buildOutline(getWidth(), getHeight());
        canvas.save();
        // the selector background and the fill share the bar's outline
        canvas.clipPath(outline);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isPressed()) {
            // The gradient spans the current height, so it is rebuilt on each unpressed draw.
            fillPaint.setShader(new LinearGradient(0, 0, 0, getHeight(), bgColor, groupColor, Shader.TileMode.CLAMP));
            canvas.drawPath(outline, fillPaint);
        }
        canvas.drawPath(outline, borderPaint);
        super.onDraw(canvas);
    }
}
