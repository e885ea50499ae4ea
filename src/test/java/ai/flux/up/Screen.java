/*
 * Test helpers over Robolectric's main looper. until pumps it until a condition holds, and texts
 * flattens a window into one line per TextView. find and the click methods tap the n-th view whose
 * text starts with a prefix, then run what the tap posted.
 */
package ai.flux.up;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowDialog;

/** Reads and taps what a screen or its latest dialog shows. */
final class Screen {
    private Screen() {}

    /** Runs the main looper until the condition holds, as the app's workers post their results there. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Idles the looper and then tests the condition, every 10 ms for at most ten seconds,
        // before failing with Timed out.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out");
    }

    /** The texts of a view tree, in screen order. */
    private static List<TextView> texts(View view, List<TextView> found) {
        // Buttons and switches are TextViews too. The walk is depth-first, parent before children.
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Every text that a window shows, one per line. */
    static String texts(View root) {
        // Each text ends in a newline, so a tree without text views gives "" and tests can match
        // whole lines.
        return texts(root, new ArrayList<>()).stream().map(view -> view.getText() + "\n").collect(Collectors.joining());
    }

    static String of(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The latest dialog's texts, or "" when none is showing. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The index-th view of a window whose text starts with a prefix. */
    static TextView find(View root, String prefix, int index) {
        return texts(root, new ArrayList<>()).stream().filter(view -> view.getText().toString().startsWith(prefix))
                .collect(Collectors.toList()).get(index);
    }

    static void click(Activity activity, String prefix, int index) {
        find(activity.getWindow().getDecorView(), prefix, index).performClick();
        // Runs the work the click posted before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, String prefix) {
        click(activity, prefix, 0);
    }

    static void clickInDialog(String prefix) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), prefix, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
