package com.jallevan.fingertrack;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stat.StatServer;

/**
 * The start, not a test: runs MainActivity under Robolectric, its host here, with the stat
 * stand-in serving, and saves what the screen shows as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Play {
    @Test
    public void start() throws Exception {
        StatServer stat = new StatServer(RuntimeEnvironment.getApplication().getString(R.string.stat_url),
                "Run further with Finger Track", "https://example.com/");
        open();
        idle(500);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        stat.stop();
    }
}
