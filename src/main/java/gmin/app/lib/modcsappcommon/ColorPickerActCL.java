/*
 * Builds its whole UI in code: a four-column GridLayout with one square Button per entry of
 * COLORS, each painted in its colour. A tap returns that colour to the caller through setResult
 * and finishes; nothing is stored here. The theme is picked from the caller's "thx" extra before
 * any view exists.
 */
package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import app.absence.ThemeUtils;
import gmin.app.reservations.dds2.free.R;

/**
 * Colour picker: a grid of swatches. In: "thx" (theme id, below 5 dark). Out: RESULT_OK with the
 * chosen colour in "cb"; Back gives RESULT_CANCELED.
 */
public class ColorPickerActCL extends Activity {

    /**
     * ARGB values shown in this order, filling five rows of four.
     */
    static final int[] COLORS = {
            0xFFE53935, 0xFFD81B60, 0xFF8E24AA, 0xFF5E35B1,
            0xFF3949AB, 0xFF1E88E5, 0xFF039BE5, 0xFF00ACC1,
            0xFF00897B, 0xFF43A047, 0xFF7CB342, 0xFFC0CA33,
            0xFFFDD835, 0xFFFFB300, 0xFFFB8C00, 0xFFF4511E,
            0xFF6D4C41, 0xFF757575, 0xFF546E7A, 0xFF000000 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setTheme runs before the grid is created so the views pick it up. When the extra is
        // missing, the default THEME_DARK goes through the same comparison.
        setTheme(getIntent().getIntExtra("thx", ThemeUtils.THEME_DARK) < ThemeUtils.THEME_LIGHT ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        setTitle(R.string.set_pick_colour);

        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(4);
        // 64 dp turned into pixels: at density 2.0 each swatch is 128 px square.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        for (final int color : COLORS) {
            Button swatch = new Button(this);
            swatch.setBackgroundColor(color);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = size;
            lp.height = size;
            // Margins are raw pixels and are not scaled by density.
            lp.setMargins(4, 4, 4, 4);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // color is the loop's final variable, so each swatch returns its own value.
                    setResult(RESULT_OK, new Intent().putExtra("cb", color));
                    finish();
                }
            });
            grid.addView(swatch, lp);
        }
        setContentView(grid);
    }
}
