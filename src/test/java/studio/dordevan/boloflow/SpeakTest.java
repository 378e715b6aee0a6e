package studio.dordevan.boloflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 11 to 13: the speak card on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SpeakTest extends AppTest {

    HomeSpeak card(MainActivity a) { return a.homeSpeak; }

    String result(HomeSpeak h) { return String.valueOf(h.result.getContentDescription()); }

    /** Types into the try-it field and presses Go, then waits for the card to settle. */
    void type(MainActivity a, String text) throws Exception {
        EditText f = (EditText) Views.find(screen(a), "Test field");
        f.setText(text);
        f.onEditorAction(EditorInfo.IME_ACTION_GO);
        Views.idle();
        waitFor(() -> card(a).status.getText().toString().matches("(Ready|Translation failed).*"));
    }

    @Test public void speakThroughThePhoneRecognizerAndTranslate() throws Exception {
        setUp();
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo(); ri.serviceInfo.packageName = "speech"; ri.serviceInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        MainActivity a = launch(false);
        Views.click(screen(a), "Tap to speak");
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("नमस्ते दोस्त")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
        waitFor(() -> result(card(a)).equals("namaste dost"));
        assertEquals("नमस्ते दोस्त", History.load(prefs()).get(0)[0]);
        assertEquals("Hindi to English", History.load(prefs()).get(0)[2]);
    }

    @Test public void speakThroughCloudTranscription() throws Exception {
        setUp();
        MainActivity a = launch(false);
        typeKey(a, KEY);
        card(a).tgtSpinner.setSelection(Langs.indexOf("ta", 0));
        Views.click(screen(a), "Tap to speak");
        try (FileOutputStream o = new FileOutputStream(card(a).recFile)) { o.write("नमस्ते".getBytes(StandardCharsets.UTF_8)); }
        Views.click(screen(a), "Tap to stop");
        waitFor(() -> result(card(a)).equals("நமஸ்தே"));
    }

    @Test public void typedTextIsTranslatedAndEmptyTextIsRefused() throws Exception {
        MainActivity a = launch(false);
        type(a, "");
        assertEquals("Translation failed. Nothing to translate", card(a).status.getText().toString());
        card(a).tgtSpinner.setSelection(Langs.indexOf("bn", 0));
        type(a, "नमस्ते");
        assertEquals("নমস্তে", result(card(a)));
    }

    @Test public void resultActions() throws Exception {
        MainActivity a = launch(false);
        HomeSpeak h = card(a);
        type(a, "धन्यवाद");
        Views.click(screen(a), "Copy");
        assertEquals("dhanyavaad", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        Views.click(screen(a), "Insert");
        assertTrue(h.status.getText().toString().startsWith("Copied. Turn on BoloFlow in Accessibility"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        prefs().edit().putInt("tts_pct", 100).apply();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        Views.click(screen(a), "Listen");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); Views.idle();
        assertEquals("dhanyavaad", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.ENGLISH.getLanguage(), shadowOf(tts).getCurrentLanguage().getLanguage());
        Views.click(screen(a), "Share");
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals("dhanyavaad", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        Views.click(screen(a), "Clear");
        assertEquals("", h.result.getText().toString());
    }

    @Test public void insertTypesTheResultIntoTheOtherAppsFocusedField() throws Exception {
        MainActivity a = launch(false);
        type(a, "धन्यवाद");
        EditText box = new EditText(app);
        frontApp(box);
        Views.click(screen(a), "Insert");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals("dhanyavaad", box.getText().toString());
    }

    @Test public void swapStylesAndEmojis() throws Exception {
        MainActivity a = launch(false);
        HomeSpeak h = card(a);
        h.srcSpinner.setSelection(1 + Langs.indexOf("hi", 0));
        Views.click(screen(a), "Swap");
        assertEquals(1 + Langs.indexOf("en", 0), h.srcSpinner.getSelectedItemPosition());
        assertEquals(Langs.indexOf("hi", 0), h.tgtSpinner.getSelectedItemPosition());
        h.tgtSpinner.setSelection(Langs.indexOf("hinglish", 0));
        Views.click(screen(a), "Swap");
        assertEquals("Hinglish is output only, so it can't be swapped.", h.status.getText().toString());
        h.srcSpinner.setSelection(0);
        type(a, "धन्यवाद");
        assertEquals("Translation failed. Hinglish needs a Groq key (add one on the home screen).", h.status.getText().toString());
        h.tgtSpinner.setSelection(Langs.indexOf("en", 0));
        prefs().edit().putInt("mode", Arrays.asList(Translator.MODES).indexOf("Polite")).apply();
        type(a, "धन्यवाद दोस्त");
        assertEquals("dhanyavaad dost Thank you.", result(h));
        Views.click(screen(a), "Emojis: Off");
        assertEquals("Emojis need a Groq key. Add one on the home screen.", h.status.getText().toString());
        typeKey(a, KEY);
        type(a, "धन्यवाद दोस्त?");
        assertEquals("dhanyavaad dost? Thank you. 🙏", result(h));
        h.tgtSpinner.setSelection(Langs.indexOf("hinglish", 0));
        type(a, "दोस्त");
        assertEquals("dost 🙂", result(h));
    }
}
