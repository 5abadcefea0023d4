/*
 * Gathers the string keys in one object so every caller shares one spelling; const val values are
 * inlined wherever they are used.
 */
package com.lanvaria.tornv2301860.consts

object User {
    const val API = "api"
    const val HASH = "hash"
    const val USER_DATA = "userData"
    const val USER_ID = "userID"
    const val EMAIL = "email"
    /**
     * Values don't always match their names' casing: this and the two stamp keys are all
     * lowercase.
     */
    const val DRUG_TIME = "drugtime"
    const val ENERGY = "energy"
    const val MAX_ENERGY = "maxEnergy"
    const val NERVE = "nerve"
    const val MAX_NERVE = "maxNerve"
    const val BOOSTER = "booster"
    const val EDUCATION_STAMP = "educationstamp"
    const val TRAVEL_STAMP = "travelstamp"
    const val PLAYER_ID = "playerId"
    const val SERVER_TIMESTAMP = "serverTimestamp"

}
