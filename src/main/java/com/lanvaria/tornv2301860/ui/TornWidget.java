/*
 * Drives a home-screen app widget that shows the logged-in user's message and event counts, four
 * stat bars, chain progress and status text, all fetched from a remote API. Each update pass
 * rebuilds one shared RemoteViews from stored login data, starts a once-per-second "last update"
 * counter on a Handler, and schedules a one-shot 30-second alarm. After the pass, a single request
 * is made, and a non-null JSON response is rendered for each placed widget ID. The nested receiver
 * handles the alarm by broadcasting a standard update back to the provider, and re-arms only while
 * the stored enable flag is true. The context, manager, views, current widget ID and chain flag
 * are instance fields shared by every method, so the processing methods rely on updateAppWidget
 * having run first on the same object.
 */
package com.lanvaria.tornv2301860.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.lanvaria.tornv2301860.R;
import com.lanvaria.tornv2301860.models.UserModel;
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository;
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository;
import com.lanvaria.tornv2301860.services.ServerService;
import com.lanvaria.tornv2301860.utils.RequestHandler;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TornWidget extends AppWidgetProvider {
    public static final String TAG = "TornWidget";
    public static final String API_URL_USER = "https://api.torn.com/user/";
    public static final String API_URL_FACTION = "https://api.torn.com/faction/";

    /**
     * Seconds since the last updateAppWidget reset. It is shown in the timer text and stops the
     * ticking once it reaches 29.
     */
    private int seconds = 0;
    //Variables for torn widget
    public Context wContext;
    public RemoteViews remoteViews; //our remoteView in the widget xml
    public AppWidgetManager tAppWidgetManager; //used for instantiating the widget elsewhere
    /**
     * Overwritten by each updateAppWidget call, so later pushes go to the most recently updated
     * widget ID; response callbacks set it to each placed widget ID in turn.
     */
    public int tAppWId; //current instance of the widget, used to differentiate between separate instances
    private UserModel userModel;
    private RequestHandler requestHandler;
    private static final String onClickEvent = "onClickEvent";
    /**
     * The no-argument constructor binds to the looper of the thread that creates the provider, so
     * posted runnables run on that thread.
     */
    final Handler handler = new Handler();
    /**
     * Set by processChain and read by combineStats to choose a width budget. Because processData
     * runs processStats before processChain, stats use the value left by the previous response on
     * this object, which starts as true.
     */
    boolean hasChain = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each call rebuilds the shared remoteViews and restarts the timer, so after the loop the
        // fields describe only the last ID in the array.
        int count = appWidgetIds.length;
        for (int i = 0; i < count; i++) {
            int widgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, widgetId);
        }

        // Runs once after the loop; the fetched data is pushed to every placed widget ID.
        collectWidgetData();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive still dispatches the standard widget broadcasts. Only the custom click
        // action set by getPendingSelfIntent reaches this branch.
        if (onClickEvent.equals(intent.getAction())) {
            Intent newIntent = context.getPackageManager().getLaunchIntentForPackage(
                    context.getPackageName());
            try {
                context.startActivity(newIntent);

                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // After launching the app, all placed instances are refreshed at once rather than
                // waiting for the alarm. Any exception from the launch or the refresh is reported
                // to Sentry instead of propagating.
                onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, TornWidget.class)));
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // Runs when the first instance is placed. It sets the flag the receiver reads to decide
        // whether to re-arm, then schedules the first alarm.
        SettingsRepository.getInstance(context).setTornWidgetEnable(true);
        this.startAlarm(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Clears the flag on any removal, even if other instances stay placed. The receiver then
        // cancels instead of re-arming, although each later updateAppWidget call still schedules
        // an alarm through startAlarm.
        SettingsRepository.getInstance(context).setTornWidgetEnable(false);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        SettingsRepository.getInstance(context).setTornWidgetEnable(false);
    }

    /**
     * Schedules a single broadcast to WidgetBroadcastReceiver 30 seconds from now. The intent and
     * request code 0 match the receiver's own, so they resolve to the same PendingIntent, and a
     * new set replaces the pending alarm instead of adding a second one.
     */
    private void startAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));

        Intent alarmIntent = new Intent(context, WidgetBroadcastReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

        long refreshDelayMs = 30 * 1000;

        Date date = new Date();
        long startAt = date.getTime() + refreshDelayMs;

        try {
            if (alarmMgr != null) {
                // On API 24 and above, setExact asks for delivery at startAt. The else branch uses
                // set, which the system may defer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, startAt, alarmPendingIntent);
                } else {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, startAt, alarmPendingIntent);
                }
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }
    }

    /**
     * Builds a broadcast aimed at this provider class carrying the custom action, so a tap comes
     * back through onReceive rather than opening an activity directly.
     */
    protected PendingIntent getPendingSelfIntent(Context context) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(onClickEvent);

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Stores the context, manager and ID for the methods that run later, shows either the data
     * sections or the error section depending on login, restarts the counter, attaches the click
     * handler and re-arms the alarm. It does not fetch data itself; onUpdate calls
     * collectWidgetData afterwards.
     */
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        tAppWidgetManager = appWidgetManager; //assign the parameter to the object variable so that other method can use it
        tAppWId = appWidgetId;
        wContext = context;

        Log.d(TAG, "========================= RUN WIDGET =========================");

        UserRepository userRepository = new UserRepository(wContext);
        getUserModel();

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.torn_widget);
        requestHandler = new RequestHandler();

        if (userRepository.isLoggedIn()) {
            remoteViews.setViewVisibility(R.id.errorLayout, View.GONE);
            remoteViews.setViewVisibility(R.id.statisticLayout, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.statusLayout, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.errorLayout, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.statisticLayout, View.GONE);
            remoteViews.setViewVisibility(R.id.statusLayout, View.GONE);
        }

        // Removes counter runnables left by an earlier pass, so only one counter ticks and it
        // starts again from zero.
        handler.removeCallbacksAndMessages(null);
        seconds = 0;

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String timerText = "Last update was " + seconds + "s ago";

                try {
                    // A null key blanks the timer. getUserApiKey also switches the views to the
                    // credentials error for a null or empty key, while an empty key still shows
                    // the timer text because only null blanks it.
                    timerText = (getUserApiKey() == null) ? "" : timerText;

                    remoteViews.setTextViewText(R.id.timer, timerText);
                    tAppWidgetManager.updateAppWidget(tAppWId, remoteViews);
                } catch (Exception e) {
                    Sentry.captureException(e);
                }

                seconds++;

                // Trace: the first run shows "0s", then each second adds one. When the display
                // reads "28s ago", seconds becomes 29 and posting stops, about a second before the
                // 30-second alarm starts the next pass.
                if (seconds < 29) {
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.post(runnable);

        //intent to update the widget (we need to build an intent which can be used by the remoteView to send a signal back to this class
        //when the user clicks on the widget. That is setOnClickPendingIntent().
        remoteViews.setOnClickPendingIntent(R.id.widgetView, getPendingSelfIntent(context));
        // Pushes the visibility and click handler immediately, before any response data arrives.
        tAppWidgetManager.updateAppWidget(tAppWId, remoteViews);

        this.startAlarm(context);
    }

    /**
     * Builds a fresh snapshot of id, username, email, API key and hash from UserRepository on
     * every call.
     */
    private void getUserModel() {
        UserRepository userRepository = new UserRepository(wContext);
        userModel = new UserModel(userRepository.getId(), userRepository.getUsername(),
                userRepository.getEmail(), userRepository.getApi(), userRepository.getHash());
    }

    /**
     * Loads the model lazily. As a side effect, a missing key pushes the credentials error to the
     * current widget ID on every call, including each timer tick.
     */
    public String getUserApiKey() {
        if (userModel == null) {
            getUserModel();
        }

        String key = userModel.getApi();

        if (key == null || key.isEmpty()) {
            handleErrors(Widget.ERROR_CREDENTIALS);
        }

        return key;
    }

    public int getUserId() {
        if (userModel == null) {
            getUserModel();
        }

        int userID = userModel.getId();

        // An id of -1 is treated as no stored user.
        if (userID == -1) {
            handleErrors(Widget.ERROR_CREDENTIALS);
        }

        return userID;
    }

    /**
     * The request URL is the base user URL from ServerService with the numeric user id appended.
     * The query carries the key and the comma-separated selections.
     */
    public void collectWidgetData() {
        HashMap<String, String> params = new HashMap<>();
        params.put(Widget.SELECTIONS, Widget.SELECTIONS_TO_FETCH);
        // The key is added before the null check below. When it is null, no request is made, and
        // getUserApiKey has already shown the credentials error.
        params.put(Widget.KEY, getUserApiKey());

        try {
            if (getUserApiKey() != null) {
                requestHandler.makeRequest(new ServerService(wContext).getUserApiUrl() + getUserId(), params, new RequestHandler.OnResponse() {
                    @Override
                    public void onResponse(JSONObject jsonObject, int code) {
                        // A null response is only logged, so the widget keeps whatever it last
                        // displayed.
                        if (jsonObject == null) {
                            Log.d(TAG, "onResponse: jsonObject is null");
                        } else {
                            Gson gson = new Gson();
                            String json = gson.toJson(jsonObject);
                            Log.d(TAG, "onResponse: " + json);

                            try {
                                // Each placed ID is assigned to tAppWId before processData, so
                                // every push inside targets that ID, and all instances receive the
                                // same content. A JSONException ends the loop, which skips any
                                // remaining IDs.
                                for (int id : tAppWidgetManager.getAppWidgetIds(new ComponentName(wContext, TornWidget.class))) {
                                    tAppWId = id;
                                    processData(jsonObject);
                                }
                            } catch (JSONException e) {
                                Sentry.captureException(e);
                            }
                        }
                    }
                });
            }
        } catch (UnsupportedEncodingException e) {
            Sentry.captureException(e);
        }
    }


    /**
     * Hides the data sections and sets a message for the two known types. Any other type changes
     * only visibility, then the result is pushed to the current tAppWId.
     */
    private void handleErrors(String type) {
        remoteViews.setViewVisibility(R.id.errorLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.statisticLayout, View.GONE);
        remoteViews.setViewVisibility(R.id.statusLayout, View.GONE);

        switch (type) {
            case (Widget.ERROR_CREDENTIALS):
                remoteViews.setTextViewText(R.id.errorLayoutText, "Please login into the TORN app");
                break;
            case (Widget.ERROR_FETCH):
                remoteViews.setTextViewText(R.id.errorLayoutText, "Error. Please check internet connection");
                break;
        }

        tAppWidgetManager.updateAppWidget(tAppWId, remoteViews);
    }

    /**
     * Order matters: processNotifications and processChain throw on a missing field and abort the
     * rest, and processStats reads hasChain before processChain updates it.
     */
    public void processData(JSONObject data) throws JSONException {
        // Process user notifications
        processNotifications(data);

        // Process user stats
        processStats(data);

        // Process user chain
        processChain(data);

        // Process user status
        processUserInfo(data);
    }

    public void processNotifications(JSONObject data) throws JSONException {
        JSONObject notifications = data.getJSONObject(Widget.NOTIFICATIONS);
        String messagesCount = notifications.getString(Widget.MESSAGES);
        String eventsCount = notifications.getString(Widget.EVENTS);

        remoteViews.setTextViewText(R.id.messageCount, messagesCount);
        remoteViews.setTextViewText(R.id.eventCount, eventsCount);

        // The count is read as a string for display and as an int to choose the highlighted icon
        // and colour. A non-numeric value throws and aborts processData.
        if (notifications.getInt(Widget.MESSAGES) > 0) {
            remoteViews.setImageViewResource(R.id.messageIcon, R.drawable.w_ic_messages_hover);
            remoteViews.setTextColor(R.id.messageCount, wContext.getResources().getColor(R.color.notifications));
        } else {
            remoteViews.setImageViewResource(R.id.messageIcon, R.drawable.w_ic_messages_default);
            remoteViews.setTextColor(R.id.messageCount, wContext.getResources().getColor(R.color.notificationsDefault));
        }

        if (notifications.getInt(Widget.EVENTS) > 0) {
            remoteViews.setImageViewResource(R.id.eventIcon, R.drawable.w_ic_events_hover);
            remoteViews.setTextColor(R.id.eventCount, wContext.getResources().getColor(R.color.notifications));
        } else {
            remoteViews.setImageViewResource(R.id.eventIcon, R.drawable.w_ic_events_default);
            remoteViews.setTextColor(R.id.eventCount, wContext.getResources().getColor(R.color.notificationsDefault));
        }

        tAppWidgetManager.updateAppWidget(tAppWId, remoteViews); //push current state of remoteView to the widget
    }

    public void processStats(JSONObject data) throws JSONException {
        // Missing bar objects throw here, outside the try below, and abort processData. Failures
        // inside the try are only logged, and views already set before the failure are kept.
        JSONObject energy = data.getJSONObject(Widget.ENERGY);
        JSONObject nerve = data.getJSONObject(Widget.NERVE);
        JSONObject happy = data.getJSONObject(Widget.HAPPY);
        JSONObject life = data.getJSONObject(Widget.LIFE);

        try {
            remoteViews.setTextViewText(R.id.energyText, combineStats(energy));
            remoteViews.setTextViewText(R.id.nerveText, combineStats(nerve));
            remoteViews.setTextViewText(R.id.happyText, combineStats(happy));
            remoteViews.setTextViewText(R.id.lifeText, combineStats(life));

            // The arguments are the max, the progress and a non-indeterminate mode, so a bar at 50
            // of 100 shows half full.
            remoteViews.setProgressBar(R.id.energyProgress, energy.getInt(Widget.MAXIMUM), energy.getInt(Widget.CURRENT), false);
            remoteViews.setProgressBar(R.id.nerveProgress, nerve.getInt(Widget.MAXIMUM), nerve.getInt(Widget.CURRENT), false);
            remoteViews.setProgressBar(R.id.happyProgress, happy.getInt(Widget.MAXIMUM), happy.getInt(Widget.CURRENT), false);
            remoteViews.setProgressBar(R.id.lifeProgress, life.getInt(Widget.MAXIMUM), life.getInt(Widget.CURRENT), false);
        } catch (Exception e) {
            Log.d(TAG, "processStats: " + e.getMessage());
        }

        tAppWidgetManager.updateAppWidget(tAppWId, remoteViews);
    }

    /**
     * Measures "current/maximum" with an 11-pixel Paint against the budget. If the text is wider,
     * only the current value is returned, so a long pair shrinks to one number.
     */
    public String combineStats(JSONObject object) throws JSONException {
        String current = object.getString(Widget.CURRENT);
        String maximum = object.getString(Widget.MAXIMUM);
        String text = current + "/" + maximum;
        // The budget is 59 pixels when no chain row is shown and 52 when one is, since the chain
        // takes horizontal space.
        int emptySpace = !this.hasChain ? 59 : 52;

        Paint textPaint = new Paint();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(11);

        return textPaint.measureText(text) > emptySpace ? current : text;
    }

    /**
     * Uses digit counts instead of measured width. For example, "25" and "100" give "25/100",
     * while "1500" and "2500" are each longer than 3 characters, so only "1500" is returned.
     */
    public String combineChain(JSONObject object) throws JSONException {
        String current = object.getString(Widget.CURRENT);
        String maximum = object.getString(Widget.MAXIMUM);
        String text = current + "/" + maximum;
        int emptySpace = 3;

        return maximum.length() > emptySpace || current.length() > emptySpace ? current : text;
    }

    public void processChain(JSONObject data) throws JSONException {
        // An error object whose code is the string "6" hides the chain row and marks hasChain
        // false. Any other error falls through to the normal path, where the missing chain object
        // is caught and logged.
        if (data.has(Widget.ERROR)
                && Widget.API_ERROR_CODE_6.equals(data.getJSONObject(Widget.ERROR).getString(Widget.API_ERROR_CODE))) {
            remoteViews.setViewVisibility(R.id.chainWrapper, View.GONE);

            hasChain = false;
        } else {
            try {
                hasChain = true;

                JSONObject chain = data.getJSONObject(Widget.CHAIN);
                String currentMax = combineChain(chain);

                // Both values are at most 3 characters here, so "0/0" only matches when both are
                // zero. An empty chain is hidden but its text and bar are still set.
                if (currentMax.equals("0/0")) {
                    hasChain = false;
                    remoteViews.setViewVisibility(R.id.chainWrapper, View.GONE);
                } else {
                    remoteViews.setViewVisibility(R.id.chainWrapper, View.VISIBLE);
                }

                remoteViews.setTextViewText(R.id.chainText, currentMax);
                remoteViews.setProgressBar(R.id.chainProgress, chain.getInt(Widget.MAXIMUM), chain.getInt(Widget.CURRENT), false);
            } catch (Exception e) {
                Log.d(TAG, "processChain: " + e.getMessage());
            }
        }

        tAppWidgetManager.updateAppWidget(tAppWId, remoteViews);
    }

    /**
     * Missing status data is only logged, so the previous status text stays on screen.
     */
    public void processUserInfo(JSONObject data) {
        try {
            JSONObject status = data.getJSONObject(Widget.STATUS);
            remoteViews.setTextViewText(R.id.statusText, status.getString(Widget.DESCRIPTION));
        } catch (Exception e) {
            Log.d(TAG, "processUserInfo: " + e.getMessage());
        }

        tAppWidgetManager.updateAppWidget(tAppWId, remoteViews);
    }

    /**
     * Holds the request parameter names, the response field names and the error type labels used
     * by handleErrors.
     */
    private static class Widget {
        static final String ERROR_CREDENTIALS = "credentials";
        static final String ERROR_FETCH = "fetchError";

        static final String KEY = "key";
        static final String MIN = "min";
        static final String MAX = "max";
        static final String CURRENT = "current";
        static final String MAXIMUM = "maximum";
        static final String EMPTY = "";
        static final String SELECTIONS = "selections";
        static final String NOTIFICATIONS = "notifications";
        static final String ENERGY = "energy";
        static final String NERVE = "nerve";
        static final String HAPPY = "happy";
        static final String LIFE = "life";
        static final String BARS = "bars";
        static final String CHAIN = "chain";
        static final String STATS = "stats";
        static final String STATUS = "status";
        static final String INFO = "info";
        static final String DESCRIPTION = "description";
        /**
         * All three selections are requested together in one call, and the notifications, bar
         * objects, chain and status are read from that single response.
         */
        static final String SELECTIONS_TO_FETCH = "profile,bars,notifications";
        static final String MESSAGES = "messages";
        static final String EVENTS = "events";
        static final String ERROR = "error";
        static final String API_ERROR_CODE = "code";
        static final String API_ERROR_CODE_6 = "6";
    }

    /**
     * Receives the alarm broadcasts. This receiver is separate from the provider, so it reaches
     * the provider only through the update broadcast it sends.
     */
    public static class WidgetBroadcastReceiver extends BroadcastReceiver {
        /**
         * 30,000 ms, the same delay startAlarm uses.
         */
        public final Integer interval = 30 * 1000;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Refresh widget data");

            // Sends the update first, then re-arms, so every alarm fire leads to one refresh.
            this.widgetUpdate(context);

            // Restart the alarm
            AlarmManager alarmMgr = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
            Intent alarmIntent = new Intent(context, WidgetBroadcastReceiver.class);
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

            Date date = new Date();
            long startAt = date.getTime() + this.interval;

            try {
                // Re-arms while the enable flag is true. Otherwise it cancels the matching
                // PendingIntent, which ends the alarm cycle until an update pass calls startAlarm
                // again.
                if (SettingsRepository.getInstance(context).getSettings().getTornWidgetEnable()) {
                    if (alarmMgr != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, startAt, alarmPendingIntent);
                        } else {
                            alarmMgr.set(AlarmManager.RTC_WAKEUP, startAt, alarmPendingIntent);
                        }
                    }
                } else {
                    if (alarmMgr != null) {
                        alarmMgr.cancel(alarmPendingIntent);
                    }
                }
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }

        /**
         * Sends an explicit ACTION_APPWIDGET_UPDATE with every placed ID.
         * AppWidgetProvider.onReceive turns this into an onUpdate call on the provider.
         */
        public void widgetUpdate(Context context) {
            Intent intent = new Intent(context, TornWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            int[] ids = AppWidgetManager.getInstance(context.getApplicationContext())
                    .getAppWidgetIds(new ComponentName(context.getApplicationContext(), TornWidget.class));

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
