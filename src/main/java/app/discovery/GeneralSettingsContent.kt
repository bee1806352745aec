package app.discovery

import app.util.AppUtils

/** Fills the hub's General settings card. */
class GeneralSettingsContent(private val hub: HubActivityBase) : () -> Unit {
    override fun invoke() {
        AppUtils.addGeneralSettings(hub, hub.content, false)
    }
}
