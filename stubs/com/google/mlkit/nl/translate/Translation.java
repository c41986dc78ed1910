// Stand-in for ML Kit's Translation (ML Kit is served by no registry here). It has no language
// model: a translation is the text marked with its target language, e.g. "[hi] hello".
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public class Translation {
    public static Translator getClient(final TranslatorOptions options) {
        return new Translator() {
            // Completes at once without downloading anything, where ML Kit first fetches the
            // language model.
            public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) { return Tasks.forResult(null); }
            public Task<String> translate(String text) { return Tasks.forResult("[" + options.target + "] " + text); }
            public void close() {}
        };
    }
}
