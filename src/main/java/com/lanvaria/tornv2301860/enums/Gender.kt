package com.lanvaria.tornv2301860.enums

/**
 * The genders a new character can take; the declaration order is the order of the options on the
 * registration page.
 */
enum class Gender {
    MALE,
    FEMALE,
}
