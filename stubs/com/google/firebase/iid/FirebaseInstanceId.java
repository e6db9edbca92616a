package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: every served firebase-iid needs Google Play services 17+
 * and Google's servers. It makes one random token and hands the same one out afterwards.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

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
