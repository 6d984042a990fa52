/*
 * Opens the URL from the "uri" extra in a WebView under a toolbar whose color and back icon follow
 * the current dark mode. The back icon closes the activity.
 */
package com.maven.mavenflip.view.activity.neoflip

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.maven.mavenflip.R
import com.maven.mavenflip.util.DarkModeUtil

class NeoFlipWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_web)
        load()
    }

    private fun load() {

        this.let { context ->

            val color = ContextCompat.getColor(context, if (DarkModeUtil.isDarkMode(context)) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar)
            findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(color)

            val imgBack = findViewById<ImageView>(R.id.imgBack)
            imgBack.setOnClickListener { finish() }
            DarkModeUtil.setDarkMode(this, mutableListOf(imgBack))

            val uri = intent.getStringExtra("uri")

            // Without a "uri" extra nothing is loaded and the WebView stays blank.
            uri?.let { mUri ->
                val webView = findViewById<WebView>(R.id.webView)
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to a browser.
                webView.webViewClient = WebViewClient()
                webView.loadUrl(mUri)
            }



        }
    }
}
