// Stand-in for ML Kit's Translator (ML Kit is served by no registry here): an on-device
// translator whose tasks are the real play-services Tasks.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;

public interface Translator {
    Task<Void> downloadModelIfNeeded(DownloadConditions conditions);
    Task<String> translate(String text);
    void close();
}
