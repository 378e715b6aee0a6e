/* Stand-in for ML Kit's TranslateLanguage: the language tags that have an on-device model. */
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.List;

public class TranslateLanguage {
    static final List<String> MODELS = Arrays.asList("en", "hi", "bn", "gu", "kn", "mr", "ta", "te", "ur");

    /** The model's code for a tag such as "hi" or "hi-IN", or null when there is no model. */
    public static String fromLanguageTag(String tag) {
        if (tag == null) return null;
        String lang = tag.split("[-_]")[0].toLowerCase(java.util.Locale.ROOT);
        return MODELS.contains(lang) ? lang : null;
    }
}
