package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.View
import com.maven.mavenflip.R
import com.maven.mavenflip.util.SpotifyUtil
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse

/** Shows a Spotify item (argument "media") in a WebView, asking for the Spotify sign-in first without a token; back returns to [fragmentBack]. */
class NeoFlipSpotifyFragment : NeoFlipYoutubeFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (SpotifyUtil.getInstance().getAccessToken() == null) {
            val request = AuthorizationRequest.Builder(getString(R.string.main_spotify_client_id), AuthorizationResponse.Type.TOKEN,
                getString(R.string.main_spotify_redirect)).setScopes(arrayOf("streaming")).build()
            AuthorizationClient.openLoginActivity(requireActivity(), 16, request)
        }
    }
}
