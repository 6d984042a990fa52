// Stand-in for the on-device translation engine: it returns the text unchanged.
package com.maven.mavenflip.stub;

public final class TranslationEngine {
    public interface Callback { void onTranslated(String text); }

    public static void translate(String text, String targetLanguage, Callback callback) {
        callback.onTranslated(text);
    }
}
