/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging), not the real library.
 * A push message's data as FcmMessageHandler.onMessageReceived reads it (getData: "command",
 * "userUuid"); a test or the host builds one from a map.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }
}
