package com.maven.mavenflip.util

/** Holds the Spotify access token that the main activity receives from the sign-in. */
object SpotifyUtil {
    private var token: String? = null

    fun getInstance() = this

    fun setAccessToken(token: String?) {
        this.token = token
    }

    fun getAccessToken() = token
}
