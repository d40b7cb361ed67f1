/*
 * Stand-in for Firebase's FirebaseApp (the Firebase versions served are not the ones this SDK was written for):
 * a named app made from its options, and the default app.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private static FirebaseApp sDefaultApp;

    private final String mName;
    private final FirebaseOptions mOptions;

    private FirebaseApp(String name, FirebaseOptions options) {
        mName = name;
        mOptions = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        // Firebase throws on a reused name; this stub never does.
        return new FirebaseApp(name, options);
    }

    /**
     * @return the default app, which Firebase makes from the app's own configuration
     */
    public static synchronized FirebaseApp getInstance() {
        if (sDefaultApp == null) {
            sDefaultApp = new FirebaseApp("[DEFAULT]", new FirebaseOptions.Builder().build());
        }
        return sDefaultApp;
    }

    @Override
    public String toString() {
        return "FirebaseApp{name=" + mName + ", options=" + mOptions + "}";
    }
}
