/*
 * Signs a user in through VK, Facebook, Odnoklassniki or Twitter, or opens the e-mail login
 * screen. Each button stores a network code in authAction and starts that SDK's login. The result
 * comes back through onActivityResult for VK, onResume for Facebook and Odnoklassniki, and a
 * listener for Twitter. Each network's profile is reduced to id, profile link, city, names, sex
 * and avatar and sent by authSocial as a loginsocial_v1 request. The reply's ids go to default
 * preferences, a userprofile request then stores avatar, nick and sex, and the back stack is
 * popped, opening the social friends screen for VK, Facebook and Odnoklassniki.
 */
package ru.pellario.android.auth;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;

import java.util.EnumSet;
import java.util.Set;

import me.grantland.twitter.AsyncTwitterRunner;
import me.grantland.twitter.TwitterError;
import me.grantland.twitter.TwitterHelper;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkListener;
import ru.ok.android.sdk.util.OkAuthType;
import ru.pellario.android.FriendsSocialFragment;
import ru.pellario.android.GCMUtilities;
import ru.pellario.android.R;
import ru.pellario.android.SqlHelper;
import ru.pellario.android.VApplication;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;

import twitter4j.User;

/**
 * Login screen fragment; it also implements IFragmentMenu, answering with no search support, the
 * name "Логин" and the title "Войти".
 */
public class AuthFragment extends Fragment implements IFragmentMenu {

    public static final String TAG = "AuthFragment";

    public static Fragment newInstance() {
        return new AuthFragment();
    }

    /**
     * Progress indicator that lockUI shows while a login is running and onErrorMessage hides
     * again.
     */
    View pbAuth;
    View ivVkontakte;
    View ivFacebook;
    View ivTwitter;
    View ivOdnoklassniki;
    View btnByEmail;

    // 1 - VK, 2 - Twitter, 3 - Facebook, 4 - Odnoklassniki
    int authAction = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers for options-menu callbacks before the base onCreate runs.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Empties the container before inflating with attachToRoot false, so the fragment manager
        // adds the returned root itself.
        container.removeAllViews();

        View root = inflater.inflate(R.layout.auth_layout, container, false);

        ivVkontakte = root.findViewById(R.id.ivVkontakte);
        ivFacebook = root.findViewById(R.id.ivFacebook);
        ivTwitter = root.findViewById(R.id.ivTwitter);
        ivOdnoklassniki = root.findViewById(R.id.ivOdnoklassniki);
        pbAuth = root.findViewById(R.id.pbAuth);
        btnByEmail = root.findViewById(R.id.btnByEmail);

        btnByEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps in the e-mail login screen and adds the swap to the back stack so Back
                // returns to this screen.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, AuthEmailFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        ivVkontakte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the signing-certificate fingerprints that VKUtil reports for this package;
                // nothing else in this code reads them.
                String[] fingerprints = VKUtil.getCertificateFingerprint(
                        getActivity(), getActivity().getPackageName());
                for (String ff : fingerprints) {
                    Log.d(TAG, "fingerprints " + ff);
                }
                // Set before the login starts so the VK callback in onActivityResult can tell that
                // VK is the login in progress.
                authAction = 1;
                VKSdk.login(getActivity(), VApplication.VK_PERMISSIONS);
            }
        });

        ivFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No callback is registered here; onResume picks up the result by checking for
                // code 3 and a current access token.
                authAction = 3;
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), VApplication.FB_READ_PERMISSIONS);
            }
        });

        ivOdnoklassniki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authAction = 4;
                Odnoklassniki.getInstance().requestAuthorization(getActivity(), "okauth://auth", OkAuthType.ANY, "VALUABLE_ACCESS", "LONG_ACCESS_TOKEN");
            }
        });

        ivTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The UI is locked before the dialog opens; the cancel and error paths unlock it
                // again through onErrorMessage.
                lockUI();
                TwitterHelper.getInstance().authorize(getActivity(), new TwitterHelper.DialogListener() {
                    @Override
                    public void onComplete(String ACCESS_TOKEN, String SECRET_TOKEN) {
                        Log.v(TAG, "onComplete");

                        // Saves the session through the helper, then marks Twitter as the active
                        // login and fetches the user profile.
                        TwitterHelper.getInstance().saveSession(getActivity());
                        authAction = 2;
                        loginTwitter();
                    }

                    @Override
                    public void onCancel() {
                        onErrorMessage("Авторизации в Twitter отменена");
                    }

                    @Override
                    public void onError(TwitterError e) {
                        onErrorMessage("Авторизации в Twitter отменена или невозможна");
                    }
                });
            }
        });

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns true when it handled the result, so only results it did
        // not handle reach the base class.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken result) {
                // A VK token result is acted on only when VK was the button pressed; with any
                // other authAction it is ignored.
                if (authAction == 1 && VKSdk.isLoggedIn()) {
                    Log.v(TAG, "login vk success");
                    lockUI();
                    // Asks users.get for the signed-in user with sex, city, photo_max and
                    // screen_name added to the default fields.
                    VKRequest request = VKApi.users().get(VKParameters.from("fields", "sex,city,photo_max,screen_name"));
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        private static final long serialVersionUID = 3649249618303376769L;

                        @Override
                        public void onComplete(VKResponse response) {
                            Log.v(TAG, "onComplete " + response.json.toString());
                            try {
                                // The reply's "response" array holds the current user as its first
                                // element; a missing id or name throws and ends at the catch
                                // below.
                                JSONObject resp = response.json.getJSONArray("response").getJSONObject(0);
                                String id = resp.getString("id");
                                String name = resp.getString("first_name") + " " + resp.getString("last_name");
                                String nick = "";
                                // screen_name is optional; when it is absent the nick stays an
                                // empty string.
                                try {
                                    nick = resp.getString("screen_name");
                                } catch (JSONException e) {
                                }
                                // Maps VK's sex codes to this app's: 2 (male) becomes 1, and 1, 0
                                // or any other value becomes 2.
                                int sex = resp.getInt("sex") == 2 ? 1 : 2;

                                // City stays 0 when the profile has no city object or title;
                                // otherwise the title is looked up through SqlHelper.
                                int city = 0;
                                try {
                                    String cityName = resp.getJSONObject("city").getString("title");
                                    city = SqlHelper.getCityByName(getActivity(), cityName);
                                } catch (JSONException e) {
                                }

                                // photo_max is required here; if it is missing the JSONException
                                // lands in the outer catch and the VK error message is shown.
                                String avatarUrl = resp.getString("photo_max");

                                authSocial(id, "http://vkontakte.ru/id" + id, city, nick, name.trim(), sex, 1, avatarUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                                onErrorMessage("Ошибка авторизации через ВК");
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            // An error with code -101 keeps its text in apiError; any other code
                            // keeps it on the error itself.
                            if (error.errorCode == -101) {
                                Log.v(TAG, "onError " + error.apiError.errorMessage);
                                onErrorMessage(error.apiError.errorMessage);
                            } else {
                                Log.v(TAG, "onError " + error.errorMessage);
                                onErrorMessage(error.errorMessage);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(VKError error) {
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume " + authAction);
        // Facebook's login result is read here, when the screen comes back into view with code 3
        // and a current token present.
        if (authAction == 3 && AccessToken.getCurrentAccessToken() != null) {
            Log.v(TAG, "login facebook success");
            lockUI();
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();

            // The user may decline some of the requested read permissions; unless every one in
            // FB_READ_PERMISSIONS was granted, the login is reported as cancelled.
            if (!permissions.containsAll(VApplication.FB_READ_PERMISSIONS)) {
                Log.v(TAG, "Error FB auth read");
                onErrorMessage("Авторизации в Facebook отменена или невозможна!");
            } else {
                Log.v(TAG, "Done FB auth");
                Bundle params = new Bundle();
                // Asks the /me Graph call for email, name, picture, gender and link.
                params.putString("fields", "email,name,picture,gender,link");
                new GraphRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/me",
                        params,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {
                            public void onCompleted(GraphResponse response) {
                                Log.v(TAG, "response " + response.toString());

                                JSONObject resp = response.getJSONObject();
                                FacebookRequestError error = response.getError();

                                if (resp != null) {
                                    String id = resp.optString("id");
                                    String nick = resp.optString("link");
                                    String name = resp.optString("name");
                                    String email = resp.optString("email");
                                    // Only the gender "male" maps to 1; "female", any other value
                                    // or a missing gender gives 2.
                                    int sex = resp.optString("gender").equals("male") ? 1 : 2;
                                    String avatarUrl = "";
                                    try {
                                        // The avatar sits at picture.data.url; if any level is
                                        // missing the avatar stays empty and the login still goes
                                        // on.
                                        avatarUrl = resp.getJSONObject("picture").getJSONObject("data").getString("url");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Facebook passes the profile link in the second (usr:) slot,
                                    // city 0, the e-mail in the eml: slot and the name in the nik:
                                    // slot, with type 3.
                                    authSocial(id, nick, 0, email, name, sex, 3, avatarUrl);
                                } else if (error != null) {
                                    onErrorMessage(error.getErrorMessage());
                                }
                            }
                        }, "v1.0"
                ).executeAsync();
            }
        }
        // For Odnoklassniki the returned tokens are checked first; only a successful check locks
        // the UI and loads the user.
        if (authAction == 4) {
            Odnoklassniki.getInstance().checkValidTokens(new OkListener() {
                @Override
                public void onSuccess(JSONObject json) {
                    lockUI();
                    new OKGetCurrentUserTask().execute();
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "checkValidTokens onError " + error);
                    onErrorMessage("Авторизации в Одноклассники отменена или невозможна!");
                }
            });
        }
        super.onResume();
    }

    /**
     * Loads the current Odnoklassniki user and signs in with it.
     */
    protected final class OKGetCurrentUserTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Runs the users.getCurrentUser call off the main thread; a null reply or any exception,
         * including a JSON parse failure, yields null.
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                String result = Odnoklassniki.getInstance().request("users.getCurrentUser", null, (EnumSet) null);
                JSONObject json = null;
                if (result != null) {
                    json = new JSONObject(result);
                }
                return json;
            } catch (Exception e) {
                Log.e(TAG, "Failed to get current user info", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result from the background call means no usable profile, so the error toast
            // is shown and the UI is unlocked.
            if (result == null) {
                onErrorMessage("Ошибка авторизации через Одноклассники");
                return;
            }
            Log.v(TAG, "Get current user result: " + result);

            // optString returns an empty string for a missing key, so absent fields go on as empty
            // strings rather than failing.
            String id = result.optString("uid");
            String name = result.optString("name");
            String email = result.optString("email");
            int sex = result.optString("gender").equals("male") ? 1 : 2;
            // pic_2 is used as the avatar URL; the city comes from location.city and stays 0 if
            // that object or key is missing.
            String avatarUrl = result.optString("pic_2");

            int city = 0;
            try {
                String cityName = result.getJSONObject("location").getString("city");
                city = SqlHelper.getCityByName(getActivity(), cityName);
            } catch (JSONException e) {
            }

            authSocial(id, "https://ok.ru/profile/" + id, city, email, name, sex, 4, avatarUrl);
        }
    }

    private void loginTwitter() {
        // The user request runs asynchronously; the error callbacks move to the UI thread with
        // runOnUiThread before touching views, and return early if the fragment is detached.
        AsyncTwitterRunner.requestUser(TwitterHelper.getInstance(), new AsyncTwitterRunner.RequestListener() {

            @Override
            public void onTwitterError(TwitterError e) {
                Log.v(TAG, "onTwitterError " + e.getMessage());
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onErrorMessage(e.getMessage());
                    }
                });
            }

            @Override
            public void onError(final Exception e) {
                Log.v(TAG, "onError " + e.getMessage());
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onErrorMessage(e.getMessage());
                    }
                });
            }

            @Override
            public void onComplete() {
                // On success the helper holds the fetched user; when it is null nothing further
                // happens.
                User user = TwitterHelper.getInstance().getUser();
                if (user != null) {
                    // Twitter sends the numeric id as a string, a twitter.com link from the screen
                    // name, city 0, an empty e-mail, sex 1 and type 2.
                    authSocial(
                            String.valueOf(user.getId()),
                            "http://twitter.com/" + user.getScreenName(),
                            0,
                            "",
                            user.getName(),
                            1,
                            2,
                            user.getBiggerProfileImageURL()
                    );
                }
            }
        });
    }

    /**
     * Network callbacks can arrive after the fragment is detached; with no activity the method
     * returns without storing or sending anything.
     */
    private void authSocial(final String soc_id, final String name, final int city, final String email, final String nik, final int sex, final int type, final String avatar) {
        if (getActivity() == null) return;

        // The network type is stored before the server replies, so it stays saved even if the
        // login request then fails.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putInt("pref_user_type", type)
                .apply();
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            @Override
            public JsonObject getRequest() {
                // Each parameter is sent as a "key:value" string, e.g. city 0 becomes "cid:0" and
                // type 3 becomes "typ:3".
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("usr:" + name));
                params.add(new JsonPrimitive("cid:" + city));
                params.add(new JsonPrimitive("eml:" + email));
                params.add(new JsonPrimitive("nik:" + nik));
                params.add(new JsonPrimitive("sex:" + sex));
                params.add(new JsonPrimitive("typ:" + type));
                params.add(new JsonPrimitive("avalink:" + avatar));
                params.add(new JsonPrimitive("soc_id:" + soc_id));

                JsonObject json = new JsonObject();
                json.addProperty("Request", "loginsocial_v1");
                json.addProperty("Platform", getPlatform());
                json.add("Parameters", params);
                json.addProperty("ApplicationType", 0);

                return json;
            }

            @Override
            public void onError(String msg) {
                onErrorMessage(msg);
            }

            @Override
            public void onCompleted(JsonObject auth) {
                dataLoaded(auth);
            }
        });
    }

    /**
     * Shows the progress indicator and disables the VK, Facebook and Twitter buttons while a login
     * is under way.
     */
    private void lockUI() {
        pbAuth.setVisibility(View.VISIBLE);

        ivVkontakte.setEnabled(false);
        ivFacebook.setEnabled(false);
        ivTwitter.setEnabled(false);
    }

    /**
     * A null message shows no toast but still hides the progress indicator and re-enables the
     * buttons.
     */
    private void onErrorMessage(String msg) {
        if (getActivity() == null) return;

        if (msg != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }

        pbAuth.setVisibility(View.GONE);

        ivVkontakte.setEnabled(true);
        ivFacebook.setEnabled(true);
        ivTwitter.setEnabled(true);
    }

    /**
     * Reads UserId as an int and IdAuth as a string from the login reply and saves them to default
     * preferences before the profile is requested.
     */
    private void dataLoaded(JsonObject json) {
        if (getActivity() == null) return;

        int user_id = json.get("UserId").getAsInt();
        String auth_id = json.get("IdAuth").getAsString();

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        edit.putInt("pref_user_id", user_id);
        edit.putString("pref_auth_id", auth_id);
        edit.apply();

        GCMUtilities.init(getActivity(), null);

        updateUserData(user_id);
    }

    /**
     * Requests the profile for the new user id; any failure shows a fixed message asking the user
     * to log in again.
     */
    private void updateUserData(final int user_id) {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("uid:" + user_id));

                JsonObject json = new JsonObject();
                json.addProperty("IdAuth", getAuthId());
                json.addProperty("Request", "userprofile");
                json.addProperty("Platform", getPlatform());
                json.add("Parameters", params);
                json.addProperty("ApplicationType", 0);

                return json;
            }

            @Override
            public void onError(String msg) {
                onErrorMessage("Ошибка при обновлении профиля. Повторите авторизацию");
            }

            @Override
            public void onCompleted(JsonObject auth) {
                setUserData(auth);
            }
        });
    }

    /**
     * Saves the server's Avatar, Nick and Sex values under the pref_user_* keys in default
     * preferences.
     */
    private void setUserData(JsonObject json) {
        if (getActivity() == null) return;

        int avatar = json.get("Avatar").getAsInt();
        String name = json.get("Nick").getAsString();
        int sex = json.get("Sex").getAsInt();

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        edit.putInt("pref_user_avatar", avatar);
        edit.putString("pref_user_name", name);
        edit.putInt("pref_user_sex", sex);
        edit.apply();

        // Pops the back stack; only codes 1, 3 and 4 then open the friends screen for that
        // network, so a Twitter login (2) just pops.
        getFragmentManager().popBackStack();

        if (authAction == 3 || authAction == 1 || authAction == 4) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, FriendsSocialFragment.newInstance(authAction))
                    .addToBackStack(null)
                    .commit();
        }

    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }

    @Override
    public String getName() {
        return "Логин";
    }

    @Override
    public String getTitle() {
        return "Войти";
    }
}
