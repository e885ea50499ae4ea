/*
 * Starts LauncherActivity on a 400×800 dp xhdpi screen without a ReleaseServer rule, so its
 * requests go to whichever servers answer the hosts. It waits out the catalog load and the update
 * check, prints the window and dialog texts, and writes the rendered window to target/screen.png.
 */
package ai.flux.up;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: does the host's part, as Android starts the app's launcher activity,
 * against the stand-in servers (stubs/serve), then prints the screen's texts and saves
 * target/screen.png. The test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        Screen.until(() -> !Screen.of(activity).contains("Загружаем каталог…"));
        // Gives the update check a moment, then runs what it posted.
        Thread.sleep(1000);
        // One more looper pass runs anything posted during the pause.
        Screen.until(() -> true);
        System.out.println("== LauncherActivity\n" + Screen.of(activity) + "== Dialog\n" + Screen.dialog());
        // The decor view's size comes from the qualifiers in @Config.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
