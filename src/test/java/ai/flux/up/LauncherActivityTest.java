package ai.flux.up;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Rule public final ReleaseServer servers = new ReleaseServer();

    private static String screen(Activity activity) {
        return ReleaseServer.texts(activity.getWindow().getDecorView());
    }

    @Test public void startsAndShowsTheCatalog() throws Exception {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ReleaseServer.until(() -> screen(activity).contains("Каталог обновлён"));
        String shown = screen(activity);
        System.out.println(shown);
        assertTrue(shown.contains("Flux Store") && shown.contains("Показывать тестовые версии") && shown.contains("Обновить каталог"));
    }
}
