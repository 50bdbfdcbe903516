/*
 * Stand-in for Firebase's FirebaseInstanceId (a real token needs Google's push servers): one token
 * generated per run of the app.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    /**
     * A new token for each process and never null, unlike Firebase's token, which persists and can
     * be null before it is ready.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
