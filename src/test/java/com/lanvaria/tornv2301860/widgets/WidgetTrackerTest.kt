/*
 * Checks WidgetTracker's per-provider flag. Marking a provider active makes it count as placed.
 * checkAndClearWidgetState clears the flag when the system holds no instance of that provider,
 * which is the case here because no widget was ever created.
 */
package com.lanvaria.tornv2301860.widgets

import android.appwidget.AppWidgetProvider
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetTrackerTest {
    private val context = RuntimeEnvironment.getApplication()

    class SomeWidget : AppWidgetProvider()

    @Test
    fun flagIsClearedOnlyWhenTheSystemHasNoInstanceLeft() {
        WidgetTracker.markWidgetActive(context, SomeWidget::class.java)
        assertTrue(WidgetTracker.isWidgetPlaced(context, SomeWidget::class.java))
        assertTrue(WidgetTracker.isAnyWidgetPlaced(context))

        // No widget of SomeWidget exists in the app widget manager, so this check must clear the
        // flag.
        WidgetTracker.checkAndClearWidgetState(context, SomeWidget::class.java)

        assertFalse(WidgetTracker.isWidgetPlaced(context, SomeWidget::class.java))
        // Clearing the flag leaves the provider's simple class name in getListOfWidgets.
        assertTrue(WidgetTracker.getListOfWidgets(context).contains("SomeWidget"))
    }
}
