package com.maven.mavenflip.util

/** Callbacks of [SpeechUtil]. */
interface SpeechDelegate {
    fun started()
    fun done()
    fun finalized()
    fun error()
}
