/*
 * Lets the user write a review with a 1–5 star rating for one object, whose id and name come from
 * the argument bundle. The rating bar is added on top of the comment field inherited from
 * ReviewBaseFragment. checkInput requires text and a rating of at least one before handing off to
 * the base check. sendToApi packs the chosen social targets into a bitmask and may post the text
 * through the Odnoklassniki SDK. It then queues the review on BackgroundSender and closes the
 * screen after a short delay.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.classes.IFragmentMenu;

/**
 * Add review fragment
 */
public class ReviewAddFragment extends ReviewBaseFragment implements IFragmentMenu {
    public static final String TAG = "ReviewAddFragment";

    public static Fragment newInstance(int objectId, String objectName) {
        Fragment fragment = new ReviewAddFragment();
        Bundle args = new Bundle();
        args.putInt("object_id", objectId);
        args.putString("object_name", objectName);
        fragment.setArguments(args);
        return fragment;
    }

	RatingBar ratingBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the inherited sendWithoutSocial flag after the base onCreate has run.
        sendWithoutSocial = true;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
		return inflater.inflate(R.layout.reviewadd_layout, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        ratingBar.setNumStars(5);
        ratingBar.setClickable(true);
    }

    @Override
    protected boolean checkInput() {
        if (etComment.getText().toString().length() == 0) {
            Toast.makeText(getActivity(), R.string.review_not_fill, Toast.LENGTH_LONG).show();
            return false;
        }
        // The float rating is truncated, so a half star such as 0.5 becomes 0 and is rejected.
        int actualRating = (int) ratingBar.getRating();
        if (actualRating == 0) {
            Toast.makeText(getActivity(), R.string.your_rating, Toast.LENGTH_LONG).show();
            return false;
        }
        return super.checkInput();
    }

    @Override
    protected void sendToApi() {
        // Each social target sets its own bit: the VK flag adds 2, the Twitter flag 4 and the
        // Facebook flag 8. For example, VK plus Facebook gives 10.
        int sendToSocial = 0x00;
        if (sendToVk) {
            sendToSocial |= (int) Math.pow(2, 1);
        }
        if (sendToTwitter) {
            sendToSocial |= (int) Math.pow(2, 2);
        }
        if (sendToFacebook) {
            sendToSocial |= (int) Math.pow(2, 3);
        }
        // The OK target is not part of the bitmask; it is posted directly through the SDK as a
        // media topic with one text attachment. A JSON build error is only printed, and the review
        // is still queued.
        if (sendToOK) {
            try {
                JSONObject jsonAttachment = new JSONObject();
                jsonAttachment.put("type", "text");
                jsonAttachment.put("text", etComment.getText().toString() + "\n-\nДобавлено с помощью приложения Выбирай\nhttp://app.example/");

                JSONArray jsonMedia = new JSONArray();
                jsonMedia.put(jsonAttachment);

                JSONObject jsonMediaTopic = new JSONObject();
                jsonMediaTopic.put("media", jsonMedia);

                String attachment = jsonMediaTopic.toString();

                Odnoklassniki.getInstance().performPosting(getActivity(), attachment, false, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The rating is sent as a whole-number string, so 4.5 stars is sent as "4".
        BackgroundSender
                .getInstance(getActivity())
                .send(new BackgroundSender.ReviewPublish(
                                objectId,
                                String.valueOf((int)ratingBar.getRating()),
                                etComment.getText().toString(),
                                sendToSocial));

        // The review is queued whether or not the device is offline; the toast only tells the user
        // that it will be sent later.
        if (VApplication.isOffline(getActivity())) {
            Toast.makeText(getActivity(), R.string.review_add_soon, Toast.LENGTH_SHORT).show();
        }

        // The screen closes after a one-second delay rather than immediately after queuing, unless
        // the user has left it by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    getFragmentManager().popBackStack();
            }
        }, 1000);
    }

    @Override
    public String getTitle() {
        return objectName;
    }

    @Override
    public boolean doSearch(String pattern) {
        return false;   // disallow search
    }

    @Override
    public String getName() {
        return "Добавление отзыва";
    }
}
