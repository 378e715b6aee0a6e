package studio.dordevan.boloflow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import studio.dordevan.boloflow.host.GroqStub;
import studio.dordevan.boloflow.host.HostKeyStore;

/** Shared start for the job tests: the app's host side (keystore, Groq replacement) and launching. */
abstract class AppTest {
    static final String KEY = "gsk_test_key";
    GroqStub groq;
    Application app;

    @Before public void host() throws Exception {
        HostKeyStore.install();
        groq = new GroqStub(KEY, 0).start();
        System.setProperty("boloflow.groq.url", groq.url());
        app = RuntimeEnvironment.getApplication();
        synchronized (Log.events) { Log.events.clear(); }
        InsertService.active = null;
        OverlayService.running = false;
        Cloud.ctx = app;
    }

    @After public void stopHost() { groq.stop(); System.clearProperty("robolectric.useRealAni"); }

    SharedPreferences prefs() { return app.getSharedPreferences("bf", Context.MODE_PRIVATE); }

    /** Grants the microphone and overlay, as a user who finished setup has. */
    void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Launches the home screen; after the first launch Welcome and the Tour stay away. */
    MainActivity launch(boolean first) {
        if (!first) prefs().edit().putBoolean("welcomed", true).putBoolean("toured", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.idle();
        return a;
    }

    View screen(MainActivity a) { return a.getWindow().getDecorView(); }

    void typeKey(MainActivity a, String key) {
        ((EditText) Views.find(screen(a), "Groq API key")).setText(key);
    }

    /**
     * Turns the text-insert service on and puts another app in front whose focused view is the
     * given one; the service sees that window through the platform's own accessibility nodes.
     */
    InsertService frontApp(View focused) throws Exception {
        InsertService svc = Robolectric.buildService(InsertService.class).create().get();
        svc.onServiceConnected();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        other.setContentView(focused);
        focused.setFocusableInTouchMode(true);
        focused.requestFocus();
        View root = other.getWindow().getDecorView();
        // The window manager tells a shown window that it is visible; Robolectric leaves that out.
        Method shown = root.getViewRootImpl().getClass().getDeclaredMethod("handleAppVisibility", boolean.class);
        shown.setAccessible(true);
        shown.invoke(root.getViewRootImpl(), true);
        Views.idle();
        System.setProperty("robolectric.useRealAni", "true");
        AccessibilityNodeInfo node = root.createAccessibilityNodeInfo();
        node.setQueryFromAppProcessEnabled(root, true);
        node.setSealed(true);
        shadowOf(svc).setRootInActiveWindow(node);
        return svc;
    }

    /** Runs the main looper until the condition holds, for work that comes back from a thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
