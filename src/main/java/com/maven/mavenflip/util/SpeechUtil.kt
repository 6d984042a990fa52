/*
 * Wraps one TextToSpeech engine: startService creates it and reports started or error when
 * initialisation ends, speech replaces whatever is being read, and stopService shuts the engine
 * down and reports finalized.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Reads text aloud in Portuguese through Android's TextToSpeech, reporting to [delegate]. */
class SpeechUtil(private val delegate: SpeechDelegate) {
    private var tts: TextToSpeech? = null

    fun startService(context: Context) {
        tts = TextToSpeech(context.applicationContext) { status ->
            val t = tts
            // The engine is read back from the field; if stopService ran before initialisation
            // ended, the field is null and error is reported.
            if (status != TextToSpeech.SUCCESS || t == null) {
                delegate.error()
            } else {
                t.setLanguage(Locale("pt", "BR"))
                t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    // onStart is ignored: started means the engine is ready, not that speech has
                    // begun.
                    override fun onStart(utteranceId: String?) {}

                    override fun onDone(utteranceId: String?) = delegate.done()

                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) = delegate.error()
                })
                delegate.started()
            }
        }
    }

    fun speech(text: String) {
        // QUEUE_FLUSH drops queued or current speech; nothing happens before startService or after
        // stopService.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "neoflipSpeech")
    }

    fun stopService() {
        // Clearing the field first makes a second call a no-op, so finalized fires once for each
        // started engine.
        val t = tts ?: return
        tts = null
        t.stop()
        t.shutdown()
        delegate.finalized()
    }
}
