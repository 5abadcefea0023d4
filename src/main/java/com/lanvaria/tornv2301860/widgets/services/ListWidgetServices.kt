package com.lanvaria.tornv2301860.widgets.services

import android.content.Intent
import android.widget.RemoteViewsService
import app.widget.factories.EventsRemoteViewsFactory
import app.widget.factories.LogRemoteViewsFactory
import app.widget.factories.MessagesRemoteViewsFactory

/*
 * The RemoteViewsServices behind the list widgets' ListViews: each hands the intent the widget's
 * update built to the widget's factory.
 */

class LogWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = LogRemoteViewsFactory(applicationContext, intent)
}

class MessagesWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = MessagesRemoteViewsFactory(applicationContext, intent)
}

class EventsWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = EventsRemoteViewsFactory(applicationContext, intent)
}
