package com.drariria.drariria;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drariria.drariria.Activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test of its own: the README's start command. It brings MainActivity up against the server
 * stand-in, lets it fetch its data, and draws the screen to target/main-activity.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

    @Test
    public void startMainActivity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> AppDataManager.getInstance().getCategoryNames(main) != null);
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("MainActivity is up against " + server.url() + "; categories: "
                + AppDataManager.getInstance().getCategoryNames(main));
    }
}
