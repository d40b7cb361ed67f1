/*
 * Stand-in for Firebase's FirebaseOptions (the Firebase versions served are not the ones this SDK was written for):
 * only the members that the SDK calls.
 */
package com.google.firebase;

public final class FirebaseOptions {

    private final String mApplicationId;
    private final String mGcmSenderId;

    private FirebaseOptions(String applicationId, String gcmSenderId) {
        mApplicationId = applicationId;
        mGcmSenderId = gcmSenderId;
    }

    @Override
    public String toString() {
        return "FirebaseOptions{applicationId=" + mApplicationId + ", gcmSenderId=" + mGcmSenderId + "}";
    }

    public static final class Builder {

        private String mApplicationId;
        private String mGcmSenderId;

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            // Firebase refuses an unset application ID; this stub builds anyway.
            return new FirebaseOptions(mApplicationId, mGcmSenderId);
        }
    }
}
