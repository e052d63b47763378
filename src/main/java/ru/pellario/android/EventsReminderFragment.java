/*
 * Shows the user's event-reminder subscriptions as a list loaded from the server, and lets the
 * user add or remove subscriptions through dialogs. onCreateView wires the listeners, then either
 * redraws from the cached lastResponse or calls refreshInternal, which sends an
 * "eventreminderlist" request through VAPIServer. dataLoaded turns the "Infos" array into
 * EventReminderItem objects, looks up category and city names through SqlHelper, and hands them to
 * EventReminderAdapter. Add and remove requests use the same callback pattern and, on success,
 * reload the list one second later. Each server callback returns early when the fragment no longer
 * has an activity.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import ru.pellario.android.entity.EventCategory;

public class EventsReminderFragment extends Fragment implements IFragmentMenu {
	public static final String TAG = "EventsReminderFragment";

	public static Fragment newInstance() {
		return new EventsReminderFragment();
	}

	VApplication app;

	ListView lvObjects;
	ProgressBar pbLoading;
	View tvNotify;
	View btnSubscribe;

	/**
	 * Backs the current adapter and is replaced as a whole on each non-empty load. clickListener
	 * indexes into it by row position, so it must stay the same list the adapter was given.
	 */
	List<EventReminderItem> objectsItems = new ArrayList<EventsReminderFragment.EventReminderItem>();
	/**
	 * Caches the last list response so that a recreated view, such as on return from the details
	 * screen through the back stack, is filled without a new request.
	 */
	JsonObject lastResponse = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag onCreateOptionsMenu is not called, and the subscribe menu item would
		// not appear.
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_reminder_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		container.removeAllViews();

		View layout = inflater.inflate(R.layout.event_reminder_layout, container, false);

		app = (VApplication) getActivity().getApplication();

		lvObjects = (ListView) layout.findViewById(R.id.lvObjects);
		pbLoading = (ProgressBar) layout.findViewById(R.id.pbLoading);
		tvNotify = layout.findViewById(R.id.tvNotify);
		btnSubscribe = layout.findViewById(R.id.btnSubscribe);

		// The footer is added with null data and marked non-selectable, so getItemAtPosition
		// returns null for it; the click handlers below rely on that null check.
		final View emptyListView = inflater.inflate(R.layout.empty_list_view, null, false);
		lvObjects.addFooterView(emptyListView, null, false);

		lvObjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EventReminderItem item = (EventReminderItem) parent.getItemAtPosition(position);
				if (item == null) {
					return;
				}

				// Adding the transaction to the back stack lets Back return here, where
				// onCreateView repaints from lastResponse.
				getFragmentManager().beginTransaction().replace(R.id.container, EventsReminderDetailsFragment.newInstance(item.id, item.text, item.eventType)).addToBackStack(null).commit();
			}
		});

		lvObjects.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				EventReminderItem item = (EventReminderItem) parent.getItemAtPosition(position);
				if (item == null) {
					return false;
				}
				// Returning true consumes the long press, so a normal click (opening details) does
				// not follow it.
				doDeleteSubscribe(item.id);
				return true;
			}
		});

		btnSubscribe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doAddSubscribe();
			}
		});

		if (lastResponse != null) {
			dataLoaded(lastResponse);
		} else {
			refreshInternal();
		}

		return layout;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same action as the empty-state subscribe button. The item is not reported as consumed;
        // the result of super is returned.
        if (item.getItemId() == R.id.itSubscribe) {
            doAddSubscribe();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the full subscription list. On error the spinner is hidden and a toast is shown, but
     * the list views keep their previous state.
     */
    private void refreshInternal() {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonObject request = new JsonObject();
				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Request", "eventreminderlist");
				request.addProperty("Platform", getPlatform());
                request.addProperty("ApplicationType", 0);
				return request;
			}

			@Override
			public void onError(String errorMessage) {
				if (EventsReminderFragment.this.getActivity() == null) {
					return;
				}
				pbLoading.setVisibility(View.GONE);
				Toast.makeText(EventsReminderFragment.this.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCompleted(JsonObject resultEl) {
				if (EventsReminderFragment.this.getActivity() == null) {
					return;
				}
				dataLoaded(resultEl);
			}
		});
	}

	/**
	 * The response is stored before the activity check, so a reply that arrives while detached is
	 * still shown by the next onCreateView. Expects "Infos" to be an array whose elements carry
	 * Id, CityId, EventType and Text. Gson returns null for a missing key, so a missing key fails
	 * at the getAs call.
	 */
	private void dataLoaded(JsonObject response) {
		lastResponse = response;

		if (getActivity() == null) {
			return;
		}
		pbLoading.setVisibility(View.GONE);

		JsonArray items = response.get("Infos").getAsJsonArray();
		// An empty array shows the notice and the subscribe button and hides the list.
		// objectsItems and the old adapter are left as they were, only hidden.
		if (items.size() > 0) {
			List<EventReminderItem> result = new ArrayList<EventReminderItem>();
			for (int i = 0; i < items.size(); i++) {
				JsonObject reminderObj = items.get(i).getAsJsonObject();

				EventReminderItem reminder = new EventReminderItem();
				reminder.id = reminderObj.get("Id").getAsInt();
				reminder.cityId = reminderObj.get("CityId").getAsInt();
				reminder.eventType = reminderObj.get("EventType").getAsInt();
				reminder.text = reminderObj.get("Text").getAsString();
				// The server sends only ids; the display names come from the local SqlHelper
				// lookups by event type and city id.
				reminder.eventName = SqlHelper.getEventCategories(getActivity(), reminder.eventType);
				reminder.cityName = SqlHelper.getCity(getActivity(), reminder.cityId).toString();

				result.add(reminder);
			}
			objectsItems = result;
			lvObjects.setAdapter(new EventReminderAdapter(getActivity(), objectsItems));
			lvObjects.setVisibility(View.VISIBLE);
			btnSubscribe.setVisibility(View.GONE);
			tvNotify.setVisibility(View.GONE);
		} else {
			tvNotify.setVisibility(View.VISIBLE);
			btnSubscribe.setVisibility(View.VISIBLE);
			lvObjects.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for confirmation before removing. The id is final so the dialog listener can capture
	 * it. The cancel button has no listener, so it only dismisses the dialog.
	 */
	private void doDeleteSubscribe(final int id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
		dialog.setMessage(R.string.delete_subscribe);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteSubscribe(id);
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	/**
	 * Parameters are sent as "key:value" strings in a JSON array. For example, id 42 gives
	 * ["id:42"].
	 */
	private void deleteSubscribe(final int id) {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray params = new JsonArray();
				params.add(new JsonPrimitive("id:" + id));

				JsonObject request = new JsonObject();
				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Request", "eventreminderremove");
				request.addProperty("Platform", getPlatform());
				request.add("Parameters", params);
                request.addProperty("ApplicationType", 0);
				return request;
			}

			@Override
			public void onError(String errorMessage) {
				if (EventsReminderFragment.this.getActivity() == null) {
					return;
				}
				Toast.makeText(EventsReminderFragment.this.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCompleted(JsonObject resultEl) {
				if (EventsReminderFragment.this.getActivity() == null) {
					return;
				}
				Toast.makeText(EventsReminderFragment.this.getActivity(), R.string.successfully, Toast.LENGTH_SHORT).show();
				// Rather than editing objectsItems locally, the list is fetched again from the
				// server one second (1000 ms) after the success toast.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshInternal();
					}
				}, 1000);
			}
		});
	}

	/**
	 * Builds the add dialog. The type EditText acts as the visible face of the category spinner: a
	 * tap opens the spinner, and the chosen category's toString is written back into the field.
	 */
	private void doAddSubscribe() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.subscribe_dialog, null, false);
		final EditText etName = (EditText) view.findViewById(R.id.etName);
		final EditText etType = (EditText) view.findViewById(R.id.etType);
		final Spinner spinType = (Spinner) view.findViewById(R.id.spinType);

		List<EventCategory> l = SqlHelper.getEventCategories(getActivity());
		ArrayAdapter<EventCategory> arrayAdapter = new ArrayAdapter<EventCategory>(getActivity(), android.R.layout.simple_spinner_item, l);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinType.setAdapter(arrayAdapter);

		// Tapping the type field opens the category spinner
		etType.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts only on the finger-up event, so one tap opens the spinner once. Returning
				// false lets the EditText still handle the touch itself.
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				spinType.performClick();
				return false;
			}
		});

		spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				EventCategory item = (EventCategory) parent.getItemAtPosition(position);
				etType.setText(item.toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
		dialog.setTitle(R.string.add_subscribe);
		dialog.setView(view);
		dialog.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = etName.getText().toString();
				// With an empty name, AlertDialog still dismisses on the positive button, so the
				// user gets a toast and must reopen the dialog.
				if (TextUtils.isEmpty(text)) {
					Toast.makeText(getActivity(), R.string.input_name, Toast.LENGTH_SHORT).show();
					return;
				}
				// The value sent as the event type is the spinner's selected category id, not the
				// text in etType.
				EventCategory item = (EventCategory) spinType.getSelectedItem();
				addSubscribe(text, item.id);
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	/**
	 * For example, type 3, name "Jazz" and current city 1 send ["event_type:3", "text:Jazz",
	 * "city:1", "event_id:0"]. The name is inserted as typed. The city always comes from the
	 * application's current city, not from the dialog.
	 */
	private void addSubscribe(final String text, final int type) {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray params = new JsonArray();
				params.add(new JsonPrimitive("event_type:" + type));
				params.add(new JsonPrimitive("text:" + text));
				params.add(new JsonPrimitive("city:" + EventsReminderFragment.this.app.getCurrentCityId()));
				params.add(new JsonPrimitive("event_id:" + 0));

				JsonObject request = new JsonObject();
				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Request", "eventreminderadd_v1");
				request.addProperty("Platform", getPlatform());
				request.add("Parameters", params);
                request.addProperty("ApplicationType", 0);
				return request;
			}

			@Override
			public void onError(String errorMessage) {
				if (EventsReminderFragment.this.getActivity() == null) {
					return;
				}
				Toast.makeText(EventsReminderFragment.this.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onCompleted(JsonObject resultEl) {
				if (EventsReminderFragment.this.getActivity() == null) {
					return;
				}
				Toast.makeText(EventsReminderFragment.this.getActivity(), R.string.successfully, Toast.LENGTH_SHORT).show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshInternal();
					}
				}, 1000);
			}
		});
	}

	/**
	 * One listener is shared by every row's delete icon. It reads the row position from the tag
	 * that getView sets, then opens the same confirmation dialog as a long press.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int position = (Integer) view.getTag();

			EventReminderItem item = objectsItems.get(position);
			doDeleteSubscribe(item.id);
		}
	};

	@Override
	public String getTitle() {
		// The title shown for this screen is the same string as its name.
		return getName();
	}

	@Override
	public boolean doSearch(String text) {
		return false;
	}

	@Override
	public String getName() {
		return "Мои подписки";
	}

	/**
	 * getView reuses the recycled row view when one is given. The delete icon's tag is reset on
	 * every bind because a recycled view can move to a different position.
	 */
	private class EventReminderAdapter extends ArrayAdapter<EventReminderItem> {

		public EventReminderAdapter(Context context, List<EventReminderItem> values) {
			super(context, R.layout.event_reminder_list_item, values);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			EventReminderItem item = getItem(position);

			if (view == null) {
				view = View.inflate(getContext(), R.layout.event_reminder_list_item, null);
			}

			if (item != null) {
				TextView tvText = (TextView) view.findViewById(R.id.tvText);
				TextView tvType = (TextView) view.findViewById(R.id.tvType);
				TextView tvCity = (TextView) view.findViewById(R.id.tvCity);
				View ivDelete = view.findViewById(R.id.ivDelete);

				tvText.setText(item.text);
				tvType.setText(item.eventName);
				tvCity.setText(item.cityName);
				ivDelete.setTag(position);
				ivDelete.setOnClickListener(clickListener);
			}

			return view;
		}
	}

	/**
	 * Holds the ids from the server together with the category and city names resolved locally in
	 * dataLoaded; id is what delete and details use.
	 */
	private class EventReminderItem {
		int id;
		int cityId;
		int eventType;
		String text;
		String eventName;
		String cityName;
	}
}
