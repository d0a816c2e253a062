package com.jalvalia.traffictheorytest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, run with mvn -q test -Dtest=AppStart: launches the app against the backend stand-in,
 * prints what it shows and stored, and saves a screenshot to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Starting waits for the downloads, so the printed counts are the full stored set.
        ActivityMain main = AppDriver.start().get();
        APIIntDB db = new APIIntDB(main);
        System.out.println("Title: " + main.getTitle());
        System.out.println("Questions stored: " + db.getQuestionMap().size() + ", images stored: " + db.getImageMap().size());

        View root = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come only from the NATIVE graphics mode set on the class.
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so run from the project root to write
        // into target.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-start.png");
    }
}
