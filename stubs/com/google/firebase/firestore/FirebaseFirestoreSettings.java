package com.google.firebase.firestore;

/**
 * Stand-in for Firestore's settings (firebase-firestore is not served here): the default settings;
 * the app sets no option.
 */
public final class FirebaseFirestoreSettings {
    private FirebaseFirestoreSettings() {
    }

    public static final class Builder {
        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings();
        }
    }
}
