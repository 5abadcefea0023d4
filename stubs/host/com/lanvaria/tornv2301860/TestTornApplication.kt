package com.lanvaria.tornv2301860

import stubs.host.FakeAndroidKeyStore

/**
 * Robolectric runs this in place of TornApplication (its "Test" name rule): it gives the host the
 * device's keystore stand-in before the app starts; the app's own start-up runs unchanged.
 */
class TestTornApplication : TornApplication() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        super.onCreate()
    }
}
