package com.maven.mavenflip.view.activity

import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.MavenFlipApp

/**
 * Base of the main screens: logging out.
 */
abstract class MavenFlipBaseActivity : AppCompatActivity() {

    /** Logs out at once; [sender] is not used. */
    fun openLogout(sender: Any?) {
        (application as MavenFlipApp).isLogin = false
    }
}
