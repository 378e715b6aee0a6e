package studio.dordevan.boloflow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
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

    /** Grants the microphone and overlay, as a user who finished setup has, on a phone with a speech service. */
    void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo(); ri.serviceInfo.packageName = "speech"; ri.serviceInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    }

    /**
     * Taps the speak card's mic and says the words: with a Groq key they are the recording that the
     * cloud transcribes, without one the platform recognizer hears them. Waits for the card to settle.
     */
    void speak(MainActivity a, String... words) throws Exception {
        HomeSpeak h = a.homeSpeak;
        h.micBtn.performClick(); Views.idle();
        if (h.rec != null) {
            try (FileOutputStream o = new FileOutputStream(h.recFile)) { o.write(String.join(" ", words).getBytes(StandardCharsets.UTF_8)); }
            h.micBtn.performClick(); Views.idle();
        } else hear(words);
        waitFor(() -> h.status.getText().toString().matches("(Ready|Translation failed|Didn't catch).*"));
    }

    /** The platform recognizer that is listening hears the words. */
    static void hear(String... words) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
    }

    /** Starts the bubble and taps it: the panel opens and, 350 ms later, listens by itself. */
    OverlayService openPanel() {
        OverlayService s = Robolectric.buildService(OverlayService.class).create().get();
        Views.idle();
        s.bubble.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        return s;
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
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        other.setContentView(focused);
        return serviceOn(other, focused);
    }

    /** Turns the text-insert service on with the given activity in front and its view focused. */
    InsertService serviceOn(Activity front, View focused) throws Exception {
        InsertService svc = Robolectric.buildService(InsertService.class).create().get();
        svc.onServiceConnected();
        focused.setFocusableInTouchMode(true);
        focused.requestFocus();
        View root = front.getWindow().getDecorView();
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
