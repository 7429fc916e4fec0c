/*
 * Stand-in for Firebase Instance ID (firebase-iid), not the real library. Called by LoginActivity
 * (getToken, the push token sent with the user) and AccountActivity (deleteToken on sign-out).
 * getToken makes a random token per sender and scope and keeps it until deleteToken; no network.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final Map<String, String> mTokens = new HashMap<>();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = authorizedEntity + "/" + scope;
        String token = mTokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mTokens.put(key, token);
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        mTokens.remove(authorizedEntity + "/" + scope);
    }
}
