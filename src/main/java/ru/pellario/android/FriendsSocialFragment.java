/*
 * Shows the user's friends on one social network who also use the app, and lets the user open a
 * friend's profile or post an invite to their own feed. The integer given to newInstance picks the
 * network (1 VK, 3 Facebook, 4 Odnoklassniki) and is kept in the social field, which steers every
 * branch. onCreateView builds the list and calls refreshInternal. refreshInternal starts that
 * network's request, whose callbacks pass its JSON, or null after an error, to dataLoaded, which
 * fills objectList for FriendsAdapter. A tap sends the friend's ids to the app server through
 * gotoToUser, and userDataLoaded then opens ProfileFragment; the posting paths share dialogWait.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;

public class FriendsSocialFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
	public static final String TAG = "FriendsSocialFragment";
	/**
	 * Bundle key for the network code, read back in onCreateView; the fragment must be built
	 * through newInstance, or getArguments() there returns null.
	 */
	protected static final String ARG_SOCIAL = "social";

	VApplication app;
	SwipeRefreshLayout swipeRefreshLayout;
	TextView headerContainer;
	ListView lvFriends;
	ProgressBar pbLoading;
	ProgressDialog dialogWait;
	/**
	 * Network code: 1 VK, 3 Facebook, 4 Odnoklassniki; any other value starts no request and
	 * getTitle falls back to getName.
	 */
	int social;
	/**
	 * Rebuilt by each non-null dataLoaded call; each new FriendsAdapter is handed this same list
	 * instance.
	 */
	protected List<FriendItem> objectList= new ArrayList<>();
	
	/**
	 * Keeps the network code in the arguments Bundle rather than a field, so it is still there
	 * when the system re-creates the fragment.
	 */
	public static Fragment newInstance(int social) {
		Fragment fragment = new FriendsSocialFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SOCIAL, social);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Clears whatever the container already shows before inflating; inflate uses attachToRoot
		// false so the framework attaches the returned view itself.
		container.removeAllViews();
		View layoutView = inflater.inflate(R.layout.friends_layuot, container, false);
		app = (VApplication)getActivity().getApplication();

		social = getArguments().getInt(ARG_SOCIAL);

		swipeRefreshLayout = (SwipeRefreshLayout)layoutView.findViewById(R.id.swlFriends);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);
		pbLoading = (ProgressBar) layoutView.findViewById(R.id.pbLoading);

		lvFriends = (ListView) layoutView.findViewById(R.id.lvFriends);

		dialogWait = new ProgressDialog(getActivity());
		dialogWait.setMessage(getString(R.string.sending));
		dialogWait.setIndeterminate(true);
		dialogWait.setCancelable(false);

		// The header is a bare TextView whose text dataLoaded sets; passing false as isSelectable
		// keeps taps on it out of the item click listener.
		headerContainer = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.friends_header, null);
		lvFriends.addHeaderView(headerContainer, null, false);
		
		View footerContainer = LayoutInflater.from(getActivity()).inflate(R.layout.friends_footer, null);
		final View btnInvite = footerContainer.findViewById(R.id.btnInvite);
		lvFriends.addFooterView(footerContainer, null, false);
		
		// A second footer, after the invite footer, so it sits at the very bottom of the list.
		lvFriends.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);
		
		lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// getItemAtPosition goes through the ListView's wrapped adapter, which skips the
            	// header, so position 1 maps to objectList index 0; indexing objectList with
            	// position directly would be off by one.
            	FriendItem fi = (FriendItem)parent.getItemAtPosition(position);
            	gotoToUser(fi);
			}
        });

		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "onClick invite friends");
				showDialog();
			}
		});

		// First load; pbLoading stays visible until dataLoaded hides it.
		refreshInternal();
		return layoutView;
	}

	@Override
	public void onDestroyView() {
		// Dismisses the wait dialog so it does not stay on screen after the fragment's views are
		// gone.
		dialogWait.dismiss();
		super.onDestroyView();
	}

	@Override
	public void onRefresh() {
		// The reload starts 1000 ms after the swipe. The spinner is cleared when the data arrives,
		// or at once if starting a request throws.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
				try { 
					refreshInternal(); 
				} 
				catch (RuntimeException e) { 
					swipeRefreshLayout.setRefreshing(false); 
					// The spinner is already cleared, so the exception is passed on unchanged.
					throw e;
				}
			}
		}, 1000);
	}
	
	/**
	 * Starts one asynchronous request for the current network and returns at once; the result
	 * arrives later through dataLoaded.
	 */
	private void refreshInternal() {

		if(social == 1) {
			// VK execute script: on the server it fetches the ids of friends who use this app,
			// then their profiles with a 100-pixel photo, in a single round trip; the reply has
			// the form {"response":[...]}, which dataLoaded reads for social 1.
			String code = "return API.users.get({user_ids:API.friends.getAppUsers(), fields:\"photo_100\"});";
			VKRequest request = new VKRequest("execute", VKParameters.from("code", code));
			request.executeWithListener(new VKRequest.VKRequestListener() {
				private static final long serialVersionUID = 1L;

				@Override
			    public void onComplete(VKResponse response) {
					dataLoaded(response.json);
			    }
				
			    @Override
			    public void onError(VKError error) {
			    	// Starts from the top-level error and swaps in apiError below when the code
			    	// calls for it.
			    	VKError err = error;
			    	// -101: API error, its details are in apiError
			    	if(error.errorCode == -101) {
			    		err = error.apiError;
			    	} 
			    	// The fragment may have been detached by the time the callback runs, so a
			    	// Context is checked before the toast.
			    	if(getActivity() != null) Toast.makeText(getActivity(), err.errorMessage, Toast.LENGTH_LONG).show();
			    	dataLoaded(null);
			    }
			});
		} else if(social == 3) {
			
			Bundle parameters = new Bundle();
		    parameters.putString("fields", "id,name,installed,link");

		    // me/friends answers with {"data":[...]}, the shape dataLoaded parses for social 3.
		    final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/friends",null,
		            HttpMethod.GET, new GraphRequest.Callback() {

		                @Override
		                public void onCompleted(
		                        GraphResponse response) {

		                    final JSONObject json = response.getJSONObject();
		                    FacebookRequestError error = response.getError();

		                    // A JSON body wins over the error object, so a response carrying both
		                    // is still shown as a list.
		                    if (json != null) {
		                    	dataLoaded(json);

		                    } else if (error != null) {
		                    	if(getActivity() != null) Toast.makeText(getActivity(), error.getErrorMessage(), Toast.LENGTH_LONG).show();
		                    	dataLoaded(null);
		                    }
		                }
		            });
		    request.executeAsync();

		} else if(social == 4) {
			// The Odnoklassniki lookups block on the network, so they run in an AsyncTask; its
			// result reaches dataLoaded through onPostExecute.
			new OKGetFriendsTask().execute();
		}
	}
	
	/**
	 * Hides both progress indicators first, so the spinner stops whether or not parsing succeeds.
	 * A JSONException midway through an array keeps the rows parsed before it.
	 */
	protected void dataLoaded(JSONObject json) {
		
		pbLoading.setVisibility(View.GONE);
		swipeRefreshLayout.setRefreshing(false);
		
		// null stands for failure or no friends; the adapter is removed, so old rows vanish even
		// though objectList keeps them until the next successful load.
		if(json == null) {
			headerContainer.setText("Ваши друзья, еще не используют приложение Выбирай!");
			lvFriends.setAdapter(null);
			return;
		}
		
		objectList.clear();
		try {
			if (social == 1) {
				JSONArray response = json.getJSONArray("response");
				for (int i = 0; i < response.length(); i++) {
					JSONObject uo = response.getJSONObject(i);
					FriendItem fi = new FriendItem(social);
					fi.id = uo.optString("id");
					// login holds a profile address built from the numeric id; it is sent to the
					// server in gotoToUser.
					fi.login = "http://vkontakte.ru/id"+ uo.optString("id");
					fi.name = uo.optString("first_name") + " " + uo.optString("last_name");					
					fi.photo = uo.optString("photo_100");
					objectList.add(fi);
				}
			} else if (social == 3) {
				JSONArray response = json.getJSONArray("data");
				for (int i = 0; i < response.length(); i++) {
					JSONObject uo = response.getJSONObject(i);
					FriendItem fi = new FriendItem(social);
					fi.id = uo.optString("id");
					// For Facebook the login is the bare id, and the photo URL asks the Graph
					// picture endpoint for a 100×100 image of that id.
					fi.login = fi.id;
					fi.name = uo.optString("name");
					fi.photo = "https://graph.facebook.com/" + fi.id + "/picture?width=100&height=100";
					objectList.add(fi);
				}				
			} else if (social == 4) {
				JSONArray response = json.getJSONArray("data");
				for (int i = 0; i < response.length(); i++) {
					JSONObject uo = response.getJSONObject(i);
					FriendItem fi = new FriendItem(social);
					// Field names uid, name and pic_2 match the fields OKGetFriendsTask requests
					// from users.getInfo.
					fi.id = uo.optString("uid");
					fi.login = "https://ok.ru/profile/" + fi.id;
					fi.name = uo.optString("name");
					fi.photo = uo.optString("pic_2");
					objectList.add(fi);
				}				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Parsing can finish after the fragment is detached; the adapter needs an Activity
		// Context, so nothing is shown in that case.
		if(getActivity() == null) return;
		
		// The header text depends on whether any rows were parsed, so an empty data array gives
		// the same message as a null result.
		headerContainer.setText(objectList.size()>0 ? "Ваши друзья, которые уже используют приложение Выбирай" : "Ваши друзья, еще не используют приложение Выбирай");
		FriendsAdapter adapter = new FriendsAdapter(getActivity(), objectList);
		lvFriends.setAdapter(adapter);
	}
	
	
	/**
	 * Asks the app server (request "useratsocid") which app account belongs to this social
	 * profile. The reply goes to userDataLoaded, and errors become a toast.
	 */
	protected void gotoToUser(FriendItem fi) {

		// A final copy, so the anonymous callback can read the item.
		final FriendItem item = fi;
		
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray params = new JsonArray();
				// Parameters are "key:value" strings; a VK friend with id 42 gives "social_id:42"
				// and "auth_type:1".
				params.add(new JsonPrimitive("social_id:"+item.id));
				params.add(new JsonPrimitive("auth_type:"+item.auth_type));
				params.add(new JsonPrimitive("login:"+item.login));
				JsonObject special = new JsonObject();
				special.addProperty("IdAuth", getAuthId());
				special.addProperty("Request", "useratsocid");
				special.addProperty("Platform", getPlatform());
				special.add("Parameters", params);
				special.addProperty("ApplicationType", 0);
				return special;
			}
			@Override
			public void onError(String s) {
				if(getActivity()==null) return;
				Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
			}
			@Override
			public void onCompleted(JsonObject result) {
				userDataLoaded(result);
			}
		});
	}

	private void userDataLoaded(JsonObject result) {
		if(getActivity()==null) return;
	  	// A UserId of 0 means the server found no app account for the profile. Any other value
	  	// opens that profile in place of this fragment, and the back stack entry lets Back return
	  	// to the list.
	  	int userId = result.get("UserId").getAsInt();
  		if(userId==0) {
  			Toast.makeText(getActivity(), R.string.user_not_found, Toast.LENGTH_SHORT).show();
  			return;
  		}
  		Fragment f = ProfileFragment.newInstance(userId);
  		getFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack(null).commit();
	}
	
	/**
	 * Opens an editable invite text of at least five lines, with a title for the current network.
	 * Send passes the edited text to sendSocial, and Cancel only closes the dialog.
	 */
	protected void showDialog() {
		final EditText text = new EditText(getActivity());
		text.setInputType(EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
		text.setSingleLine(false); 
		text.setMinLines(5);
		text.setGravity(Gravity.TOP);
		text.setText("Я установил приложение Выбирай, чтобы быть в курсе событий моего города, покупать билеты и следить за акциями. Рекомендую! ");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
		if(social == 1) builder.setTitle(getString(R.string.text_for_vk)); 
		else if(social == 3) builder.setTitle(getString(R.string.text_for_fb));
		else builder.setTitle(getString(R.string.text_for_ok));
		builder.setView(text);
		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String message = text.getText().toString();
				sendSocial(message);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void sendSocial(String message) {
		// The wait dialog is shown for every network; the VK and Facebook callbacks hide it, while
		// the Odnoklassniki branch hides it at once.
		dialogWait.show();
		if (social == 1) {
			// Each branch appends the same separator, signature line and app address to the user's
			// text; VK also attaches the address.
			VKRequest post = VKApi.wall().post(VKParameters.from("message", message + "\n-\n" + "Добавлено с помощью приложения Выбирай" + "\nhttp://app.sample-events.example/", "attachments", "http://app.sample-events.example/"));		
			post.executeWithListener(new VKRequest.VKRequestListener() {
				private static final long serialVersionUID = 5208451959309367427L;
				@Override
			    public void onComplete(VKResponse response) {
					Log.v(TAG, "onComplete "+response.json.toString());
					Toast.makeText(getActivity(), R.string.success_publish, Toast.LENGTH_LONG).show();
					dialogWait.hide();
			    }
			    @Override
			    public void onError(VKError error) {
			    	dialogWait.hide();
			    	Toast.makeText(getActivity(), R.string.unsuccess_publish, Toast.LENGTH_LONG).show();
			    }	
			});
		} else if (social == 3) {
			
			Bundle params = new Bundle();
			params.putString("message", message + "\n-\n" + "Добавлено с помощью приложения Выбирай" + "\nhttp://app.sample-events.example/");
			params.putString("link", "http://app.sample-events.example/");

			final GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST,
					new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							dialogWait.hide();
							// Success is decided only by response.getError() below; a missing or
							// odd body here just logs.
							try {
								JSONObject jsonObject = response.getJSONObject();
								String id = jsonObject.getString("id");
							} catch (Exception e) {
								Log.i(TAG, "JSON error "+ e.getMessage());
							}
							FacebookRequestError error = response.getError();
							if (error != null) {
								Log.v(TAG, "fp post error "+ error.getErrorMessage());
								Toast.makeText(getActivity(), R.string.unsuccess_publish, Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getActivity(), R.string.success_publish, Toast.LENGTH_LONG).show();
							}
						}
					});
			request.executeAsync();
			
		} else if (social == 4) {

			// Hidden at once because Odnoklassniki posting hands over to the SDK's own flow
			// through performPosting, with no completion callback here.
			dialogWait.hide();
			
			try {
				// Builds the attachment {"media":[{"type":"text","text":...}]} that performPosting
				// receives as a string.
				JSONObject mediaTopic = new JSONObject();
				mediaTopic.put("type", "text");
				mediaTopic.put("text", message + "\n-\n" + "Добавлено с помощью приложения Выбирай" + "\nhttp://app.sample-events.example/");

				JSONArray media = new JSONArray();
				media.put(mediaTopic);
				JSONObject attachmentJson = new JSONObject();
				attachmentJson.put("media", media);

				String attachment = attachmentJson.toString();
				Odnoklassniki.getInstance().performPosting(getActivity(), attachment, false, null);
			} catch (JSONException e) { e.printStackTrace();
			}
		}
	}

	@Override
	public String getTitle() {
		// The title follows the network code; unknown codes fall back to the generic name.
		if (social == 1) return "Друзья в Вконтакте";
		else if (social == 3) return "Друзья в Facebook";
		else if (social == 4) return "Друзья в Одноклассниках";
		return getName();
	}

	@Override
	public boolean doSearch(String newText) {
		// Search is not offered on this screen; returning false tells the caller the query was not
		// handled.
		return false;
	}
	
	@Override
	public String getName() {
		return "Выбирай - друзья";
	}

	////////////////////////////////AsyncTask to get list of friends in OK/////////////////////////
    protected final class OKGetFriendsTask extends AsyncTask<Void, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(Void... arg0)
        {
            try
            {
                // Two calls: friends.getAppUsers returns {"uids":[...]} for friends who use the
                // app, then users.getInfo fetches their details. An "error_msg" reply, an empty
                // uid list or any exception yields null, which dataLoaded shows as "no friends".
                String result = Odnoklassniki.getInstance().request("friends.getAppUsers", null, (EnumSet) null);
                if(result.contains("error_msg")) return null;

                JSONObject object = new JSONObject(result);
                JSONArray friendsIDs = object.getJSONArray("uids");

                if (friendsIDs.length() == 0) return null;
                Map<String, String> params = new HashMap<>();
                // Turns the JSON array into a plain comma list, e.g. ["12","34"] becomes 12,34.
                params.put("uids", friendsIDs.toString().replace("\"", "").replace("[","").replace("]",""));
                params.put("fields", "uid,name,pic_2");
                result = Odnoklassniki.getInstance().request("users.getInfo", params, (EnumSet) null);
                if (result == null) return null;
                if(result.contains("error_msg")) return null;

                object = new JSONObject();
                // users.getInfo returns a bare array; wrapping it under "data" gives the shape
                // dataLoaded parses for social 4.
                object.put("data", new JSONArray(result));

                return object;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to get current user info", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject response)
        {
            // onPostExecute runs on the main thread, so dataLoaded can touch the views.
            dataLoaded(response);
        }
    }
	////////////////////////////////////////////////////////////////////////////////////////////////

	class FriendsAdapter extends ArrayAdapter<FriendItem> {
		FriendsAdapter(Context ctx, List<FriendItem> list) {
			super(ctx, R.layout.friends_list_item, list);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

			FriendItem fi = getItem(position);
			View view = convertView;
			// Recycles convertView when the ListView offers one and inflates a new row only
			// otherwise.
			if (view == null) view = View.inflate(getContext(), R.layout.friends_list_item, null);
			if (fi != null) {
				final ImageView imgAvatar = (ImageView) view.findViewById(R.id.imgAvatar);
				final TextView tvUser = (TextView) view.findViewById(R.id.tvUserName);
				// The tick icon follows the checked flag; INVISIBLE keeps its space, so the row
				// layout does not shift.
				final View ivChecked = view.findViewById(R.id.ivChecked);
				
				tvUser.setText(fi.name);
				ivChecked.setVisibility(fi.checked ? View.VISIBLE : View.INVISIBLE);
				
				ImageLoader imageLoader = ImageLoader.getInstance();
				// Cancels any image load still pending for this ImageView, so a recycled row does
				// not later receive an earlier friend's photo.
				imageLoader.cancelDisplayTask(imgAvatar);
				
				DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_image_loading)
					.showImageForEmptyUri(R.drawable.ic_image_fail)
					.showImageOnFail(R.drawable.ic_image_fail)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.displayer(new RoundedBitmapDisplayer(1000))
					.build();
				
				// An empty photo URL shows ic_image_fail; loaded images are cached in memory and
				// on disk.
				imageLoader.displayImage(fi.photo, imgAvatar, options);
			}
			return view;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////
	class FriendItem {
		/**
		 * auth_type holds the network code, which gotoToUser sends to the server alongside the id
		 * and login.
		 */
		FriendItem(int authType) { auth_type = authType; }
		String id;
		String login;
		String photo;
		String name;
		boolean checked = false;
		int auth_type;
	}
}
