package com.lanvaria.tornv2301860.data

/** One line of the device info shown in the settings drawer. */
data class DeviceInfoItem(val name: String, val value: String)
