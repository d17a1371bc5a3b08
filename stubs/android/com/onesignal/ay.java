package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the OneSignal push SDK's entry class (not served here), under the short name the
 * app calls: the init chain Application runs, doing nothing.
 */
public final class ay {

    public enum m {
        Notification
    }

    public static Builder b(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public Builder a(m displayOption) {
            return this;
        }

        public Builder a(boolean unsubscribeWhenNotificationsAreDisabled) {
            return this;
        }

        /**
         * OneSignal's real init starts the SDK with these settings.
         */
        public void a() {
        }
    }
}
