/*
 * Stand-in for Firebase Analytics (firebase-analytics), not the real library; nothing is sent
 * anywhere. Called by RalnoNixApp (setAnalyticsCollectionEnabled), LoginActivity and
 * ProjectListFragment (logEvent). Every logged event is kept in memory, in order, for a test to read
 * with getLoggedEvents. One instance per application (a new application starts a fresh record).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final Context mAppContext;
    private final List<Event> mEvents = new ArrayList<>();

    private FirebaseAnalytics(Context appContext) {
        mAppContext = appContext;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new FirebaseAnalytics(appContext);
        }
        return sInstance;
    }

    /** Nothing is sent anywhere, so there is nothing to switch. */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public void logEvent(String name, Bundle params) {
        synchronized (mEvents) {
            mEvents.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    public List<Event> getLoggedEvents() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
