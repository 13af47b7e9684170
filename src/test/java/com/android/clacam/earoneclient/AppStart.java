/*
 * Runs the app against the StandInServer as a user would first see it, then dumps what the home
 * screen shows, both as text and as a PNG image. It relies on AppTest to start the app and drive
 * the main looper.
 */
package com.android.clacam.earoneclient;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xdevel.earoneclient.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command, not a test: starts the stand-in server, then the app as Android does,
 * waits for the first screen and its chart covers to load, prints the texts it shows and writes
 * target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart extends AppTest {

    @Test
    public void startTheApp() throws Exception {
        start();
        // Drawables loaded from one resource share a constant state, so a cover whose state
        // matches this one still shows the error image.
        Drawable.ConstantState placeholder = activity.getDrawable(R.drawable.image_error).getConstantState();
        await("the home screen and its chart covers", () -> {
            RecyclerView chart = activity.findViewById(R.id.home_anchor_point).findViewById(R.id.rv_weekchartslist);
            TextView artist = view(R.id.featured_artist_textview1);
            return chart != null && chart.getChildCount() > 0 && artist.getText().length() > 0
                    && ((ImageView) chart.getChildAt(0).findViewById(R.id.song_cover)).getDrawable().getConstantState() != placeholder;
        });
        // Keeps running until any requests started after the covers loaded are answered too.
        idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts: " + shownTexts(view(R.id.anchor_point)));
        // The bitmap takes the laid-out size of the whole window; at xxhdpi each dp is three
        // pixels, so 411dp wide is 1233 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (OutputStream png = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
