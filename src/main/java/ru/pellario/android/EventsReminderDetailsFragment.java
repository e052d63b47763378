/*
 * Shows the messages sent for one event subscription. The subscription id, a title label and an
 * event type arrive as fragment arguments, and the eventreminderdetaillist API is queried by that
 * id. Each entry of the reply's Infos array becomes a row with event name, send date and message.
 * Tapping a row opens EventFragment for that event with the stored event type. lastResponse keeps
 * the reply on the fragment, so a rebuilt view reuses it, and a swipe refresh fetches it again.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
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

public class EventsReminderDetailsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
	
	public static final String TAG = "EventsReminderDetailsFragment";

	private static final String ARG_ID = "id";
	private static final String ARG_LABEL = "label";
	private static final String ARG_TYPE = "type";

	SwipeRefreshLayout swipeRefreshLayout;
	ListView lvObjects;
	View pbLoading;
	int subscriptionId;
	int eventType;
	String label;
	JsonObject lastResponse = null;

	/**
	 * The argument keys are private, so newInstance is the only way to build a fragment whose
	 * arguments onCreateView can read.
	 */
	public static Fragment newInstance(int subscriptionId, String label, int eventType) {
		Fragment fragment = new EventsReminderDetailsFragment();

		Bundle args = new Bundle();
		args.putInt(ARG_ID, subscriptionId);
		args.putString(ARG_LABEL, label);
		args.putInt(ARG_TYPE, eventType);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		container.removeAllViews();
		View v = inflater.inflate(R.layout.event_reminder_details_layout,
				container, false);
		// Arguments are read here rather than in onCreate, so they are loaded again each time the
		// view is rebuilt; getArguments is non-null only when the fragment came from newInstance.
		subscriptionId = getArguments().getInt(ARG_ID);
		eventType = getArguments().getInt(ARG_TYPE);
		label = getArguments().getString(ARG_LABEL);

		swipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swlLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha,
				R.color.v_blue, R.color.v_darkblue, R.color.v_white);
		pbLoading = v.findViewById(R.id.pbLoading);
		lvObjects = (ListView) v.findViewById(R.id.lvObjects);
		// The footer is registered with null data and is not selectable, so getItemAtPosition
		// returns null for it and the click handler below skips it.
		lvObjects.addFooterView(
				inflater.inflate(R.layout.empty_list_view, null, false), null,
				false);
		lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				EventReminderInfoItem item = (EventReminderInfoItem) parent
						.getItemAtPosition(position);
				if (item != null) {
					// The event type comes from the fragment arguments, not from the row; the row
					// supplies only the event id and name.
					Fragment fragment = EventFragment.newInstance(eventType,
							item.id, item.name, 0);
					getFragmentManager().beginTransaction()
							.replace(R.id.container, fragment)
							.addToBackStack(null).commit();
				}
			}
		});

		if (lastResponse != null)
			dataLoaded(lastResponse);
		else
			refreshInternal();
		return v;
	}

	@Override
	public void onRefresh() {
		// One-second delay before refreshing. The spinner is cleared when the reply arrives or
		// if refreshInternal throws.
		new Handler().postDelayed(new Runnable() {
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
			public JsonObject getRequest() {
				JsonArray params = new JsonArray();
				// The only parameter is the subscription id, sent as an id:value string.
				params.add(new JsonPrimitive("id:" + subscriptionId));

				JsonObject request = new JsonObject();
				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Request", "eventreminderdetaillist");
				request.addProperty("Platform", getPlatform());
				request.add("Parameters", params);
				request.addProperty("ApplicationType", 0);

				return request;
			}

			@Override
			public void onError(String result) {
				if (getActivity() == null)
					return;

				// Clears both the first-load progress bar and the swipe spinner, so neither keeps
				// spinning after a failure.
				Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
				pbLoading.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onCompleted(JsonObject result) {
				if (getActivity() == null)
					return;

				// Unlike onError, this does not clear the swipe spinner; dataLoaded does that
				// after its own detach check.
				dataLoaded(result);

			}
		});
	}

	private void dataLoaded(JsonObject result) {
		// Stored before the detach check, so a reply that arrives while detached is shown when the
		// view is rebuilt.
		lastResponse = result;
		if (getActivity() == null)
			return;
		swipeRefreshLayout.setRefreshing(false);

		List<EventReminderInfoItem> events = new ArrayList<EventReminderInfoItem>();
		// Each Infos entry must hold EventId, EventName, Message and SendDate, or the getter on
		// Gson's null throws. An empty array leaves only the footer in the list.
		JsonArray arr = result.get("Infos").getAsJsonArray();

		for (int i = 0; i < arr.size(); i++) {
			JsonObject obj = arr.get(i).getAsJsonObject();
			EventReminderInfoItem event = new EventReminderInfoItem();
			event.id = obj.get("EventId").getAsInt();
			event.name = obj.get("EventName").getAsString();
			event.message = obj.get("Message").getAsString();
			event.sendDate = obj.get("SendDate").getAsString();
			events.add(event);
		}

		// Each reply gets a new adapter, so the old rows are replaced rather than added to.
		lvObjects.setAdapter(new EventReminderInfoAdapter(getActivity(), events));
		pbLoading.setVisibility(View.GONE);
	}

	@Override
	public String getTitle() {
		// Falls back to a fixed title when the label argument is null or empty.
		return (!TextUtils.isEmpty(label)) ? label : "Подписка";
	}

	private class EventReminderInfoAdapter extends
			ArrayAdapter<EventReminderInfoItem> {
		public EventReminderInfoAdapter(Context context,
				List<EventReminderInfoItem> objects) {
			super(context, R.layout.event_rdd_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EventReminderInfoItem item = getItem(position);

			// A recycled row from the list is reused; a fresh one is inflated with no parent only
			// when none is given, and the lookups below work on either.
			if (convertView == null)
				convertView = View.inflate(getContext(), R.layout.event_rdd_item,
						null);

			TextView tv = (TextView) convertView.findViewById(R.id.tvName);
			TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			TextView tvMessage = (TextView) convertView
					.findViewById(R.id.tvMessage);

			tv.setText(item.name);
			tvDate.setText(item.sendDate);
			tvMessage.setText(item.message);

			return convertView;
		}
	};

	/**
	 * Plain holder for one Infos entry; dataLoaded fills its fields directly.
	 */
	private class EventReminderInfoItem {
		int id;
		String name;
		String message;
		String sendDate;
	}

	@Override
	public String getName() {
		return "Детализация подписки";
	}

	@Override
	public boolean doSearch(String query) {
		return false;
	}
}
