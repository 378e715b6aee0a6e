/*
 * Drives the speak card on the home screen end to end. Speech comes through the phone recognizer
 * or cloud transcription and is translated, and the result is then copied, inserted into another
 * app, read aloud, shared or cleared. Further tests cover the language swap, the style modes and
 * the emoji rule. The tests reach into the activity's HomeSpeak card for its spinners, status and
 * result views. Setup, speech, keys, the bubble panel and the front app come from inherited
 * helpers.
 */
package studio.dordevan.boloflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 11 to 13: the speak card on the home screen and the try-it field. */
@RunWith(RobolectricTestRunner.class)
public class SpeakTest extends AppTest {

    HomeSpeak card(MainActivity a) { return a.homeSpeak; }

    /**
     * The card's result is read from its content description; String.valueOf turns a null
     * description into the text null.
     */
    String result(HomeSpeak h) { return String.valueOf(h.result.getContentDescription()); }

    @Test public void speakThroughThePhoneRecognizerAndTranslate() throws Exception {
        setUp();
        MainActivity a = launch(false);
        speak(a);
        // Speaking with no words must leave the retry prompt in the status.
        assertEquals("Didn't catch that. Tap and try again.", card(a).status.getText().toString());
        speak(a, "नमस्ते दोस्त");
        assertEquals("namaste dost", result(card(a)));
        // The newest history row keeps the heard text at index 0 and the direction at index 2.
        assertEquals("नमस्ते दोस्त", History.load(prefs()).get(0)[0]);
        assertEquals("Hindi to English", History.load(prefs()).get(0)[2]);
    }

    @Test public void speakThroughCloudTranscription() throws Exception {
        setUp();
        MainActivity a = launch(false);
        typeKey(a, KEY);
        // With a key set and Tamil as the target, the Hindi phrase must come out in Tamil script.
        card(a).tgtSpinner.setSelection(Langs.indexOf("ta", 0));
        speak(a, "नमस्ते");
        assertEquals("நமஸ்தே", result(card(a)));
    }

    @Test public void tryItFieldTakesWhatTheBubblePanelInserts() throws Exception {
        setUp();
        MainActivity a = launch(false);
        OverlayService s = openPanel();
        hear("नमस्ते");
        // The bubble panel hears a phrase and must show its translation before anything is
        // inserted.
        waitFor(() -> s.result.getText().toString().equals("namaste"));
        EditText field = (EditText) Views.find(screen(a), "Test field");
        serviceOn(a, field);
        // With the accessibility service on and the Test field passed to serviceOn, the panel's
        // insert button writes the translation into that field.
        s.ins.performClick(); Views.idle();
        assertEquals("namaste", field.getText().toString());
    }

    @Test public void resultActions() throws Exception {
        setUp();
        MainActivity a = launch(false);
        HomeSpeak h = card(a);
        speak(a, "धन्यवाद");
        Views.click(screen(a), "Copy");
        assertEquals("dhanyavaad", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        Views.click(screen(a), "Insert");
        // Insert without the accessibility service falls back to copying and opens the
        // accessibility settings.
        assertTrue(h.status.getText().toString().startsWith("Copied. Turn on BoloFlow in Accessibility"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        prefs().edit().putInt("tts_pct", 100).apply();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        Views.click(screen(a), "Listen");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speed 100 and an available English voice are prepared first. Listen creates a
        // TextToSpeech whose init is completed by hand here, after which it must speak the result
        // in English.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); Views.idle();
        assertEquals("dhanyavaad", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.ENGLISH.getLanguage(), shadowOf(tts).getCurrentLanguage().getLanguage());
        Views.click(screen(a), "Share");
        Intent share = shadowOf(a).getNextStartedActivity();
        // Share starts an intent that wraps another in EXTRA_INTENT, as a chooser does; the inner
        // intent carries the text.
        assertEquals("dhanyavaad", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Views.click(screen(a), "Clear");
        assertEquals("", h.result.getText().toString());
    }

    @Test public void insertTypesTheResultIntoTheOtherAppsFocusedField() throws Exception {
        setUp();
        MainActivity a = launch(false);
        speak(a, "धन्यवाद");
        EditText box = new EditText(app);
        frontApp(box);
        Views.click(screen(a), "Insert");
        // Inserting into another app's focused field takes effect later, so 700 ms of looper time
        // pass before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("dhanyavaad", box.getText().toString());
    }

    @Test public void swapStylesAndEmojis() throws Exception {
        setUp();
        MainActivity a = launch(false);
        HomeSpeak h = card(a);
        // The source spinner has one entry ahead of the languages, so a language sits at its Langs
        // index plus one; Swap exchanges the two sides.
        h.srcSpinner.setSelection(1 + Langs.indexOf("hi", 0));
        Views.click(screen(a), "Swap");
        assertEquals(1 + Langs.indexOf("en", 0), h.srcSpinner.getSelectedItemPosition());
        assertEquals(Langs.indexOf("hi", 0), h.tgtSpinner.getSelectedItemPosition());
        h.tgtSpinner.setSelection(Langs.indexOf("hinglish", 0));
        Views.click(screen(a), "Swap");
        // With Hinglish as the target, Swap refuses and leaves both spinners as they are.
        assertEquals("Hinglish is output only, so it can't be swapped.", h.status.getText().toString());
        h.srcSpinner.setSelection(0);
        speak(a, "धन्यवाद");
        // Source position 0 with Hinglish as the target and no key makes the translation fail with
        // a key hint.
        assertEquals("Translation failed. Hinglish needs a Groq key (add one on the home screen).", h.status.getText().toString());
        h.tgtSpinner.setSelection(Langs.indexOf("en", 0));
        // mode stores an index into Translator.MODES; Polite appends Thank you. to the result.
        prefs().edit().putInt("mode", Arrays.asList(Translator.MODES).indexOf("Polite")).apply();
        speak(a, "धन्यवाद दोस्त");
        assertEquals("dhanyavaad dost Thank you.", result(h));
        Views.click(screen(a), "Emojis: Off");
        // The emoji toggle refuses while no key is stored.
        assertEquals("Emojis need a Groq key. Add one on the home screen.", h.status.getText().toString());
        typeKey(a, KEY);
        speak(a, "धन्यवाद दोस्त?");
        // With a key, Polite plus emojis ends the question with the thanks and then an emoji, and
        // Hinglish output also gains an emoji.
        assertEquals("dhanyavaad dost? Thank you. 🙏", result(h));
        h.tgtSpinner.setSelection(Langs.indexOf("hinglish", 0));
        speak(a, "दोस्त");
        assertEquals("dost 🙂", result(h));
    }
}
