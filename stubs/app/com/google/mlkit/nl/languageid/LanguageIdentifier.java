/*
 * Stand-in for ML Kit's LanguageIdentifier: names the language of a text by the script most of its
 * letters are written in, "und" when it can't tell.
 */
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.nl.translate.Script;

public class LanguageIdentifier {
    public Task<String> identifyLanguage(String text) {
        Task<String> t = new Task<>();
        t.complete(Script.detect(text), null);
        return t;
    }

    public void close() {}
}
