// Stand-in for the me.grantland Twitter sign-in library, which is not served: a sign-in service that
// never has a session. authorize reports a cancel, and getUser is null.
package me.grantland.twitter;

import android.app.Activity;
import android.content.Context;

import twitter4j.User;

public class TwitterHelper {
    private static TwitterHelper instance;

    public interface DialogListener {
        void onComplete(String accessToken, String secretToken);

        void onCancel();

        void onError(TwitterError error);
    }

    private TwitterHelper() {
    }

    public static synchronized TwitterHelper getInstance() {
        if (instance == null)
            instance = new TwitterHelper();
        return instance;
    }

    public boolean isSessionValid() {
        return false;
    }

    public void authorize(Activity activity, DialogListener listener) {
        listener.onCancel();
    }

    /** Nothing to save: there is no session. */
    public void saveSession(Context context) {
    }

    /** Nothing to forget: there is no session. */
    public void logout(Context context) {
    }

    /** The signed-in user; null, as there is no session. */
    public User getUser() {
        return null;
    }
}
