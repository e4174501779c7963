/*
 * Paints its content description over the stretched image in fixed 14sp white text with a shadow,
 * and asks for enough width during measuring to fit that word. One paint, set up in the
 * constructor, serves both measuring and drawing, so the measured width and the drawn text always
 * agree in size.
 */
package widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * An image button whose image is a plain placeholder: it shows its word, the content description,
 * on its face, and is at least as wide as that word. White with a dark edge, the word reads on any
 * placeholder colour.
 */
public class WordImageButton extends ImageButton {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context) {
        this(context, null);
    }

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(3f, 0f, 0f, Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence word = getContentDescription();
        // Width is the text width plus one text size of margin, truncated, plus padding: text
        // 40px, size 28px and padding 8+8 give 84. It is set before super.onMeasure so the measure
        // takes it into account; with no word there is no minimum.
        setMinimumWidth(word == null ? 0 : (int) (paint.measureText(word.toString()) + paint.getTextSize()) + getPaddingLeft() + getPaddingRight());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word != null)
            canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
