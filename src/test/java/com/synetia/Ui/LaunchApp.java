/*
 * Launches the landing screen under Robolectric with native graphics, so the decor view can be
 * drawn into a real bitmap. It then writes a screenshot and prints the texts of the views that are
 * shown. It asserts nothing, so it fails only on exceptions, such as a missing target folder.
 */
package com.synetia.Ui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches LandingView as Android launches its launcher activity,
 * runs the main looper for a few seconds, writes target/screen.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        LandingView view = Robolectric.buildActivity(LandingView.class).setup().visible().get();
        // Thirty rounds of 100 ms of looper time, each followed by a 100 ms real sleep, give about
        // 3 s for scheduled and background work to finish.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = view.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out to a nonzero width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png; visible texts:");
        printTexts(root);
    }

    /**
     * Walks the view tree depth first and stops at any view that is not shown, so hidden subtrees
     * print nothing.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty text falls back to its hint in brackets, which prints [null] when there is
            // no hint either.
            System.out.println("  " + (t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]"));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
