/*
 * Starts the main activity under Robolectric with native graphics and lets its queued work finish.
 * It then forces a full-size layout of the window, paints it into a bitmap and saves that bitmap
 * as a PNG file.
 */
package gmin.app.reservations.dds2.free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's "start" command: starts the main screen on the demo data that the first start
 * seeds and writes a picture of its window to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ScreenshotExample {

    @Test
    public void writeMainScreenPng() throws Exception {
        // AsyncTasks run inline on the calling thread, so their results are already in the views
        // before anything is drawn.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CsAppMl22Activity main = Robolectric.buildActivity(CsAppMl22Activity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // A second pass advances the clock 100 ms so that delayed posts also run.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        View root = main.getWindow().getDecorView();
        // 360x640 dp at xxhdpi's 3x density gives 1080x1920 pixels.
        int w = 1080, h = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        // The build.dir system property picks the folder; without it, the path is relative to the
        // working directory.
        File out = new File(System.getProperty("build.dir", "target"), "main-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }
}
