/*
 * Static helpers that write bar values into home-screen widget RemoteViews and hide or show the
 * progress views for the named bars. Each call changes only the RemoteViews passed in, so the
 * caller must push that RemoteViews to the widget for the change to appear.
 */
package app.widget3;

import android.view.View;
import android.widget.RemoteViews;

import com.lanvaria.tornv2301860.R;
import com.lanvaria.tornv2301860.widgets.data.Bar;

public final class WidgetViewUpdater {
    /**
     * Writes both values as plain decimal text and sets a determinate bar: current 40 with maximum
     * 100 shows "40", "100" and a bar 40 percent full.
     */
    public static void updateProgressBar(RemoteViews remoteView, int current, int maximum, int currentTextId, int maximumTextId, int progressBarId) {
        remoteView.setTextViewText(currentTextId, String.valueOf(current));
        remoteView.setTextViewText(maximumTextId, String.valueOf(maximum));
        remoteView.setProgressBar(progressBarId, maximum, current, false);
    }

    /**
     * Only the digit count of the decimal string is checked, so a minus sign counts: a current
     * value of -100 gives "-100", four characters, and hides the views.
     */
    public static void updateBarVisibility(RemoteViews remoteView, Bar bar, String barName) {
        // Hide the views when either value has more than three digits
        int visibility = (String.valueOf(bar.getMaximum()).length() > 3 || String.valueOf(bar.getCurrent()).length() > 3) ? View.GONE : View.VISIBLE;
        // For example, a maximum of 1000 has four digits and hides the views, while 999 keeps them
        // shown.
        switch (barName) {
            // Each named case sets its own bar and text pair and returns at once, so no case falls
            // through into the next.
            case "energy":
                remoteView.setViewVisibility(R.id.widget_erank_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_energy_progress_text, visibility);
                return;
            case "life":
                remoteView.setViewVisibility(R.id.widget_lpt_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_lpt_progress_text, visibility);
                return;
            case "chain":
                remoteView.setViewVisibility(R.id.widget_cwtt_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_cwtt_progress_text, visibility);
                return;
            case "happy":
                remoteView.setViewVisibility(R.id.widget_happy_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_happiness_progress_text, visibility);
                return;
            case "nerve":
                remoteView.setViewVisibility(R.id.widget_nerve_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_nerve_progress_text, visibility);
                return;
            // Any other name applies the same visibility to all five bar and text pairs; a null
            // barName throws NullPointerException, because Java's string switch does.
            default:
                remoteView.setViewVisibility(R.id.widget_erank_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_energy_progress_text, visibility);
                remoteView.setViewVisibility(R.id.widget_nerve_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_nerve_progress_text, visibility);
                remoteView.setViewVisibility(R.id.widget_happy_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_happiness_progress_text, visibility);
                remoteView.setViewVisibility(R.id.widget_lpt_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_lpt_progress_text, visibility);
                remoteView.setViewVisibility(R.id.widget_cwtt_progress_bar, visibility);
                remoteView.setViewVisibility(R.id.widget_cwtt_progress_text, visibility);
                return;
        }
    }
}
