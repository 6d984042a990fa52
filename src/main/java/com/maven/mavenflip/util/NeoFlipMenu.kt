/*
 * Connects the four rows of the main screen's menu to actions and keeps the login row's label in
 * step with the app's login flag. loadObjects must run first: it stores the activity and finds the
 * four text and image views by id, and reload and setDarkMode return early while no activity is
 * held. Rows 0 and 1 pass 1 and 2 to the bottom-bar callback. Rows 2 and 3 log in or out, or open
 * the publisher's web page, then call the close callback. closeObjects drops the activity, the
 * views and the callbacks.
 */
package com.maven.mavenflip.util

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.view.activity.neoflip.NeoFlipWebActivity
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity

/** The "more" menu of the main screen (rows in layoutMenu): editions, library, login/logout, publisher's site. */
class NeoFlipMenu {
    private var activity: MavenFlipBaseActivity? = null
    private var texts: List<TextView> = emptyList()
    private var images: List<ImageView> = emptyList()
    private var actionClose: (() -> Unit)? = null
    private var actionBottomBar: ((Int) -> Unit)? = null

    fun loadObjects(activity: MavenFlipBaseActivity, root: ViewGroup) {
        this.activity = activity
        // Both lists are indexed like the rows, 0 to 3.
        texts = listOf(R.id.frameText, R.id.frameText1, R.id.frameText2, R.id.frameText3).map { root.findViewById<TextView>(it) }
        images = listOf(R.id.frameImage, R.id.frameImage1, R.id.frameImage2, R.id.frameImage3).map { root.findViewById<ImageView>(it) }
        row(0) { actionBottomBar?.invoke(1) }
        row(1) { actionBottomBar?.invoke(2) }
        row(2) {
            // The login flag is read at click time, so the row acts on the current state even when
            // its label is out of date.
            if ((activity.application as MavenFlipApp).isLogin) {
                // openLogout only clears the flag; the label changes at the next reload or
                // setDarkMode.
                activity.openLogout(null)
            } else {
                activity.startActivity(Intent(activity, NeoFlipNDLoginCpfActivity::class.java))
            }
            actionClose?.invoke()
        }
        row(3) {
            activity.startActivity(Intent(activity, NeoFlipWebActivity::class.java).putExtra("uri", activity.getString(R.string.publisher_site)))
            actionClose?.invoke()
        }
        reload()
    }

    /**
     * The listener goes on the text view's parent, so a tap anywhere in that parent runs the
     * action.
     */
    private fun row(index: Int, action: () -> Unit) {
        (texts[index].parent as View).setOnClickListener { action() }
    }

    fun setActionClose(action: () -> Unit) {
        actionClose = action
    }

    fun setActionBottomBar(action: (Int) -> Unit) {
        actionBottomBar = action
    }

    fun reload() {
        // Does nothing before loadObjects or after closeObjects.
        val activity = activity ?: return
        texts[2].setText(if ((activity.application as MavenFlipApp).isLogin) R.string.main_logout else R.string.main_login)
    }

    fun setDarkMode() {
        val activity = activity ?: return
        reload()
        DarkModeUtil.setDarkMode(activity, texts + images)
    }

    fun closeObjects() {
        activity = null
        texts = emptyList()
        images = emptyList()
        actionClose = null
        actionBottomBar = null
    }
}
