/*
 * Base for screens that need a linked social account. tryConnectSocial stores a network code and
 * asks in a dialog whether to sign in; doAuthSocial starts that network's login, and
 * socialAuthorized is called once the login is seen as done. Twitter reports back through its
 * listener, while VK, Facebook and Odnoklassniki are checked in onResume using the stored code.
 * The base socialAuthorized only resets the code to -1; an override that skips that reset would
 * see onResume report the same login again on every resume.
 */
package ru.pellario.android.auth;

import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;

import me.grantland.twitter.TwitterError;
import me.grantland.twitter.TwitterHelper;

import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;
import ru.pellario.android.R;
import ru.pellario.android.VApplication;

public abstract class AuthSocialFragment extends Fragment {

    public static final String TAG = "AuthSocialFragment";

    // 1 - VK, 2 - Twitter, 3 - Facebook, 4 - Odnoklassniki
    private int authSocial = -1;

    @Override
    public void onResume() {
        // Each resume with code 1 and a VK session, or code 3 and a Facebook token, counts as a
        // finished login.
        if (authSocial == 1 && VKSdk.isLoggedIn()) {
            socialAuthorized(authSocial);
        }
        if (authSocial == 3 && AccessToken.getCurrentAccessToken() != null) {
            socialAuthorized(authSocial);
        }
        // Odnoklassniki is reported only after its tokens pass the check; a failed check is
        // ignored and the code stays set.
        if (authSocial == 4) {
            Odnoklassniki.getInstance().checkValidTokens(new OkListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    socialAuthorized(authSocial);
                }

                @Override
                public void onError(String error) {
                }
            });
        }

        super.onResume();
    }

    /**
     * The code is stored before the dialog is shown, so onResume can act on it once the chosen
     * login returns.
     */
    public void tryConnectSocial(int type, String typeName) {
        authSocial = type;

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
        adb.setMessage(getString(R.string.not_auth_in, typeName));
        adb.setPositiveButton(R.string.auth, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doAuthSocial();
            }
        });
        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining clears the code so later resumes do not treat an existing session as a
                // new login.
                authSocial = -1;
            }
        });
        adb.show();
    }

    /**
     * Dispatches on the stored code: 2 Twitter, 1 VK, 3 Facebook, 4 Odnoklassniki; any other value
     * starts nothing.
     */
    private void doAuthSocial() {
        if (authSocial == 2) {
            TwitterHelper.getInstance().authorize(getActivity(), new TwitterHelper.DialogListener() {
                @Override
                public void onComplete(String ACCESS_TOKEN, String SECRET_TOKEN) {
                    Log.v(TAG, "onComplete");

                    TwitterHelper.getInstance().saveSession(getActivity());
                    socialAuthorized(authSocial);
                }

                @Override
                public void onCancel() {
                    Toast.makeText(getActivity(), R.string.auth_tw_cancelled, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(TwitterError e) {
                    Toast.makeText(getActivity(), R.string.auth_tw_cancelled2, Toast.LENGTH_LONG).show();
                }
            });
        } else if (authSocial == 1) {
            VKSdk.login(getActivity(), VApplication.VK_PERMISSIONS);
        } else if (authSocial == 3) {
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), VApplication.FB_READ_PERMISSIONS);
        } else if (authSocial == 4) {
            // Odnoklassniki is asked for PHOTO_CONTENT access in addition to the scopes used on
            // the login screen.
            Odnoklassniki.getInstance().requestAuthorization(getActivity(), "okauth://auth", OkAuthType.ANY, "VALUABLE_ACCESS", "LONG_ACCESS_TOKEN", "PHOTO_CONTENT");
        }
    }

    /**
     * Clears the stored code; subclasses override this to react to the network code passed in.
     */
    protected void socialAuthorized(int social) {
        authSocial = -1;
    }
}
