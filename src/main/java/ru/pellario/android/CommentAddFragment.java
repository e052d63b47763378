/*
 * Adds a comment to an object: the comment text is checked, optionally posted to Odnoklassniki,
 * and then queued for delivery to the server with a bit mask of the other chosen social networks.
 * After queueing, the fragment closes itself one second later. It relies on the base fragment for
 * the comment field, the network flags, objectId and objectName, and the base class decides when
 * checkInput and sendToApi are called.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.pellario.android.classes.BackgroundSender;
import ru.pellario.android.classes.IFragmentMenu;

public class CommentAddFragment extends ReviewBaseFragment implements IFragmentMenu {
	public static final String TAG = "CommentAddFragment";
	
	public static Fragment newInstance(int objectId, String objectName) {
		Fragment fragment = new CommentAddFragment();
		Bundle args = new Bundle();
		args.putInt("object_id", objectId);
		args.putString("object_name", objectName);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sendWithoutSocial = true;
	}
	
	@Override
	protected boolean checkInput() {
		// An empty comment stops here with a message, so the base class checks only run once some
		// text has been entered.
		if (etComment.getText().toString().length() == 0) {
			Toast.makeText(getActivity(), R.string.comment_not_fill, Toast.LENGTH_LONG).show();
			return false;
		}
		return super.checkInput();
	}
	
	@Override
	protected void sendToApi() {
		// Each chosen network sets one bit: VK is 2, Twitter 4 and Facebook 8, so VK and Twitter
		// together give 6. Bit value 1 is never set here.
		int publishType = 0;
		if (sendToVk) {
			publishType = publishType | (int)Math.pow(2, 1);
		}
		if (sendToTwitter) {
			publishType = publishType | (int)Math.pow(2, 2);
		}
		if (sendToFacebook) {
			publishType = publishType | (int)Math.pow(2, 3);
		}
		if (sendToOK) {
			// The Odnoklassniki post is made directly from the activity and is not part of the
			// mask. If building its JSON fails, the error is only printed and the background send
			// still goes ahead.
			try {
				// текст
				JSONObject message = new JSONObject();
				message.put("type", "text");
				String text = etComment.getText().toString();
				text += "\n-\nДобавлено с помощью приложения Выбирай\nhttp://app.selectapp.example/";
				message.put("text", text);
				
				// пост
				JSONObject post = new JSONObject();
				post.put("media", new JSONArray().put(message));
				Odnoklassniki.getInstance().performPosting(getActivity(), post.toString(), false, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// фоновая отправка
		BackgroundSender backgroundSender = BackgroundSender.getInstance(getActivity());
		// The send is queued even when offline, and the toast only tells the user that the comment
		// will appear later.
		backgroundSender.send(new BackgroundSender.CommentPublish(objectId, etComment.getText().toString(), publishType));
		if (VApplication.isOffline(getActivity())) {
			Toast.makeText(getActivity(), R.string.comment_add_soon, Toast.LENGTH_SHORT).show();
		}
		
		// закрываем фрагмент
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The fragment may be detached during the one-second delay, and popping the back
				// stack then would act on a fragment that is no longer added.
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
	public boolean doSearch(String text) {
		return false;
	}
	@Override
	public String getName() {
		return "Добавление комментария";
	}
}
