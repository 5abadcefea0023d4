package com.lanvaria.tornv2301860.enums

/**
 * The notification sounds offered in the settings: each plays the raw resource [resourceName]
 * and is listed under [title]. CUSTOM is a sound the user picked through the system picker.
 */
enum class TornSounds(val resourceName: String, val title: String) {
    CHIRP1("chirp1", "Chirp 1"),
    CHIRP2("chirp2", "Chirp 2"),
    CHIRP3("chirp3", "Chirp 3"),
    CLICK1("click1", "Click 1"),
    CLICK2("click2", "Click 2"),
    DATA1("data1", "Data 1"),
    DATA2("data2", "Data 2"),
    DATA3("data3", "Data 3"),
    DOUBLE2("double2", "Double"),
    ELECTRONIC1("electronic1", "Electronic 1"),
    ELECTRONIC2("electronic2", "Electronic 2"),
    FUTURE1("future1", "Future 1"),
    FUTURE2("future2", "Future 2"),
    GCLOUD("gcloud", "Cloud"),
    PLINK1("plink1", "Plink 1"),
    PLINK2("plink2", "Plink 2"),
    SOFTBEEP1("softbeep1", "Soft beep 1"),
    SOFTBEEP2("softbeep2", "Soft beep 2"),
    SUBTLE("subtle", "Subtle"),
    TRANSMISSION1("transmission1", "Transmission 1"),
    TRANSMISSION2("transmission2", "Transmission 2"),
    WARBLE1("warble1", "Warble 1"),
    WARBLE2("warble2", "Warble 2"),
    CUSTOM("custom", "Custom");

    companion object {
        @JvmStatic
        fun findByTitle(title: String?): TornSounds =
            entries.first { it.title.equals(title, ignoreCase = true) }

        @JvmStatic
        fun findByName(name: String?): TornSounds? =
            entries.firstOrNull { it.resourceName == name }
    }
}
