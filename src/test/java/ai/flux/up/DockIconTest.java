/*
 * Draws DockIcon into 48×48 bitmaps with native graphics. It checks that an unknown kind gives a
 * grid and that each named kind gives a picture that is neither blank nor that grid.
 */
package ai.flux.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DockIconTest {
    private static Bitmap draw(String kind) {
        DockIcon icon = new DockIcon(RuntimeEnvironment.getApplication(), kind, Color.WHITE);
        // Laid out at the bitmap's size before drawing.
        icon.layout(0, 0, 48, 48);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test public void drawsEachKindAndAGridForAnyOther() {
        Bitmap blank = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Bitmap grid = draw("other");
        // A square's left edge at grid unit 4 is stroked; the gap between the squares at 12 is not.
        assertNotEquals(0, Color.alpha(grid.getPixel(8, 12)));
        // An alpha of 0 means nothing was painted at the centre pixel.
        assertEquals(0, Color.alpha(grid.getPixel(24, 24)));
        for (String kind : new String[]{"chat", "images", "workspace", "profile"}) {
            Bitmap icon = draw(kind);
            assertFalse(kind, icon.sameAs(blank));
            // The named kinds are compared only with the blank bitmap and the grid, never with
            // each other.
            assertFalse(kind, icon.sameAs(grid));
        }
    }
}
