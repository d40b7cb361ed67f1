/*
 * Stand-in for Firebase's FirebaseInstanceId (the versions served need Google's servers): it issues a token per
 * app, sender ID and scope, keeps it until it is deleted, and issues a new one after that.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseInstanceId {

    private static final Map<FirebaseApp, FirebaseInstanceId> sInstances = new HashMap<FirebaseApp, FirebaseInstanceId>();

    private final Map<String, String> mTokens = new HashMap<String, String>();

    public static FirebaseInstanceId getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId instanceId = sInstances.get(app);
        if (instanceId == null) {
            instanceId = new FirebaseInstanceId();
            sInstances.put(app, instanceId);
        }
        return instanceId;
    }

    /**
     * @throws IOException when no sender ID is given, as the push service refuses it
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        String key = key(authorizedEntity, scope);
        String token = mTokens.get(key);
        if (token == null) {
            // A random local UUID, where Firebase asks the push service.
            token = UUID.randomUUID().toString();
            mTokens.put(key, token);
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        mTokens.remove(key(authorizedEntity, scope));
    }

    private static String key(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return authorizedEntity + "/" + scope;
    }
}
