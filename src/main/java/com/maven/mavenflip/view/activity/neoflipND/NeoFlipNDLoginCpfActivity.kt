/*
 * Collects the visible name, CPF and password fields, refuses to send while any of them is blank,
 * and posts them to the content service under "login", or under "register" when isRegister is
 * true. The post runs through ContentService.async, and its answer is observed on this activity. A
 * 200 marks the app as logged in and closes the screen; any other answer shows the message chosen
 * by refused. isRegister and refused are open so that a subclass can change them.
 */
package com.maven.mavenflip.view.activity.neoflipND

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.service.ContentService
import com.maven.mavenflip.util.DarkModeUtil

/** Signs in with CPF and password on the content service; the register screen adds the name. */
open class NeoFlipNDLoginCpfActivity : AppCompatActivity() {
    /**
     * Read in onCreate to decide the name field's visibility, the button label and the service
     * path, so an override must not depend on state set later in onCreate.
     */
    protected open val isRegister = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_account)
        val name = findViewById<EditText>(R.id.edtName)
        val cpf = findViewById<EditText>(R.id.edtCpf)
        val password = findViewById<EditText>(R.id.edtPassword)
        // The name field's visibility is also what decides whether "name" is sent, because the
        // click handler keeps only visible fields.
        name.visibility = if (isRegister) View.VISIBLE else View.GONE
        DarkModeUtil.setDarkMode(this, window.decorView as ViewGroup, emptyList())
        DarkModeUtil.setDarkModeEditText(this, listOf(name, cpf, password))
        val send = findViewById<Button>(R.id.btnSend)
        send.setText(if (isRegister) R.string.drawer_register else R.string.drawer_login)
        send.setOnClickListener {
            // Example: on login the name field is GONE, so fields is [("cpf", …), ("password",
            // …)]; on register it holds all three pairs. Values are sent untrimmed.
            val fields = listOf("name" to name, "cpf" to cpf, "password" to password)
                .filter { it.second.visibility == View.VISIBLE }.map { it.first to it.second.text.toString() }
            // isBlank also rejects a field that holds only spaces.
            if (fields.any { it.second.isBlank() }) {
                Toast.makeText(this, R.string.drawer_empty_field, Toast.LENGTH_LONG).show()
            } else {
                val path = if (isRegister) "register" else "login"
                // Each (parameter, value) pair is spread as a vararg into the post.
                ContentService.async(this) { ContentService.post(applicationContext, path, *fields.toTypedArray()) }
                    .observe(this) { code ->
                        if (code == 200) {
                            (application as MavenFlipApp).isLogin = true
                            finish()
                        } else {
                            // A null code and any non-200 code both end here; refused tells the
                            // two apart.
                            Toast.makeText(this, refused(code), Toast.LENGTH_LONG).show()
                        }
                    }
            }
        }
    }

    /** The message for a refused answer; null is the service being out of reach. */
    protected open fun refused(code: Int?) = if (code == null) R.string.neoflip2_error_service else R.string.drawer_login_invalid
}
