package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import ru.ok.android.sdk.Odnoklassniki;
import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.classes.IFragmentMenu;

/**
 * Check-in at a place (a company or an event): a comment and the social networks that also get
 * it, sent in the background (BackgroundSender.ChekinPublish) with the current time.
 */
public class ChekinAddFragment extends ReviewBaseFragment implements IFragmentMenu {
    public static final String TAG = "ChekinAddFragment";

    public static Fragment newInstance(int objectId, String objectName) {
        return newInstance(objectId, objectName, null);
    }

    public static Fragment newInstance(int objectId, String objectName, String text) {
        Fragment fragment = new ChekinAddFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_OBJECT_ID, objectId);
        args.putString(ARG_OBJECT_NAME, objectName);
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A check-in goes to the server even without a social network.
        sendWithoutSocial = true;
        default_text = "Я здесь";
    }

    @Override
    protected void sendToApi() {
        // Social targets as in the other publications: VK 2, Twitter 4, Facebook 8.
        int social = 0;
        if (sendToVk)
            social |= 2;
        if (sendToTwitter)
            social |= 4;
        if (sendToFacebook)
            social |= 8;
        String comment = etComment.getText().toString();
        if (sendToOK) {
            // Odnoklassniki is posted to directly through its SDK.
            try {
                JSONObject text = new JSONObject();
                text.put("type", "text");
                text.put("text", comment + "\n-\nДобавлено с помощью приложения Выбирай\nhttp://app.example/");
                JSONObject post = new JSONObject();
                post.put("media", new JSONArray().put(text));
                Odnoklassniki.getInstance().performPosting(getActivity(), post.toString(), false, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String date = VUtils.calendarToString(Calendar.getInstance(), "dd.MM.yyyy HH:mm:ss");
        BackgroundSender.getInstance(getActivity()).send(new BackgroundSender.ChekinPublish(objectId, date, comment, social));
        if (VApplication.isOffline(getActivity()))
            Toast.makeText(getActivity(), R.string.chekin_add_soon, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getFragmentManager() != null)
                    getFragmentManager().popBackStack();
            }
        }, 1000);
    }

    @Override
    public String getTitle() {
        return objectName;
    }

    @Override
    public boolean doSearch(String query) {
        return false;
    }

    @Override
    public String getName() {
        return "Чекин";
    }
}
