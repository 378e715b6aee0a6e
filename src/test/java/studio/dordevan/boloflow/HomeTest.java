/*
 * Drives the home screen through MainActivity under Robolectric the way a user would. Each test
 * launches the activity, finds views through Views by their text, hint or description, acts on
 * them, and then checks the screen, the app's SharedPreferences, started or stopped services, the
 * clipboard or the log. Launching, setup, speaking and key entry come from inherited helpers, so a
 * test starts from whatever state those helpers leave. Steps go through Views.idle or click so
 * that posted main-looper work runs before the next assertion. Translation and cloud answers
 * arrive later, so those checks poll with waitFor.
 */
package studio.dordevan.boloflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import nl.dionsegijn.konfetti.xml.KonfettiView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 10 of the home screen, run as a user runs them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

    /**
     * A launch before setUp must show the setup prompt, and one after it must show the ready card,
     * so each launch reads the setup state anew.
     */
    @Test public void launchShowsTheSetupStepThatIsMissing() {
        View s = screen(launch(false));
        assertTrue(Views.shows(s, "Let's get you set up"));
        setUp();
        s = screen(launch(false));
        assertTrue(Views.shows(s, "Ready to start"));
    }

    @Test public void welcomeOnceThenTourAndReplay() {
        // launch(true) is the only launch in this test that must show the Welcome card; the
        // launch(false) at the end must not.
        MainActivity a = launch(true);
        View s = screen(a);
        assertTrue(Views.shows(s, "Welcome to BoloFlow"));
        // Advances the main looper by one second so the welcome confetti has started by the time
        // the first KonfettiView's started list is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        List<KonfettiView> k = Views.all(s, KonfettiView.class, v -> true);
        assertFalse(k.get(0).started.isEmpty());
        // The first Back dismisses Welcome, stores welcomed and brings up the tour; the second
        // Back ends the tour and stores toured.
        a.onBackPressed(); Views.idle();
        assertTrue(prefs().getBoolean("welcomed", false));
        assertTrue(Views.shows(s, "Tap the bubble"));
        a.onBackPressed(); Views.idle();
        assertTrue(prefs().getBoolean("toured", false));
        assertFalse(Views.shows(s, "Tap the bubble"));
        // Replay must bring the tour back even though toured is already stored.
        Views.click(s, "Replay the tour");
        assertTrue(Views.shows(s, "Tap the bubble"));
        assertFalse(Views.shows(screen(launch(false)), "Welcome to BoloFlow"));
    }

    @Test public void startAndStopTheService() {
        setUp();
        MainActivity a = launch(false);
        Views.click(screen(a), "Start BoloFlow");
        // Robolectric records the start request without running the service, so the test builds
        // OverlayService itself from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        OverlayService svc = Robolectric.buildService(OverlayService.class, started).create().get();
        // Creating the service must put it in the foreground with a notification.
        assertNotNull(shadowOf(svc).getLastForegroundNotification());
        // One second of looper time lets the screen switch to its running state, where one
        // optional step is still listed.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Views.shows(screen(a), "Running. One optional step left"));
        // Lists this package's InsertService in the secure setting for enabled accessibility
        // services; refresh then re-reads that state before Stop is tapped.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", app.getPackageName() + "/.InsertService");
        a.refresh();
        Views.click(screen(a), "Stop BoloFlow");
        // Stop must ask to stop the same OverlayService that was started.
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void downloadBothDirectionsOrRefuseTheSameLanguage() {
        View s = screen(launch(false));
        // With the default language pair, the tap completes and reports offline use in both
        // directions.
        Views.click(s, "Download both directions");
        assertTrue(Views.shows(s, "Done. Works offline both ways."));
        ((Spinner) Views.find(s, "Download to language")).setSelection(Langs.indexOf("hi", 0));
        // Once the target spinner is set to Hindi (Langs.indexOf with 0 as the not-found default),
        // the same tap must give the same-language refusal instead of a download.
        Views.click(s, "Download both directions");
        assertTrue(Views.shows(s, "Pick two different languages"));
    }

    @Test public void groqKeyIsSavedEncryptedAndTestTranslationUsesTheCloud() throws Exception {
        View s = screen(launch(false));
        Views.click(s, "Test translation");
        // Without a key, the test translation still has to produce the expected text.
        waitFor(() -> Views.shows(s, "Works: namaste, aap kaise hain?"));
        MainActivity a = launch(false);
        typeKey(a, KEY);
        String stored = app.getSharedPreferences("bf_keys", Context.MODE_PRIVATE).getString("groq", "");
        // The stored value must carry the v1: prefix and must not contain the key as typed.
        assertTrue(stored.startsWith("v1:") && !stored.contains(KEY));
        View again = screen(launch(false));
        // A fresh launch must read the key back from storage into the field unchanged.
        assertEquals(KEY, ((EditText) Views.find(again, "Groq API key")).getText().toString());
        Views.click(again, "Test translation");
        waitFor(() -> Views.shows(again, "Works: namaste, aap kaise hain?"));
        // The log must hold no fall-back line, so the keyed translation did not take the fallback
        // path.
        assertFalse(Log.dump().contains("fell back"));
    }

    @Test public void wrongKeyFallsBackToThePhone() throws Exception {
        MainActivity a = launch(false);
        typeKey(a, "gsk_wrong");
        Views.click(screen(a), "Test translation");
        waitFor(() -> Views.shows(screen(a), "Works: namaste"));
        // A rejected key still yields a translation on the phone, and the log records the 401
        // status.
        assertTrue(Log.dump().contains("Groq 401"));
    }

    @Test public void recentTranslationsListTapRemoveAndClear() throws Exception {
        setUp();
        MainActivity a = launch(false);
        View s = screen(a);
        speak(a, "नमस्ते");
        speak(a, "धन्यवाद");
        a.refresh();
        // Index 2 of a history row holds the direction label.
        assertEquals("Hindi to English", History.load(prefs()).get(0)[2]);
        // Tapping a row's Use again button loads that row back into the card.
        Views.click(s, "Use again: namaste");
        assertTrue(Views.shows(s, "Loaded from recent."));
        // A long press removes that row, which leaves one of the two.
        Views.find(s, "Use again: namaste").performLongClick(); Views.idle();
        assertEquals(1, History.load(prefs()).size());
        // The other row is removed through the accessibility action with id android.R.id.button1;
        // once both rows are gone, the list shows its empty text.
        Views.find(s, "Use again: dhanyavaad").performAccessibilityAction(android.R.id.button1, null);
        assertTrue(Views.shows(s, "Nothing yet."));
        // The two-argument History.add seeds one row, so Clear recent has something to empty after
        // refresh.
        History.add(prefs(), "a", "b");
        a.refresh();
        Views.click(s, "Clear recent");
        assertTrue(History.load(prefs()).isEmpty());
    }

    @Test public void askBoloAnswersFromTheReport() throws Exception {
        MainActivity a = launch(false);
        View s = screen(a);
        EditText q = (EditText) Views.find(s, "Example: Insert button");
        Views.click(s, "Ask Bolo");
        // Asking with an empty question must not produce the failure message.
        assertFalse(Views.shows(s, "Bolo could not answer"));
        q.setText("Why can't it hear me?");
        // Clicks only a Ui.Btn whose content description equals Ask Bolo exactly, rather than the
        // first view whose text or hint starts with those words.
        Views.all(s, View.class, v -> v instanceof Ui.Btn && "Ask Bolo".equals(((Ui.Btn) v).getContentDescription() + "")).get(0).performClick();
        assertTrue(Views.shows(s, "Why can't it hear me?"));
        // The question is echoed and a thinking indicator shows. Without a key, the answer then
        // fails.
        assertNotNull(Views.find(s, "Bolo is thinking"));
        waitFor(() -> Views.shows(s, "Bolo could not answer"));
        typeKey(a, KEY);
        q.setText("Why can't it hear me?");
        Views.all(s, View.class, v -> v instanceof Ui.Btn && "Ask Bolo".equals(((Ui.Btn) v).getContentDescription() + "")).get(0).performClick();
        // With a key, the same question is answered from the diagnostics report, which names the
        // microphone permission as off.
        waitFor(() -> Views.shows(s, "Your report shows these are off: Microphone permission"));
    }

    @Test public void screenshotWithTheServiceOffSaysSoAndOnTakesIt() {
        MainActivity a = launch(false);
        Views.click(screen(a), "Take a screenshot");
        // Before the accessibility service connects, the button only shows a toast that mentions
        // Accessibility.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Accessibility"));
        InsertService svc = Robolectric.buildService(InsertService.class).create().get();
        svc.onServiceConnected();
        Views.click(screen(a), "Take a screenshot");
        // After the service connects, the same tap must trigger the screenshot global action; the
        // check waits 900 ms of looper time before reading the recorded actions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(Integer.valueOf(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT), shadowOf(svc).getGlobalActionsPerformed().get(0));
    }

    @Test public void settingsToggleVolumeSpeedAndReset() {
        MainActivity a = launch(false);
        View s = screen(a);
        // The toggle's label shows the current state; tapping it stores autolisten as false and
        // relabels it Off.
        Views.click(s, "Auto-listen: On");
        assertFalse(prefs().getBoolean("autolisten", true));
        assertTrue(Views.shows(s, "Auto-listen: Off"));
        // The volume bar is the SeekBar whose maximum is 100. Its listener is called directly with
        // fromUser true, as a drag would call it.
        SeekBar vol = Views.all(s, SeekBar.class, b -> b.getMax() == 100).get(0);
        shadowOf(vol).getOnSeekBarChangeListener().onProgressChanged(vol, 40, true);
        assertEquals(40, Fx.volume(a));
        assertTrue(Views.shows(s, "Tap sound volume: 40%"));
        Views.click(s, "Read aloud automatically: Off");
        assertTrue(prefs().getBoolean("tts_auto", false));
        // Speed is set to 90 directly in prefs so reset has a change to undo; reset must restore
        // volume 5 and speed 50.
        prefs().edit().putInt("tts_pct", 90).apply();
        Views.click(s, "Reset sound and speed");
        assertEquals(5, Fx.volume(a));
        assertEquals(50, prefs().getInt("tts_pct", 0));
    }

    @Test public void diagnosticsShowTheLogAndCopyTheReport() {
        MainActivity a = launch(false);
        View s = screen(a);
        assertTrue(Views.shows(s, "Nothing to report."));
        // An error logged and then picked up by refresh must appear on screen.
        Log.e("test", "something broke", null);
        a.refresh();
        assertTrue(Views.shows(s, "something broke"));
        Views.click(s, "Copy diagnostics");
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String clip = cb.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied report must start with the app name and version, hold the logged line and
        // report cloudKey=false.
        assertTrue(clip.startsWith("BoloFlow 1.13.53") && clip.contains("something broke") && clip.contains("cloudKey=false"));
    }
}
