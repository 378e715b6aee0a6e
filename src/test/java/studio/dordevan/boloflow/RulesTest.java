/*
 * Checks the rules below the screens directly, with no activity: Translator's input checks,
 * Styler's modes, Secure's storage and migration, Langs lookups, History ordering and HomeSpeak's
 * speed labels. The translate helper turns the callback into a string in out, so each check is one
 * call and one assert.
 */
package studio.dordevan.boloflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the jobs rest on: Translator's checks, Styler's modes, Secure, Langs, History. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {
    /**
     * Holds the last callback result. translate sets it to null first, so a callback that never
     * fires leaves null.
     */
    String out;

    void translate(String text, String from, String to, String mode) {
        out = null;
        Translator.translate(text, from, to, mode, new Translator.CB() {
            public void ok(String r) { out = r; }
            public void fail(String why) { out = "fail: " + why; }
        });
        // Runs the main looper so that a callback posted there fills out before the assertion
        // reads it.
        Views.idle();
    }

    @Test public void translatorChecks() {
        // Blank text fails before any translation is tried.
        translate("  ", "hi", "en", "Original");
        assertEquals("fail: Nothing to translate", out);
        // When source and target are the same, the text comes back trimmed and otherwise
        // unchanged.
        translate(" same ", "en", "en", "Original");
        assertEquals("same", out);
        // Short+Emoji with no key keeps only the first sentence, full stop included.
        translate("hello there. bye", "en", "en", "Short+Emoji");
        assertEquals("hello there.", out);
        // A pair with no offline model is refused, and the message names both codes.
        translate("नमस्ते", "hi", "ml", "Original");
        assertEquals("fail: Language not supported offline: hi->ml", out);
    }

    @Test public void stylerModes() {
        assertEquals("I'm here, thanks", Styler.style("I am here, thanks", "en", "Casual"));
        assertEquals("I am sure, Thank you", Styler.style("I'm sure, Thanks", "en", "Professional"));
        assertEquals("Hello, see you Thank you.", Styler.style("Hey, see you", "en", "Polite"));
        assertEquals("Please come", Styler.style("Please come", "en", "Polite"));
        assertEquals("I am", Styler.style("I am", "hi", "Casual"));
        assertEquals("एक।", Styler.style("एक। दो।", "hi", "Short"));
    }

    @Test public void secureRoundTripAndLegacyMigration() throws Exception {
        SharedPreferences sp = app.getSharedPreferences("bf_keys", 0);
        // put trims the value and stores it with a v1: prefix.
        Secure.put(sp, "groq", "  secret  ");
        assertTrue(sp.getString("groq", "").startsWith("v1:"));
        assertEquals("secret", Secure.get(sp, "groq"));
        // A plain value written straight into prefs still reads back as is. After idling it has
        // been rewritten with the prefix, so a read migrates old values.
        sp.edit().putString("groq", "plain").commit();
        assertEquals("plain", Secure.get(sp, "groq"));
        Views.idle();
        assertTrue(sp.getString("groq", "").startsWith("v1:"));
        // Storing only whitespace reads back as empty.
        Secure.put(sp, "groq", " ");
        assertEquals("", Secure.get(sp, "groq"));
    }

    @Test public void purgeKeepsOnlyTheGroqKey() {
        // Cloud gets the application context first. purgeRetired then drops the other entry in
        // bf_keys, leaving only the Groq key, and Cloud still counts as enabled.
        Cloud.ctx = app;
        SharedPreferences sp = app.getSharedPreferences("bf_keys", 0);
        Secure.put(sp, "groq", KEY); sp.edit().putString("old", "x").commit();
        Cloud.purgeRetired(); Views.idle();
        assertEquals(1, sp.getAll().size());
        assertTrue(Cloud.enabled());
    }

    @Test public void langsLookups() {
        // indexOf returns its second argument for an unknown code; indexOfName accepts a padded
        // lower-case name and gives -1 for an unknown one.
        assertEquals(-1, Langs.indexOf("xx", -1));
        assertEquals("en", Langs.code(Langs.indexOfName(" english ")));
        assertEquals(-1, Langs.indexOfName("Klingon"));
        assertEquals("hi-IN", Langs.speechTag("hi"));
        assertEquals(Langs.SOURCE_COUNT, Langs.sourceNames().length);
    }

    @Test public void historyNewestFirstDedupedAndRemoved() {
        SharedPreferences sp = prefs();
        // Adding a2 with the same translation A replaces the older a row and goes first, so two
        // rows remain.
        History.add(sp, "a", "A", "Hindi to English");
        History.add(sp, "b", "B");
        History.add(sp, "a2", "A");
        List<String[]> h = History.load(sp);
        assertEquals(2, h.size());
        assertEquals("a2", h.get(0)[0]);
        // remove matches on the translation text.
        History.remove(sp, "B");
        assertEquals(1, History.load(sp).size());
    }

    @Test public void speedLabels() {
        // 50 is labelled Normal, and a higher setting gives a faster rate.
        assertEquals("Normal", HomeSpeak.speedLabel(50));
        assertTrue(HomeSpeak.speedRate(100) > HomeSpeak.speedRate(50));
    }
}
