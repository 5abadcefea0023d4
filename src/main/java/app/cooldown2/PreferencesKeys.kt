package app.cooldown2

import app.widget.CooldownsWidgetStore

/**
 * Keys the cooldown hosts' loaders read: each is one of the three cooldowns the refresh job
 * stores (TileHost = drug, BannerHost = medical, CooldownPanel = booster).
 */
object PreferencesKeys {
    val idWidgetTheme = CooldownsWidgetStore.DRUG_COOLDOWN
    val idWidgetConfiguration = CooldownsWidgetStore.DRUG_COOLDOWN
    val idWidgetPrefs = CooldownsWidgetStore.MEDICAL_COOLDOWN
    val idWidgetStatus = CooldownsWidgetStore.MEDICAL_COOLDOWN
    val idWidgetId = CooldownsWidgetStore.BOOSTER_COOLDOWN
    val idWidgetSize = CooldownsWidgetStore.BOOSTER_COOLDOWN
}
