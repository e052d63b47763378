/*
 * Email-and-password sign-in screen. Tapping the button, or pressing Enter in the password field,
 * checks both fields, locks the form and sends a "login" request. A successful reply stores the
 * user id and auth id, calls GCMUtilities.init and sends a "userprofile" request, whose reply
 * stores avatar, nick and sex and then pops two back-stack entries. An error on either request
 * unlocks the form. Reply handlers return early when getActivity() is null, so replies that arrive
 * after the fragment is detached change nothing.
 */
package ru.pellario.android.auth;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ru.pellario.android.GCMUtilities;
import ru.pellario.android.R;
import ru.pellario.android.VUtils;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;

public class AuthEmailFragment extends Fragment implements IFragmentMenu {

    public static final String TAG = "AuthEmailFragment";

    public static Fragment newInstance() {
        return new AuthEmailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views already in the container are removed before this layout is inflated; container is
        // assumed to be non-null here.
        container.removeAllViews();
        View layout = inflater.inflate(R.layout.auth_email_layout, container, false);
        etEmail = (EditText)layout.findViewById(R.id.etEmail);
        etPassword = (EditText)layout.findViewById(R.id.etPassword);
        ibAuth = (ImageButton)layout.findViewById(R.id.ibAuth);
        pbAuth = (ProgressBar)layout.findViewById(R.id.pbAuth);
        ibAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beginAuth();
            }
        });
        etPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one Enter press starts a single sign-in and not
                // one for down and another for up.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    beginAuth();
                }
                // Returning false lets the key event carry on to the field's normal handling.
                return false;
            }
        });
        return layout;
    }

    /**
     * Empty email is checked before empty password, so only the first missing field is shown. The
     * form is locked before the request so it cannot be sent twice while it is running.
     */
    private void beginAuth() {
        String email = etEmail.getText().toString();
        String password = etPassword.getText().toString();
        if (email.length() == 0) {
            Toast.makeText(getActivity(), R.string.input_email, Toast.LENGTH_LONG).show();
        } else if (password.length() == 0) {
            Toast.makeText(getActivity(), R.string.input_pass, Toast.LENGTH_LONG).show();
        } else {
            VUtils.hideKeyboard(getActivity());
            lockUI();
            authorization();
        }
    }

    private void authorization() {
        // The user type is saved as 0 before the login reply comes back, so it stays set even if
        // login fails.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putInt("pref_user_type", 0).apply();
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                // The field values are read again when the request is built; lockUI has disabled
                // the fields, so they still match what was checked.
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("usr:" + etEmail.getText().toString()));
                params.add(new JsonPrimitive("pwd:" + etPassword.getText().toString()));
                JsonObject json = new JsonObject();
                json.addProperty("Request", "login");
                // Unlike the later requests, login sends no IdAuth.
                json.addProperty("Platform", getPlatform());
                json.add("Parameters", params);
                json.addProperty("ApplicationType", 0);
                return json;
            }

            @Override
            public void onError(String message) {
                onErrorMessage(message);
            }

            @Override
            public void onCompleted(JsonObject response) {
                dataLoaded(response);
            }
        });
    }

    private void lockUI() {
        pbAuth.setVisibility(View.VISIBLE);
        ibAuth.setVisibility(View.GONE);
        etEmail.setEnabled(false);
        etPassword.setEnabled(false);
    }

    /**
     * A null message skips the toast but still unlocks the form.
     */
    private void onErrorMessage(String message) {
        if (getActivity() == null) return;
        if (message != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
        pbAuth.setVisibility(View.GONE);
        ibAuth.setVisibility(View.VISIBLE);
        etEmail.setEnabled(true);
        etPassword.setEnabled(true);
    }

    private void dataLoaded(JsonObject response) {
        if (getActivity() == null) return;
        // The response must contain UserId and IdAuth; if either is missing, get returns null and
        // this line throws.
        final int userId = response.get("UserId").getAsInt();
        String authId = response.get("IdAuth").getAsString();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("pref_user_id", userId);
        editor.putString("pref_auth_id", authId);
        editor.apply();
        // Both ids are stored before the profile request is built, so it is sent after the new
        // auth id is in preferences.
        GCMUtilities.init(getActivity(), null);
        updateUserData(userId);
    }

    private void updateUserData(final int userId) {
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {
            @Override
            public JsonObject getRequest() {
                JsonArray params = new JsonArray();
                params.add(new JsonPrimitive("uid:" + userId));
                JsonObject json = new JsonObject();
                json.addProperty("IdAuth", getAuthId());
                json.addProperty("Request", "userprofile");
                json.addProperty("Platform", getPlatform());
                json.add("Parameters", params);
                json.addProperty("ApplicationType", 0);
                return json;
            }

            @Override
            public void onError(String message) {
                // The server's message is replaced with a fixed text asking the user to sign in
                // again, and the form is unlocked.
                onErrorMessage("Ошибка при обновлении профиля. Повторите авторизацию");
            }

            @Override
            public void onCompleted(JsonObject response) {
                setUserData(response);
            }
        });
    }

    private void setUserData(JsonObject response) {
        if (getActivity() == null) return;
        int avatarId = response.get("Avatar").getAsInt();
        String nick = response.get("Nick").getAsString();
        int sex = response.get("Sex").getAsInt();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("pref_user_avatar", avatarId);
        editor.putString("pref_user_name", nick);
        editor.putInt("pref_user_sex", sex);
        editor.apply();
        // Two pops are made: one removes this screen and the other removes the entry below it.
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
    }

    @Override
    public String getName() {
        return "Вход по e-mail";
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }

    /**
     * These views are set in onCreateView; beginAuth and the UI helpers need it to have run first.
     */
    EditText etEmail, etPassword;
    ProgressBar pbAuth;
    ImageButton ibAuth;

}
