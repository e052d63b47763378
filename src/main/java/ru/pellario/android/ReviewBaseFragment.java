/*
 * Hosts an abstract review-writing screen where the user types text and picks which of four social
 * networks (VK, Facebook, Twitter, Odnoklassniki) to cross-post to, while subclasses supply the
 * actual submission through sendToApi and may veto it through checkInput. onCreate reads the
 * target object and any prefilled text from the arguments, and onViewCreated seeds the VK, Twitter
 * and Facebook toggles from current login state and wires the listeners. Tapping a network icon
 * toggles its flag when the user is logged in; otherwise the network's code is stored in
 * authSocial and a dialog offers to log in. After an external login, onResume turns the matching
 * flag on, and Twitter's login callback does it directly.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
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

public abstract class ReviewBaseFragment extends Fragment {
    public static final String TAG = "ReviewBaseFragment";

    protected static final String ARG_OBJECT_ID = "object_id";
    protected static final String ARG_OBJECT_NAME = "object_name";
    protected static final String ARG_TEXT = "review_text";

    /**
     * Filled from the fragment arguments in onCreate; Bundle.getInt yields 0 when the key is
     * absent.
     */
    int objectId;
    String objectName;
    /**
     * Used as the comment text only when review_text is null or empty.
     */
    String default_text;
    String review_text;

    EditText etComment;
    Button btnWrite;
    ProgressBar pbWrite;

    ImageView ivVkontakte;
    ImageView ivFacebook;
    ImageView ivTwitter;
    ImageView ivOdnoklassniki;

    /**
     * Lets the write button be enabled with no network selected; false here, so at least one
     * network flag must be true.
     */
    boolean sendWithoutSocial = false;
    boolean sendToTwitter = false;
    boolean sendToVk = false;
    boolean sendToFacebook = false;
    boolean sendToOK = false;

    /**
     * Network awaiting login: 1 VK, 2 Twitter, 3 Facebook, 4 Odnoklassniki, -1 none, matching the
     * codes passed to needConnectSocial.
     */
    int authSocial = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        objectId = getArguments().getInt(ARG_OBJECT_ID);
        objectName = getArguments().getString(ARG_OBJECT_NAME);
        review_text = getArguments().getString(ARG_TEXT);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Clears whatever the container already shows before the new layout is inflated;
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        container.removeAllViews();
        return inflater.inflate(R.layout.chekin_add_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // sendToOK is not seeded here, so the Odnoklassniki toggle starts off even for a logged-in
        // user.
        sendToVk = VKSdk.isLoggedIn();
        sendToTwitter = TwitterHelper.getInstance().isSessionValid();
        sendToFacebook = AccessToken.getCurrentAccessToken() != null;


        etComment = (EditText) v.findViewById(R.id.etComment);
        btnWrite = (Button) v.findViewById(R.id.btnWrite);
        pbWrite = (ProgressBar) v.findViewById(R.id.pbWrite);

        ivVkontakte = (ImageView) v.findViewById(R.id.ivVkontakte);
        ivFacebook = (ImageView) v.findViewById(R.id.ivFacebook);
        ivTwitter = (ImageView) v.findViewById(R.id.ivTwitter);
        ivOdnoklassniki = (ImageView) v.findViewById(R.id.ivOdnoklassniki);

        // Icons and button state need the views bound above, so this must follow the findViewById
        // calls.
        updateViews();

        btnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default checkInput accepts everything; an override returning false leaves
                // the form editable and nothing is sent.
                if (!checkInput())
                    return;

                VUtils.hideKeyboard(getActivity());
                // Swaps the button for the progress bar and disables the text and every network
                // icon so the text and choices cannot change while the subclass sends.
                pbWrite.setVisibility(View.VISIBLE);
                btnWrite.setVisibility(View.GONE);
                etComment.setEnabled(false);
                ivVkontakte.setEnabled(false);
                ivFacebook.setEnabled(false);
                ivTwitter.setEnabled(false);
                ivOdnoklassniki.setEnabled(false);

                sendToApi();
            }
        });

        ivVkontakte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!VKSdk.isLoggedIn()) {
                    needConnectSocial(1, "ВКонтакте");
                    return;
                }
                sendToVk = !sendToVk;
                ivVkontakte.setImageResource(sendToVk ? R.drawable.ic_social_vk : R.drawable.ic_social_vk_disable);
                // Sending stays disabled unless at least one network is chosen or sendWithoutSocial is
                // set.
                btnWrite.setEnabled(sendToVk || sendToFacebook || sendToTwitter || sendToOK || sendWithoutSocial);
            }
        });

        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccessToken.getCurrentAccessToken() == null) {
                    needConnectSocial(3, "Facebook");
                    return;
                }
                sendToFacebook = !sendToFacebook;
                ivFacebook.setImageResource(sendToFacebook ? R.drawable.ic_social_facebook : R.drawable.ic_social_facebook_disable);
                btnWrite.setEnabled(sendToVk || sendToFacebook || sendToTwitter || sendToOK || sendWithoutSocial);
            }
        });

        ivTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TwitterHelper.getInstance().isSessionValid()) {
                    needConnectSocial(2, "Twitter");
                    return;
                }
                sendToTwitter = !sendToTwitter;
                ivTwitter.setImageResource(sendToTwitter ? R.drawable.ic_social_twitter : R.drawable.ic_social_twitter_disable);
                btnWrite.setEnabled(sendToVk || sendToFacebook || sendToTwitter || sendToOK || sendWithoutSocial);
            }
        });

        ivOdnoklassniki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Token validity is checked asynchronously on every tap, so the toggle happens in
                // the callback rather than here, and an invalid token leads to the login dialog.
                Odnoklassniki.getInstance().checkValidTokens(new OkListener() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        clickOdnoklassniki();
                    }

                    @Override
                    public void onError(String error) {
                        needConnectSocial(4, "Одноклассники");
                    }
                });
            }
        });

        // TextUtils.isEmpty treats null and "" alike, so missing argument text falls back to
        // default_text.
        if (!TextUtils.isEmpty(review_text)) {
            etComment.setText(review_text);
        } else etComment.setText(default_text);

        super.onViewCreated(v, savedInstanceState);
    }

    private void clickOdnoklassniki() {
        sendToOK = !sendToOK;
        ivOdnoklassniki.setImageResource(sendToOK ? R.drawable.ic_social_ok : R.drawable.ic_social_ok_disable);
        btnWrite.setEnabled(sendToVk || sendToFacebook || sendToTwitter || sendToOK || sendWithoutSocial);
    }

    @Override
    public void onResume() {
        // Each check runs only for the network whose login was started; authSocial is reset once
        // it succeeds so later resumes don't force the flag on again. If the login did not
        // complete, the code stays set and a later resume with a valid session still turns that
        // network on. Twitter (2) is not checked here because its authorize callback sets the flag
        // itself.
        if (authSocial == 1 && VKSdk.isLoggedIn()) {
            sendToVk = true;
            authSocial = -1;
        }
        if (authSocial == 3 && AccessToken.getCurrentAccessToken() != null) {
            sendToFacebook = true;
            authSocial = -1;
        }
        if (authSocial == 4 && VApplication.isOdnoklassnikiLoginIn(getActivity())) {
            sendToOK = true;
            authSocial = -1;
        }
        updateViews();
        super.onResume();
    }

    /**
     * Redraws all four icons from the flags and recomputes whether the write button may be
     * pressed.
     */
    private void updateViews() {
        ivOdnoklassniki.setImageResource(sendToOK ? R.drawable.ic_social_ok : R.drawable.ic_social_ok_disable);
        ivTwitter.setImageResource(sendToTwitter ? R.drawable.ic_social_twitter : R.drawable.ic_social_twitter_disable);
        ivVkontakte.setImageResource(sendToVk ? R.drawable.ic_social_vk : R.drawable.ic_social_vk_disable);
        ivFacebook.setImageResource(sendToFacebook ? R.drawable.ic_social_facebook : R.drawable.ic_social_facebook_disable);
        btnWrite.setEnabled(sendToVk || sendToFacebook || sendToTwitter || sendToOK || sendWithoutSocial);
    }

    protected void needConnectSocial(int id, String name) {
        // Recorded before the dialog shows so doAuthSocial knows which login to start and onResume
        // knows which flag to turn on; pressing cancel clears it back to -1.
        authSocial = id;
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);

        b.setMessage(getString(R.string.not_auth_in, name));
        b.setPositiveButton(R.string.auth, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doAuthSocial();
            }
        });
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                authSocial = -1;
            }
        });
        b.show();
    }

    private void doAuthSocial() {
        if (authSocial == 2) {
            // On completion the session is saved and Twitter is selected at once, without waiting
            // for onResume.
            TwitterHelper.getInstance().authorize(getActivity(), new TwitterHelper.DialogListener() {
                @Override
                public void onComplete(String accessToken, String secretToken) {
                    Log.v(TAG, "onComplete");
                    TwitterHelper.getInstance().saveSession(getActivity());
                    sendToTwitter = true;
                    updateViews();
                }

                @Override
                public void onCancel() {
                    Toast.makeText(getActivity(), R.string.auth_tw_cancelled, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(TwitterError error) {
                    Toast.makeText(getActivity(), R.string.auth_tw_cancelled2, Toast.LENGTH_LONG).show();
                }
            });
        } else if (authSocial == 1) {
            // VK, Facebook and Odnoklassniki logins only launch their SDK flow here; their success
            // is detected later in onResume via authSocial.
            VKSdk.login(getActivity(), VApplication.VK_PERMISSIONS);
        } else if (authSocial == 3) {
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), VApplication.FB_READ_PERMISSIONS);
        } else if (authSocial == 4) {
            Odnoklassniki.getInstance().requestAuthorization(getActivity(), "okauth://auth", OkAuthType.ANY, "VALUABLE_ACCESS", "LONG_ACCESS_TOKEN");
        }
    }

    /**
     * Hook for subclasses to validate the form before the UI is locked and sendToApi runs.
     */
    protected boolean checkInput() {
        return true;
    }

    /**
     * Called from the write button after checkInput passes and the form is disabled;
     * implementations read etComment and the sendTo flags to perform the submission.
     */
    protected abstract void sendToApi();
}
