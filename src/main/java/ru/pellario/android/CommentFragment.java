/*
 * Shows a single comment fetched from the server by its id, with the parent's name as a header,
 * pull-to-refresh and a share action. onCreateView reads the arguments and then either reuses the
 * response cached in lastResponse or calls refreshInternal, which sends the "comment" request.
 * Both paths end in dataLoaded, which turns the response's Info object into one CommentListItem,
 * shows it through the adapter and keeps it in commentItem for sharing. Because the cache lives on
 * the fragment, recreating the view does not fetch again.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.adapters.CommentListAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.CommentListItem;

public class CommentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
	private static final String ARG_COMMENT_ID = "comment_id";
	private static final String ARG_PARENT_ID = "parent_id";
	private static final String ARG_PARENT_NAME = "parent_name";

	public static final String TAG = "CommentFragment";
	String imagesUrl;
	TextView tvCompanyName;
	ListView lvReviewInfo;
	int commentId;
	int parentId;
	String parentName;
	SwipeRefreshLayout swipeRefreshLayout;
	
	CommentListItem commentItem;
	

	public static Fragment newInstance(int commentId, int parentId, String parentName) {
		Fragment fragment = new CommentFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_COMMENT_ID, commentId);
		args.putInt(ARG_PARENT_ID, parentId);
		args.putString(ARG_PARENT_NAME, parentName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so the fragment is flagged as having menu items and
		// onCreateOptionsMenu adds the share entry.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.rewiew_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();
		View rootView = inflater.inflate(R.layout.review_layout, container,
				false);
		// The arguments are read again each time the view is built, so the fields always match the
		// values passed to newInstance.
		commentId = getArguments().getInt(ARG_COMMENT_ID);
		parentId = getArguments().getInt(ARG_PARENT_ID);
		parentName = getArguments().getString(ARG_PARENT_NAME);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swlReview);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);
		tvCompanyName = (TextView) rootView.findViewById(R.id.tvCompanyName);
		lvReviewInfo = (ListView) rootView.findViewById(R.id.lvReviewInfo);
		final View imgRecomendedImage = rootView.findViewById(R.id.imgRecomendedImage);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// This must be read before dataLoaded runs below, because every CommentListItem is built
		// with imagesUrl.
		imagesUrl = prefs.getString("pref_images_url", "");

		imgRecomendedImage.setVisibility(View.GONE);
		tvCompanyName.setText(parentName);
		
		View view = inflater.inflate(R.layout.empty_list_view, null, false);
		// The footer is added with isSelectable false, so tapping the empty area does nothing.
		lvReviewInfo.addFooterView(view, null, false);

		if (lastResponse != null) {
			dataLoaded(lastResponse);
		} else {
			refreshInternal();
		}
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.itShare) {
			Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_SEND);
	        // If no response has loaded yet, an empty string is shared along with the parent id.
	        intent.putExtra(Intent.EXTRA_TEXT, 
	        		VApplication.getShareText(
	        				commentItem != null ? commentItem.comment : "",
	        				parentId));
	        intent.setType("text/plain");
	        startActivity(Intent.createChooser(intent, getResources().getText(R.string.share)));
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRefresh() {
		Handler handler = new Handler();
		// The refresh starts only after 1000 ms. The indicator is cleared when the response
		// arrives, or at once if refreshInternal throws.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
				try {
					refreshInternal();
				} catch (RuntimeException e) {
					swipeRefreshLayout.setRefreshing(false);
					throw e;
				}
			}
		}, 1000);
		
	}
	private void refreshInternal() {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			
			@Override
			public void onError(String errorMessage) {
				// The indicator is cleared before checking the activity, so it stops even if the
				// fragment has been detached. Only the toast is skipped in that case.
				swipeRefreshLayout.setRefreshing(false);
				if (CommentFragment.this.getActivity() == null) return;
				Toast.makeText(CommentFragment.this.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onCompleted(JsonObject result) {
				swipeRefreshLayout.setRefreshing(false);
				if (CommentFragment.this.getActivity() == null) return;
				dataLoaded(result);
			}
			
			@Override
			public JsonObject getRequest() {
				final JsonArray parametersArray = new JsonArray();
				// The only parameter is a single "id:<n>" string. For example, commentId 42 gives
				// ["id:42"].
				parametersArray.add(new JsonPrimitive("id:"+commentId));

				JsonObject request = new JsonObject();
				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Request", "comment");
				request.addProperty("Platform", getPlatform());
				request.add("Parameters", parametersArray);
				request.addProperty("ApplicationType", 0);
				
				return request;
			}
		});
	}
	
	
	/**
	 * Holds the last server response so that a recreated view can show it without another request.
	 */
	JsonObject lastResponse = null;
	private void dataLoaded(JsonObject result) {
		// The response is stored before the activity check, so one that arrives while the fragment
		// is detached is still shown the next time the view is created.
		lastResponse = result;
		if (getActivity() == null) return;
		JsonObject info = result.get("Info").getAsJsonObject();
		
		List<CommentListItem> ads;
		ads = new ArrayList<CommentListItem>();
		commentItem = new CommentListItem(getActivity(), imagesUrl);
		commentItem.showFull = true;
		commentItem.id = info.get("CommentId").getAsInt();
		commentItem.parentId = info.get("ParentId").getAsInt();
		commentItem.date = info.get("Date").getAsString();
		commentItem.comment = info.get("Comment").getAsString();
		commentItem.userId = info.get("UserId").getAsInt();
		JsonObject userProfile = info.get("UserProfile").getAsJsonObject();
		// If the profile's Nick is JSON null, the Nick on the Info object is used instead.
		if (userProfile.get("Nick").isJsonNull()) {
			commentItem.userName = info.get("Nick").getAsString();
		} else {
			commentItem.userName = userProfile.get("Nick").getAsString();
		}
		commentItem.userAvatar = userProfile.get("Avatar").getAsInt();
		commentItem.userSex = userProfile.get("Sex").getAsInt();
		commentItem.userType = userProfile.get("UserType").getAsInt();
		// The list always holds exactly this one item, and showFull asks the item to display the
		// whole comment.
		ads.add(commentItem);
		
		CommentListAdapter commentsListAdapter = new CommentListAdapter(getActivity(), ads); 
				
		lvReviewInfo.setAdapter(commentsListAdapter);
	}
	
	@Override
	public boolean doSearch(String text) {
		return false;
	}

	@Override
	public String getName() {
		return "Полный отзыв";
	}

	@Override
	public String getTitle() {
		return "Комментарий";
	}
	
	
}
