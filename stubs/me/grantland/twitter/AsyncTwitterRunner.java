// Stand-in for the me.grantland Twitter sign-in library, which is not served: runs requests on a
// background thread; with no session each one reports onTwitterError.
package me.grantland.twitter;

public final class AsyncTwitterRunner {
    public interface RequestListener {
        void onComplete();

        void onTwitterError(TwitterError e);

        void onError(Exception e);
    }

    private AsyncTwitterRunner() {
    }

    public static void requestUser(TwitterHelper helper, RequestListener listener) {
        failWithoutSession(listener);
    }

    public static void sendTweet(TwitterHelper helper, String text, RequestListener listener) {
        failWithoutSession(listener);
    }

    private static void failWithoutSession(final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onTwitterError(new TwitterError("No Twitter session"));
            }
        }).start();
    }
}
