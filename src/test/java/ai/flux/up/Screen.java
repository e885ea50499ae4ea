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

import org.robolectric.shadows.ShadowDialog;

/** Reads and taps what a screen or its latest dialog shows. */
final class Screen {
    private Screen() {}

    /** Runs the main looper until the condition holds, as the app's workers post their results there. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out");
    }

    /** Every text that a view tree shows, one per line. */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    static String of(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The latest dialog's texts, or "" when none is showing. */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The views whose text starts with a prefix, in screen order. */
    static List<View> find(View view, String prefix, List<View> found) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), prefix, found);
        }
        return found;
    }

    /** Taps the index-th view whose text starts with a prefix. */
    static void click(View root, String prefix, int index) {
        find(root, prefix, new ArrayList<>()).get(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, String prefix) {
        click(activity.getWindow().getDecorView(), prefix, 0);
    }

    static void clickInDialog(String prefix) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), prefix, 0);
    }
}
