package studio.dordevan.boloflow;

import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import studio.dordevan.boloflow.host.HostKeyStore;

/**
 * The README's start example: launches BoloFlow's MainActivity under Robolectric, takes it past
 * the first-launch Welcome card and Tour with Back, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() {
        HostKeyStore.install();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.idle();
        View screen = a.getWindow().getDecorView();
        System.out.println("== First launch ==\n" + Views.texts(screen));
        a.onBackPressed(); Views.idle();
        System.out.println("== After Back ==\n" + Views.texts(screen));
        a.onBackPressed(); Views.idle();
        System.out.println("== Home screen ==\n" + Views.texts(screen));
        assertTrue(Views.shows(screen, "BoloFlow"));
    }
}
