/*
 * Translates text between language tags through either a cloud service or on-device ML Kit models,
 * and always reports the result through the `CB` callback rather than a return value. `translate`
 * screens its input first. If `Cloud` is enabled it runs the cloud call on a new thread and falls
 * back to the offline path on any throwable. The offline path caches one ML Kit client per
 * language pair, downloads its model before translating, and passes every result through `Styler`.
 * `preload` and `detect` are separate entry points for model fetching and language identification.
 */
package studio.dordevan.boloflow;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.HashMap;

public class Translator {

    public static final String[] MODES = {"Original", "Casual", "Polite", "Professional", "Short"};

    public interface CB { void ok(String out); void fail(String why); }

    private static final HashMap<String, com.google.mlkit.nl.translate.Translator> cache = new HashMap<>();

    public static void translate(String text, String srcTag, String toTag, String mode, CB cb) {
        if (text == null || text.trim().isEmpty()) { cb.fail("Nothing to translate"); return; }
        if (toTag.equals("hinglish") && !Cloud.enabled()) {
            cb.fail("Hinglish needs a Groq key (add one on the home screen)."); return;
        }
        // When the language stays the same and no restyling is asked for, the trimmed text comes
        // back at once. A same-language request with another mode still goes on to the cloud or
        // the styler.
        if (srcTag.equals(toTag) && (mode == null || mode.equals("Original"))) { cb.ok(text.trim()); return; }
        if (Cloud.enabled()) {                              // the cloud path owns the result
            new Thread(() -> {
                // The cloud branch receives the full mode, including any "+Emoji" suffix. If that
                // call throws, the offline attempt runs on this same worker thread.
                try { cb.ok(Cloud.translate(text, srcTag, toTag, mode)); }
                catch (Throwable t) { Log.e("cloud", "fell back to offline", t); offline(text, srcTag, toTag, mode, cb); }
            }).start();
        } else {
            offline(text, srcTag, toTag, mode, cb);
        }
    }

    static void offline(String text, String srcTag, String toTag, String mode, CB cb) {
        // Removes the six-character "+Emoji" suffix, so "Polite+Emoji" becomes "Polite". A null
        // mode passes through unchanged.
        String baseMode = (mode != null && mode.endsWith("+Emoji")) ? mode.substring(0, mode.length() - 6) : mode;
        // Same-language text skips translation and is only restyled.
        if (srcTag.equals(toTag)) { cb.ok(style(text, toTag, baseMode)); return; }

        String src = TranslateLanguage.fromLanguageTag(srcTag);
        String dst = TranslateLanguage.fromLanguageTag(toTag);
        // `fromLanguageTag` gives null for tags ML Kit has no model for.
        if (src == null || dst == null) { cb.fail("Language not supported offline: " + srcTag + "->" + toTag); return; }

        // The key joins the two ML Kit codes, for example "en>hi". Its client is reused by later
        // calls and is never closed here.
        String key = src + ">" + dst;
        com.google.mlkit.nl.translate.Translator tr;
        synchronized (cache) {
            tr = cache.get(key);
            if (tr == null) {
                tr = Translation.getClient(new TranslatorOptions.Builder()
                        .setSourceLanguage(src).setTargetLanguage(dst).build());
                cache.put(key, tr);
            }
        }
        final com.google.mlkit.nl.translate.Translator t = tr;
        // Translation runs only after the model download succeeds, so download and translate
        // failures reach the callback as separate messages.
        t.downloadModelIfNeeded(new DownloadConditions.Builder().build())   // first call downloads the model
            .addOnSuccessListener(v ->
                t.translate(text)
                 .addOnSuccessListener(out -> cb.ok(style(out, toTag, baseMode)))
                 .addOnFailureListener(e -> { Log.e("translate", key, e); cb.fail("Translate failed: " + e.getMessage()); }))
            .addOnFailureListener(e -> { Log.e("model", key, e); cb.fail("Language model download failed (needs internet once, ~30 MB): " + e.getMessage()); });
    }

    /** Fetch a language pair's model up front so the first real translation is instant. */
    public static void preload(String srcTag, String toTag, CB cb) {
        String src = TranslateLanguage.fromLanguageTag(srcTag);
        String dst = TranslateLanguage.fromLanguageTag(toTag);
        // A same-language pair needs no model, so it is rejected here.
        if (src == null || dst == null || src.equals(dst)) { cb.fail("Pick two different languages"); return; }
        // This client is kept out of the cache and closed after the download either way, while the
        // downloaded model stays on the device for later offline calls.
        com.google.mlkit.nl.translate.Translator tr = Translation.getClient(new TranslatorOptions.Builder()
                .setSourceLanguage(src).setTargetLanguage(dst).build());
        tr.downloadModelIfNeeded(new DownloadConditions.Builder().build())
          .addOnSuccessListener(v -> { tr.close(); cb.ok("ok"); })
          .addOnFailureListener(e -> { Log.e("preload", src + ">" + dst, e); tr.close();
              cb.fail("Download failed. Check your internet and try again."); });
    }

    /** Auto-detect the language of the given text. */
    public static void detect(String text, CB cb) {
        // The callback receives ML Kit's language tag, which is "und" when no language can be
        // identified.
        LanguageIdentifier id = LanguageIdentification.getClient();
        id.identifyLanguage(text)
            .addOnSuccessListener(tag -> { id.close(); cb.ok(tag); })
            .addOnFailureListener(e -> { id.close(); cb.fail(e.getMessage()); });
    }

    static String style(String text, String toTag, String mode) { return Styler.style(text, toTag, mode); }
}
