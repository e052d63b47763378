/*
 * Shows the companies the user follows in the current city as a pull-to-refresh list, and lets the
 * user drop a follow after confirming. Loading takes two requests: refreshInternal fetches the
 * follow list, dataLoaded pulls out the company ids, and loadCompanyInfos fetches details for
 * those ids before setupData binds them to the list. tempCompanyList and lastResponse are shared
 * across these callbacks, and lastResponse keeps the follow response so that a recreated view
 * skips the first request. A delete, started from a long press or from the row's delete icon, goes
 * through a dialog and then reloads the whole chain.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.CompanyItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class CompanySubscriptionsFragment  extends Fragment implements IFragmentMenu, SwipeRefreshLayout.OnRefreshListener {

	public static final String TAG = "CompanySubscriptionsFragment";

	VApplication app;

	SwipeRefreshLayout swipeRefreshLayout;
	ListView lvCompanies;
	ProgressBar pbLoading;
	View tvNotify;

	/**
	 * Holds the companies to show between the detail request and setupData; it is cleared whenever
	 * a new follow response is handled.
	 */
	List<CompanyItem> tempCompanyList = new ArrayList<CompanyItem>();
	/**
	 * Last follow-list response, kept across view recreation so onCreateView can rebuild from it
	 * instead of asking the server again.
	 */
	JsonObject lastResponse = null;
	
	public static Fragment newInstance() {

		return new CompanySubscriptionsFragment();
	}

	public CompanySubscriptionsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		// Kept for getCurrentCityId, which both list requests put into their city parameter.
		app = (VApplication) getActivity().getApplication();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		container.removeAllViews();

		View rootView = inflater.inflate(R.layout.company_subscriptions_layout, container, false);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swlCompany);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

		lvCompanies = (ListView) rootView.findViewById(R.id.lvCompanies);
		pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		tvNotify = rootView.findViewById(R.id.tvNotify);

		// The footer is added with null data and is not selectable, so a tap or long press on it
		// yields a null item, which both listeners below skip.
		lvCompanies.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);

		lvCompanies.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				CompanyItem coItem = (CompanyItem) parent.getItemAtPosition(position);

				if (coItem != null) {

					getFragmentManager().beginTransaction()
							.replace(R.id.container, CompanyFragment.newInstance(coItem.getId(), 1)).addToBackStack(null)
							.commit();
				}
			}
		});

		lvCompanies.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				CompanyItem coItem = (CompanyItem) parent.getItemAtPosition(position);

				if (coItem != null) {

					doDeleteSubscribe(coItem.getId());

					// Returning true consumes the long press so the ordinary click does not also
					// open the company.
					return true;
				}

				return false;
			}
		});

		// A cached follow response skips the first request, but dataLoaded still asks for fresh
		// company details for its ids.
		if (lastResponse!=null){
			dataLoaded(lastResponse);
		}
		else{
			refreshInternal();
		}

		return rootView;
	}

	@Override
	public void onRefresh() {

		// The spinner and the reload start 1000 ms after the pull gesture.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				// The spinner is cleared when the response arrives or the request fails.
				swipeRefreshLayout.setRefreshing(true);

				refreshInternal();
			}

		}, 1000);
	}

	private void refreshInternal() {

		VAPIServer.request(new AsyncConnectCallback(getActivity()) {

			@Override
			public JsonObject getRequest() {

				JsonArray parameters = new JsonArray();

				// Each parameter is a "key:value" string; a city id of 7 gives "city:7".
				parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

				JsonObject sendJson = new JsonObject();

				sendJson.addProperty("IdAuth", getAuthId());
				sendJson.addProperty("Request", "followcompanylist_v1");
				sendJson.addProperty("Platform", getPlatform());
				sendJson.add("Parameters", parameters);
				sendJson.addProperty("ApplicationType", 0);

				return sendJson;
			}

			@Override
			public void onError(String message) {

				// A detached fragment has no activity, so its views and the Toast context are not
				// touched.
				if (getActivity() == null)
					return;

				pbLoading.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCompleted(JsonObject response) {

				if (getActivity() == null)
					return;

				dataLoaded(response);
			}
		});
	}

	private void dataLoaded(JsonObject response){

		// Stored before the detach check, so a response that arrives while detached is still
		// reused by the next onCreateView.
		lastResponse = response;

		if (getActivity()==null)
			return;

		// Follows must be present and be an array, otherwise Gson throws here.
		JsonArray arFollows = response.get("Follows").getAsJsonArray();

		// Cleared first so that an empty Follows array reaches setupData with an empty list and
		// the notice is shown.
		tempCompanyList.clear();

		if (arFollows.size()>0){

			// получим список id компаний
			List<Integer> listIds = new ArrayList<Integer>();

			for (int i = 0; i < arFollows.size(); i++) {

				JsonObject itemFollow = arFollows.get(i).getAsJsonObject();

				// Each follow entry carries the company id under Company; entries with Company 12
				// and 40 give listIds [12, 40].
				int companyId = itemFollow.get("Company").getAsInt();

				listIds.add(companyId);
			}

			// запросим расширенную информацию по компаниям
			loadCompanyInfos(listIds);
		}
		else{

			setupData();
		}
	}

	/**
	 * onPrepare builds the company list from the response; onCompleted puts it in tempCompanyList
	 * and calls setupData to show it, onError shows the message and hides the spinners.
	 */
	private void loadCompanyInfos(final List<Integer> ids) {

		VAPIServer.request(new AsyncConnectCallback(getActivity()) {

			// Filled by onPrepare and copied into tempCompanyList only in onCompleted, so the
			// shown data is swapped in one step.
			final List<CompanyItem> loadedList = new ArrayList<CompanyItem>();

			@Override
			public JsonObject getRequest() {

				GeoPoint geoPoint = VApplication.getLocation();

				JsonArray parameters = new JsonArray();

				parameters.add(new JsonPrimitive("catlist:"));
				parameters.add(new JsonPrimitive("cmplist:" + VUtils.joinArrayToString(ids.toArray(), ";")));
				parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

				// Without a known location, lat:0 and lon:0 are sent instead.
				if (geoPoint != null) {
					parameters.add(new JsonPrimitive("lat:" + geoPoint.getLat()));
					parameters.add(new JsonPrimitive("lon:" + geoPoint.getLon()));
				} else {
					parameters.add(new JsonPrimitive("lat:0"));
					parameters.add(new JsonPrimitive("lon:0"));
				}

				parameters.add(new JsonPrimitive("name_like:"));
				parameters.add(new JsonPrimitive("add_routine:0"));
				parameters.add(new JsonPrimitive("filter:WithLocation"));
				// One page of at most 1000 companies, sorted by name.
				parameters.add(new JsonPrimitive("limit:1000"));
				parameters.add(new JsonPrimitive("page:0"));
				parameters.add(new JsonPrimitive("sort:Name"));
				parameters.add(new JsonPrimitive("addcase:0"));
				parameters.add(new JsonPrimitive("casecity:0"));

				JsonObject sendJson = new JsonObject();

				sendJson.addProperty("IdAuth", getAuthId());
				sendJson.addProperty("Request", "companylistv3");
				sendJson.addProperty("Platform", getPlatform());
				sendJson.add("Parameters", parameters);
				sendJson.addProperty("ApplicationType", 0);

				return sendJson;
			}

			@Override
			public void onError(String message) {

				// An error hides the spinners and shows the message; the list shown so far is left
				// as it is, and the empty notice is not shown.
				if (getActivity() == null)
					return;

				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				pbLoading.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onCompleted(JsonObject response) {

				if (getActivity() == null)
					return;

				tempCompanyList.clear();
				tempCompanyList.addAll(loadedList);
				setupData();
			}

			@Override
			protected boolean needPrepare() {

				return true;
			}

			@Override
			protected void onPrepare(JsonObject response) throws Exception {

				JsonArray companyArray = response.get("CompanyList").getAsJsonArray();

				response.get("NetCompanyList").getAsJsonArray();

				for (int i = 0; i < companyArray.size(); i++) {

					JsonObject jobj = companyArray.get(i).getAsJsonObject();

					// If the fragment detaches mid-loop, parsing stops with a partial list;
					// onCompleted's own check then skips it while the fragment is still detached.
					if (getActivity() == null)
						return;

					CompanyItem item = new CompanyItem(jobj);

					loadedList.add(item);
				}
			}

		});
	}

	private void setupData() {

		if (getActivity() == null)
			return;

		pbLoading.setVisibility(View.GONE);
		swipeRefreshLayout.setRefreshing(false);

		// The adapter gets its own copy because ArrayAdapter keeps the list it is given, and
		// tempCompanyList is cleared again on the next load.
		List<CompanyItem> list = new ArrayList<CompanyItem>();
		list.addAll(tempCompanyList);

		if (list.size() > 0) {
			CSubscriptionAdapter adapter = new CSubscriptionAdapter(getActivity(), list);
			lvCompanies.setAdapter(adapter);
			tvNotify.setVisibility(View.GONE);
			lvCompanies.setVisibility(View.VISIBLE);
		} else {

			// With nothing to show, the old adapter stays set but the list is hidden behind the
			// notice.
			tvNotify.setVisibility(View.VISIBLE);
			lvCompanies.setVisibility(View.GONE);
		}
	}

	@Override
	public String getName() {

		return "Подписки на компании";
	}

	@Override
	public String getTitle() {

		return getName();
	}

	@Override
	public boolean doSearch(String query) {

		// Search is not handled by this screen; false is always returned.
		return false;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The tag is the row position set in getView; since only a footer was added, the
			// list's wrapping adapter uses the same positions as CSubscriptionAdapter.
			int position = (Integer) v.getTag();

			CompanyItem coItem = (CompanyItem) lvCompanies.getAdapter().getItem(position);

			doDeleteSubscribe(coItem.getId());
		}
	};

	/**
	 * Binds each CompanyItem to a row with name, address, distance, category and a delete icon,
	 * reusing rows through convertView.
	 */
	private class CSubscriptionAdapter extends ArrayAdapter<CompanyItem> {

		CSubscriptionAdapter(Context context, List<CompanyItem> companyList) {

			super(context, R.layout.company_subscriptions_item, companyList);
		}

		@Override
		@NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

			CompanyItem coItem = getItem(position);

			if (convertView == null) {

				convertView = View.inflate(getContext(), R.layout.company_subscriptions_item, null);
			}

			if (coItem != null) {

				TextView tvCompanyName = (TextView) convertView.findViewById(R.id.tvCompanyName);
				TextView tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
				TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
				TextView tvCategoryName = (TextView) convertView.findViewById(R.id.tvCategoryName);
				View ivDelete = convertView.findViewById(R.id.ivDelete);

				tvCompanyName.setText(coItem.getName());
				tvAddress.setText(coItem.getAddress());

				// A distance of -1.0 marks a company with no distance; INVISIBLE hides the text
				// but keeps its space in the row layout.
				if (coItem.getDistanceVal() == -1.0) {

					tvDistance.setVisibility(View.INVISIBLE);

				} else {

					tvDistance.setText(coItem.getDistance());
					tvDistance.setVisibility(View.VISIBLE);
				}

				tvCategoryName.setText(coItem.getSearchTreeName());

				// The tag is set on every bind because a recycled row may now stand for a
				// different position.
				ivDelete.setTag(position);
				ivDelete.setOnClickListener(clickListener);
			}

			return convertView;
		}
	}

	/**
	 * Asks for confirmation; only Yes calls deleteSubscribe, while Cancel has no listener and just
	 * closes the dialog.
	 */
	private void doDeleteSubscribe(final int companyId) {

		android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(getActivity(),
				R.style.AppAlertDialogStyle);

		adb.setMessage(R.string.delete_subscribe);

		adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				deleteSubscribe(companyId);
			}
		});

		adb.setNegativeButton(R.string.cancel, null);

		adb.show();
	}

	private void deleteSubscribe(final int companyId) {

		VAPIServer.request(new AsyncConnectCallback(getActivity()) {

			@Override
			public JsonObject getRequest() {

				JsonArray parameters = new JsonArray();

				// The company id goes in as to_object_id, so company 12 gives "to_object_id:12".
				parameters.add(new JsonPrimitive("to_object_id:" + companyId));

				JsonObject sendJson = new JsonObject();

				sendJson.addProperty("IdAuth", getAuthId());
				sendJson.addProperty("Request", "followobject");
				sendJson.addProperty("Platform", getPlatform());
				sendJson.add("Parameters", parameters);
				sendJson.addProperty("ApplicationType", 0);

				return sendJson;
			}

			@Override
			public void onError(String message) {

				if (getActivity() == null)
					return;

				// Only a toast is shown, since this request started no spinner.
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCompleted(JsonObject response) {

				if (getActivity() == null)
					return;

				// After success the whole follow list is fetched again instead of removing the row
				// locally, so the screen shows what the server now returns.
				refreshInternal();
			}
		});
	}

}
