// Stand-in for ML Kit's TranslatorOptions (ML Kit is served by no registry here): the source
// and target language codes of a translator.
package com.google.mlkit.nl.translate;

public class TranslatorOptions {
    final String source, target;

    TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

    public static class Builder {
        private String source, target;
        public Builder setSourceLanguage(String s) { source = s; return this; }
        public Builder setTargetLanguage(String t) { target = t; return this; }
        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
