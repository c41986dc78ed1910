// Stand-in for ML Kit's DownloadConditions (ML Kit is served by no registry here): the
// conditions for a model download; this stand-in downloads nothing, so it holds none.
package com.google.mlkit.common.model;

public class DownloadConditions {
    public static class Builder {
        public DownloadConditions build() { return new DownloadConditions(); }
    }
}
