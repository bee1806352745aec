/*
 * Launcher entry point that installs device setup on itself, picks the first real screen, starts
 * it and finishes at once. The choice is between the landscape splash and the portrait main
 * activity.
 */
package com.selvivia.dst

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import app.util.AppUtils
import app.settings.LanguageSettings
import app.transfer.CastFeature

class StartActivity : Activity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context applies the language chosen in LanguageSettings before any
        // resources are loaded.
        super.attachBaseContext(LanguageSettings.createLocalizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.deviceSetup.install(this)
        // Landscape is chosen when any one holds: the device is in television UI mode,
        // CastFeature.verified is set, or the current orientation is landscape.
        val television = (getSystemService(UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            CastFeature.verified || resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val target = if (television) LandscapeSplashActivity::class.java else PortraitMainActivity::class.java
        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target in the task
        // instead of stacking a new one on top.
        startActivity(Intent(this, target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
