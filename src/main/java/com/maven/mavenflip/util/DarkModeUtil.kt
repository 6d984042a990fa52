/*
 * Keeps a dark-mode flag in the shared "mavenflip" preferences and colours views from it. Each
 * colour is picked at call time through color, so views painted before a toggle keep their old
 * colours until they are painted again. paint chooses by view type, and the setDarkMode overloads
 * apply it to lists of views, a root layout with child ids, a toolbar, the side drawer and the
 * bottom bar. The Boolean setDarkMode only stores the flag.
 */
package com.maven.mavenflip.util

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.R

/**
 * Stores the app's own dark mode and colours views, bars and icons for it.
 */
object DarkModeUtil {
    private const val KEY = "darkMode"

    private fun prefs(context: Context) = context.getSharedPreferences("mavenflip", Context.MODE_PRIVATE)

    /** On the first run takes the device's night mode, stores it and calls back. */
    fun checkDeviceFirstTime(context: Context, callback: () -> Unit) {
        // Acts only while the key is missing; once the Boolean setDarkMode has stored a value,
        // neither the device mode nor the callback is used again.
        if (!prefs(context).contains(KEY)) {
            // Masking uiMode keeps only the night bits, which equal UI_MODE_NIGHT_YES when the
            // device uses its dark theme.
            val mode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            setDarkMode(context, mode == Configuration.UI_MODE_NIGHT_YES)
            callback()
        }
    }

    /**
     * false while nothing is stored yet.
     */
    fun isDarkMode(context: Context) = prefs(context).getBoolean(KEY, false)

    fun setDarkMode(context: Context, isDarkMode: Boolean) {
        prefs(context).edit().putBoolean(KEY, isDarkMode).apply()
    }

    private fun color(context: Context, dark: Int, light: Int) =
        ContextCompat.getColor(context, if (isDarkMode(context)) dark else light)

    fun textColor(context: Context) = color(context, R.color.neoFlipTintColorDark, R.color.neoFlipTintColor)

    private fun backColor(context: Context) = color(context, R.color.neoFlipBackColorDark, R.color.neoFlipBackColor)

    private fun paint(context: Context, view: View) {
        // Order matters: an EditText or a Button is a TextView and gets the text colour, and only
        // views that are neither images nor text get the background colour.
        when (view) {
            is ImageView -> view.setColorFilter(textColor(context))
            is TextView -> view.setTextColor(textColor(context))
            else -> view.setBackgroundColor(backColor(context))
        }
    }

    fun setDarkMode(
        context: Context, views: List<View?>, imgTitle: ImageView? = null, imgDarkMode: ImageView? = null,
        toolbar: View? = null, root: ViewGroup? = null, navigationView: NavigationView? = null,
        bottomBar: BottomNavigationView? = null, viewsId: List<Int> = emptyList()
    ) {
        // The toolbar and the bottom bar share this bar shade, which is separate from the page
        // background.
        val barColor = color(context, R.color.neoFlipBackColorDarkToolbar, R.color.neoFlipBackColorToolbar)
        views.forEach { it?.let { view -> paint(context, view) } }
        // Dark mode shows the bright icon, light mode the moon icon.
        imgDarkMode?.setImageResource(if (isDarkMode(context)) R.drawable.ic_neoflip_harpers_bright else R.drawable.ic_neoflip_harpers_moon)
        imgTitle?.setColorFilter(textColor(context))
        root?.let { setDarkMode(context, it, viewsId) }
        toolbar?.setBackgroundColor(barColor)
        // The title is looked up by id and skipped when the toolbar has none.
        toolbar?.findViewById<TextView>(R.id.txtTitle)?.let { paint(context, it) }
        navigationView?.apply {
            setBackgroundColor(backColor(context))
            itemTextColor = ColorStateList.valueOf(textColor(context))
            itemIconTintList = ColorStateList.valueOf(textColor(context))
        }
        bottomBar?.apply {
            setBackgroundColor(barColor)
            // Bottom-bar items use the highlight state list, while the drawer above uses a single
            // colour for every state.
            itemIconTintList = getColorStateList(context)
            itemTextColor = getColorStateList(context)
        }
    }

    /** Colours [root] and each view of [viewsId] under it; ids not found are skipped. */
    fun setDarkMode(context: Context, root: ViewGroup, viewsId: List<Int>) {
        root.setBackgroundColor(backColor(context))
        // Children are found by id and painted by type; the root itself always gets the background
        // colour.
        viewsId.forEach { id -> root.findViewById<View>(id)?.let { paint(context, it) } }
    }

    fun setDarkModeLine(context: Context, view: View) {
        view.setBackgroundColor(Color.parseColor(if (isDarkMode(context)) "#3d3d3d" else "#eeeeee"))
    }

    fun setDarkModeEditText(context: Context, list: List<EditText?>) {
        list.forEach {
            it?.setTextColor(textColor(context))
            it?.setHintTextColor(Color.GRAY)
        }
    }

    /** The mode's highlight for the selected or checked state, the mode's text colour otherwise. */
    fun getColorStateList(context: Context) = color(context, R.color.neoFlipHighlightDark, R.color.neoFlipHighlight).let {
        // States are tried in order and the empty set matches any state, so a selected or checked
        // item gets the highlight and every other item gets the text colour.
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(it, it, textColor(context))
        )
    }
}
