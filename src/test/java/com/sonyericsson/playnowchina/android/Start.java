package com.sonyericsson.playnowchina.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The start (README: `mvn -B test -Dtest=Start`; not a test of the suite): the app starts from its
 * launcher icon as Android starts it, with the store server running; prints the texts of the screen
 * that shows and draws it into target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        AppHost.boot();
        Activity screen = AppHost.launch();
        View decor = screen.getWindow().getDecorView();
        List<String> texts = AppHost.texts(decor);
        System.out.println("The screen that shows: " + screen.getClass().getSimpleName()
                + (texts.isEmpty() ? ", no text" : ", its texts:"));
        for (String text : texts) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
