package app.cooldown2

import app.widget.CooldownsWidgetStore

/**
 * Keys the cooldown hosts' loaders read: each is one of the three cooldowns the refresh job
 * stores (TileHost = drug, BannerHost = medical, CooldownPanel = booster).
 */
object PreferencesKeys {
    val drugTimeLeft = CooldownsWidgetStore.DRUG_COOLDOWN
    val drugLocalTime = CooldownsWidgetStore.DRUG_COOLDOWN
    val medicalTimeLeft = CooldownsWidgetStore.MEDICAL_COOLDOWN
    val medicalLocalTime = CooldownsWidgetStore.MEDICAL_COOLDOWN
    val boosterTimeLeft = CooldownsWidgetStore.BOOSTER_COOLDOWN
    val boosterLocalTime = CooldownsWidgetStore.BOOSTER_COOLDOWN
}
