/*
 * Stand-in for ML Kit's on-device Translator. There is no language model here: "translating"
 * carries the text over into the target language's script (Script), which is computed from the
 * input. A closed client fails its calls, as the real one does.
 */
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;

public class Translator implements java.io.Closeable {
    final TranslatorOptions options;
    boolean closed;

    Translator(TranslatorOptions options) { this.options = options; }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        Task<Void> t = new Task<>();
        t.complete(null, closed ? new IllegalStateException("Translator has been closed") : null);
        return t;
    }

    public Task<String> translate(String text) {
        Task<String> t = new Task<>();
        if (closed) t.complete(null, new IllegalStateException("Translator has been closed"));
        else t.complete(Script.convert(text, options.target), null);
        return t;
    }

    @Override public void close() { closed = true; }
}
