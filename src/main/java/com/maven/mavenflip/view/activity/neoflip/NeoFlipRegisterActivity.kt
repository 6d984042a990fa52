package com.maven.mavenflip.view.activity.neoflip

import com.maven.mavenflip.R
import com.maven.mavenflip.view.activity.neoflipND.NeoFlipNDLoginCpfActivity

/** Creates an account (name, CPF, password) on the content service, then is logged in. */
class NeoFlipRegisterActivity : NeoFlipNDLoginCpfActivity() {
    override val isRegister = true

    override fun refused(code: Int?) = if (code == 409) R.string.drawer_cpf_exists else R.string.neoflip2_error_service
}
