/*
 * Translation is needed whenever the device language is not Portuguese; translate passes the text
 * and that language to TranslationEngine and runs the callback on the main thread.
 */
package com.maven.mavenflip.util

import android.os.Handler
import android.os.Looper
import com.maven.mavenflip.stub.TranslationEngine
import java.util.Locale

/** Translates the publisher's Portuguese texts into the device's language. */
object TranslatorUtil {
    fun isTranslatorNeeded() = Locale.getDefault().language != "pt"

    fun translate(text: String, callback: (String) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        TranslationEngine.translate(text, Locale.getDefault().language) { main.post { callback(it) } }
    }
}
