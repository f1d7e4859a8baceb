/*
 * The host's part of starting the app. On a device Android launches Main; here Robolectric does:
 * this launches the manifest's launcher activity at phone size, lets the library load finish,
 * saves a picture of the screen to target/screen.png and prints where. It is kept out of the test
 * run by its name; the README gives its command.
 */
package dev.jalledor.cinema;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        View screen = Host.main().getWindow().getDecorView();
        Host.later(1000);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app's screen is in " + file);
    }
}
