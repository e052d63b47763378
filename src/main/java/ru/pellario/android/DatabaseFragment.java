/*
 * Lists selectable cities grouped under pinned country headers and sorted by distance. When the
 * device is offline and the local tables hold countries and cities, the list is built from
 * SqlHelper. Otherwise refreshInternal sends a getoptions_v3 request: its onPrepare rewrites the
 * local city, country, category and genre tables and builds tempDatabases, and onCompleted shows
 * the result through dataLoaded. Picking a city saves it to shared preferences and closes the
 * screen, popping the back stack when opened from settings or finishing the activity with
 * RESULT_OK.
 */
package ru.pellario.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.entity.CityItem;
import ru.pellario.android.entity.CountryItem;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class DatabaseFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, IFragmentMenu {
	public final static String TAG = "DatabaseFragment";

	/**
	 * The two force keys are filled and read by DatabaseNewCityFragment; ARG_SETTINGS decides how
	 * selecting a city or cancelling closes the screen.
	 */
	protected static final String ARG_FORCE_CITY_ID = "force_city_id";
	protected static final String ARG_FORCE_CITY_NAME = "force_city_name";
	protected static final String ARG_SETTINGS = "from_settings";

	protected VApplication app;
	/**
	 * True when opened from settings, in which case closing pops the back stack instead of
	 * finishing the activity.
	 */
	boolean fromSettings = false;

	private SwipeRefreshLayout swipeRefreshLayout;
	private ProgressBar pbLoading;
	private PinnedSectionListView lvDbList;

	/**
	 * databases is the list the adapter shows and changes only in dataLoaded and localDataLoaded;
	 * tempDatabases is filled during loading and copied over at display time.
	 */
	private List<DatabaseObject> databases = new ArrayList<DatabaseObject>();
	private List<DatabaseObject> tempDatabases = new ArrayList<DatabaseObject>();

	private JsonObject lastResponse = null;


	public static Fragment newInstance(boolean settings){
		Fragment fragment = new DatabaseFragment();

		Bundle args = new Bundle();
		args.putBoolean(ARG_SETTINGS, settings);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container must be non-null; its current views are removed before this layout is
		// inflated.
		container.removeAllViews();
		View rootView = inflater.inflate(R.layout.database_layout, container, false);

		app = (VApplication) getActivity().getApplication();
		fromSettings = getArguments().getBoolean(ARG_SETTINGS);

		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swlDatabases);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.v_blue_50alpha, R.color.v_blue, R.color.v_darkblue, R.color.v_white);

		pbLoading = (ProgressBar) rootView.findViewById(R.id.pbLoading);
		lvDbList = (PinnedSectionListView) rootView.findViewById(R.id.lvDbList);
		lvDbList.setShadowVisible(false);
		// The adapter disables header rows and the current city, so clicks reach this listener
		// only for other cities.
		lvDbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				DatabaseObject dbObject = (DatabaseObject) adapterView.getItemAtPosition(position);
				Log.v(TAG, "DatabaseObject " + dbObject.getId() + " " + dbObject.getLabel());
				databaseSelected(dbObject.getId(), dbObject.getLabel());
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		List<CountryItem> countries = SqlHelper.getCountries(getActivity());
		List<CityItem> cities = SqlHelper.getCities(getActivity());

		// Local data is used only when offline and both tables are non-empty; in every other case
		// a request is sent, including offline with empty tables.
		if (VApplication.isOffline(getActivity()) && cities.size() > 0 && countries.size() > 0){
			localDataLoaded(countries, cities);
		}
		else{
			refreshInternal();
		}

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onRefresh() {
		// The refresh starts after a fixed 1000 ms delay; the error dialog's retry also goes
		// through here, so a retry waits one second as well.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
				refreshInternal();
			}
		}, 1000);
	}

	@Override
	public String getTitle() {
		return "Города";
	}

	@Override
	public String getName() {
		return "Загрузка баз";
	}

	@Override
	public boolean doSearch(String query) {
		return false;
	}

	/**
	 * Saves the choice, clears the app's check-city flag and closes the screen; the three app
	 * calls at the end run after the close has been requested.
	 */
	protected void databaseSelected(int cityId, String cityName) {
		changePreference(cityId, cityName);

		app.setCheckCity(false);

		if (fromSettings) {
			getFragmentManager().popBackStack();
		} else {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}

		GCMUtilities.init(getActivity(), null);
		app.updateBannerData();
		app.syncActualIds();
	}

	private void changePreference(int cityId, String cityName) {
			// apply() writes the id and name under pref_database_id and pref_database_name without
			// blocking.
			PreferenceManager.getDefaultSharedPreferences(getActivity())
					.edit()
					.putInt("pref_database_id", cityId)
					.putString("pref_database_name", cityName)
					.apply();
	}

	private void refreshInternal() {
		AsyncConnectCallback apiCallback = new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray Parameters = new JsonArray();
				Parameters.add(new JsonPrimitive("debug:0"));

				JsonObject requestJsonObj = new JsonObject();
				requestJsonObj.addProperty("IdAuth", getAuthId());
				requestJsonObj.addProperty("Request", "getoptions_v3");
				requestJsonObj.addProperty("Platform", getPlatform());
				requestJsonObj.add("Parameters", Parameters);

				requestJsonObj.addProperty("ApplicationType", Integer.valueOf(0));

				return requestJsonObj;
			}

			@Override
			public void onError(String error) {
				// The callback can outlive the fragment; with no activity the views and dialog
				// can't be used, so it returns at once.
				if (DatabaseFragment.this.getActivity() == null) {
					return;
				}

				pbLoading.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);

				AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(DatabaseFragment.this.getActivity(), R.style.AppAlertDialogStyle);
				errorDialogBuilder.setMessage(error);
				errorDialogBuilder.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pbLoading.setVisibility(View.VISIBLE);
						// Retry shows the spinner again and reuses the delayed onRefresh path.
						onRefresh();
					}
				});
				errorDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (fromSettings) {
							// фрагмент открыт из настроек,
							// поэтому достаточно выйти из него
							getFragmentManager().popBackStack();
						} else {
							// DatabaseFragment - основной, поэтому выходом будет окончание работы активити
							DatabaseFragment.this.getActivity().finish();
						}
					}
				});
				errorDialogBuilder.show();
			}

			@Override
			protected void onPrepare(JsonObject response) throws Exception {
				if (DatabaseFragment.this.getActivity() == null) {
					return;
				}

				// Each response replaces the list built by any earlier load.
				tempDatabases.clear();

				// If any of these four arrays is missing, this throws before any table has been
				// cleared.
				JsonArray cityList = response.get("Cities").getAsJsonArray();
				JsonArray countryList = response.get("Countries").getAsJsonArray();
				JsonArray categories = response.get("EventCategories").getAsJsonArray();
				JsonArray genres = response.get("Genre").getAsJsonArray();

				// Each table is cleared and then refilled from the response; the detach checks
				// between steps can stop work partway, e.g. with cities rewritten but countries
				// not.
				SqlHelper.clearCities(DatabaseFragment.this.getActivity());
				SqlHelper.setCities(DatabaseFragment.this.getActivity(), cityList);

				if (DatabaseFragment.this.getActivity() == null) {
					return;
				}

				SqlHelper.clearCountries(DatabaseFragment.this.getActivity());
				SqlHelper.setCountries(DatabaseFragment.this.getActivity(), countryList);
				if (DatabaseFragment.this.getActivity() == null) {
					return;
				}

				// The whole city array is scanned once per country, so 10 countries and 300 cities
				// mean 3000 comparisons.
				for (int i = 0; i < countryList.size(); i++) {
					if (DatabaseFragment.this.getActivity() == null) {
						return;
					}
					JsonObject countryJs = countryList.get(i).getAsJsonObject();
					int countryId = countryJs.get("Id").getAsInt();
					String countryName = countryJs.get("Name").getAsString();

					List<DownloadedDatabase> citiesOfCountry = new ArrayList<DownloadedDatabase>();

					for (int j = 0; j < cityList.size(); j++) {
						if (DatabaseFragment.this.getActivity() == null) {
							return;
						}
						JsonObject cityJs = cityList.get(j).getAsJsonObject();
						int cityCountryId = cityJs.get("Country").getAsInt();

						if (countryId == cityCountryId) {
							int cityId = cityJs.get("Id").getAsInt();
							String cityName = cityJs.get("Name").getAsString();
							double cityLat = cityJs.get("Latitude").getAsDouble();
							double cityLon = cityJs.get("Longitude").getAsDouble();

							citiesOfCountry.add(new DownloadedDatabase(cityId, cityName, cityLat, cityLon));
						}
					}

					// A header is added only for a country with at least one city, and it goes
					// directly before that country's sorted cities.
					if (citiesOfCountry.size() > 0) {
						tempDatabases.add(new DownloadedDatabase(countryName));

						// Сортировка по расстоянию до текущего местоположения
						Collections.sort(citiesOfCountry, new DbComparator(app.getCurrentCityId()));

						tempDatabases.addAll(citiesOfCountry);
					}


				}

				if (DatabaseFragment.this.getActivity() == null) {
					return;
				}

				SqlHelper.setEventCategories(DatabaseFragment.this.getActivity(), categories);

				if (DatabaseFragment.this.getActivity() == null) {
					return;
				}

				SqlHelper.setGenres(DatabaseFragment.this.getActivity(), genres);
			}

			@Override
			public void onCompleted(JsonObject response) {
				if (DatabaseFragment.this.getActivity() == null) {
					return;
				}

				dataLoaded(response);
			}

			// Returning true asks for the onPrepare step, which fills tempDatabases; dataLoaded
			// later shows whatever tempDatabases holds.
			@Override
			protected boolean needPrepare() {
				return true;
			}
		};
		VAPIServer.request(apiCallback );
	}

	/**
	 * Stores the image base URL from ImageUrl, stops both loading indicators and shows
	 * tempDatabases through a new adapter.
	 */
	private void dataLoaded(JsonObject info) {
		lastResponse = info;

		// адрес изображений
		if (getActivity() == null) {
			return;
		}
		String imagesUrl = info.get("ImageUrl").getAsString();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putString("pref_images_url", imagesUrl).apply();

		// список городов и стран
		pbLoading.setVisibility(View.GONE);
		swipeRefreshLayout.setRefreshing(false);

		databases.clear();
		databases.addAll(tempDatabases);

		lvDbList.setAdapter(new DatabaseAdapter(getActivity(), databases));
	}

	/**
	 * Builds the same header-then-cities layout as onPrepare, but from the local tables and
	 * without touching the refresh indicator.
	 */
	private void localDataLoaded(List<CountryItem> countries, List<CityItem> cities) {

		tempDatabases.clear();
		// создать список баз
		for (CountryItem country : countries) {
			List<DownloadedDatabase> citiesOfCountry = new ArrayList<DownloadedDatabase>();

			for (CityItem city : cities) {
				if (country.id == city.country) {
					citiesOfCountry.add(new DownloadedDatabase(city.id, city.name, city.latitude, city.longitude));
				}
			}

			if (citiesOfCountry.size() > 0) {
				tempDatabases.add(new DownloadedDatabase(country.name));

				// Сортировка по расстоянию до текущего местоположения
				Collections.sort(citiesOfCountry, new DbComparator(app.getCurrentCityId()));

				tempDatabases.addAll(citiesOfCountry);
			}
		}

		databases.clear();
		databases.addAll(tempDatabases);
		lvDbList.setAdapter(new DatabaseAdapter(getActivity(), databases));
		pbLoading.setVisibility(View.GONE);

	}

	/**
	 * Shared view of a list row; throughout the adapter an id of 0 marks a country header.
	 */
	private interface DatabaseObject {
		int getId();
		String getLabel();
		double getDistance();
	}

	private class DownloadedDatabase implements DatabaseObject {
		int id;
		String name;
		/**
		 * -1 means the distance is unknown; DbComparator puts such cities after those with a known
		 * distance.
		 */
		double distance = -1;

		/**
		 * Country header: id 0 and zero coordinates, so its distance stays -1.
		 */
		DownloadedDatabase(String name) {
			this(0, name, 0, 0);
		}

		DownloadedDatabase(int id, String name, double lat, double lon) {
			this.id = id;
			this.name = name;

			// Distance is computed only when both coordinates are non-zero and the app has a
			// location, so a city at latitude 0 or longitude 0 keeps -1.
			if (lat != 0 && lon != 0) {
				GeoPoint myLocation = VApplication.getLocation();
				if (myLocation != null) {
					distance = CoordConversion.getDistance(myLocation, new GeoPoint(lat, lon));
				}
			}
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getLabel() {
			return name;
		}

		@Override
		public double getDistance() {
			return distance;
		}
	}

	/**
	 * Items with id 0 are headers (view type 1, pinned, disabled) and all others are cities (type
	 * 0); the adapter keeps a reference to the list it is given, which is the fragment's
	 * databases.
	 */
	private class DatabaseAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
		Context context;
		LayoutInflater inflater;

		private static final int TYPE_COUNTRY = 1;

		List<DatabaseObject> arrayList;

		DatabaseAdapter(Context context, List<DatabaseObject> classesArrayList) {
			this.context = context;
			this.arrayList = classesArrayList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null instead of throwing, and the methods below treat
			// null as no item.
			return arrayList.size() > position ? arrayList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			DatabaseObject obj = (DatabaseObject) getItem(position);

			if (obj != null) {
				if (obj.getId() == 0) {
					return TYPE_COUNTRY;
				}
			}

			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// закрепляем заголовки стран
			return viewType == TYPE_COUNTRY;
		}

		/**
		 * Headers and the current city are not clickable; getView marks the current city with a
		 * check icon.
		 */
		@Override
		public boolean isEnabled(int position) {
			DatabaseObject obj = (DatabaseObject) getItem(position);

			if (obj != null) {
				if (obj.getId() == 0) {
					return false;
				}
				if (obj.getId() == app.getCurrentCityId()) {
					return false;
				}
			} else {
				return super.isEnabled(position);
			}

			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DatabaseObject obj = (DatabaseObject) getItem(position);
			// Both row types share one layout, so a recycled view may come from either type; each
			// branch resets visibility, text and background.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.database_item, parent, false);
			}

			if (obj != null) {
				TextView tvName = (TextView) convertView.findViewById(R.id.tvDbName);
				TextView tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
				ImageView ivAction = (ImageView) convertView.findViewById(R.id.ivAction);

				if (obj.getId() == 0) {
					tvInfo.setVisibility(View.GONE);
					ivAction.setVisibility(View.GONE);
					tvName.setText(obj.getLabel());
					convertView.setBackgroundResource(R.color.v_light_gray);
				} else {
					tvInfo.setVisibility(View.VISIBLE);
					ivAction.setVisibility(View.VISIBLE);
					tvInfo.setText("Нажмите, чтобы перейти");
					ivAction.setImageResource(obj.getId() == app.getCurrentCityId() ? R.drawable.ic_check : R.drawable.ic_action_name);
					tvName.setText(obj.getLabel());
					convertView.setBackgroundResource(android.R.color.transparent);
				}
			}

			return convertView;
		}
	}

	/**
	 * Orders the cities of one country; header rows are not passed to it.
	 */
	private class DbComparator implements Comparator<DatabaseObject> {
		private int currentCityId;

		DbComparator(int cityId) {
			this.currentCityId = cityId;
		}

		@Override
		public int compare(DatabaseObject lhs, DatabaseObject rhs) {
			// The current city goes first. Two cities with known distances compare by distance,
			// e.g. 0.8 before 2.5; a known distance goes before an unknown one; otherwise they
			// compare by name.
			if (lhs.getId() == currentCityId) return -1;
			if (rhs.getId() == currentCityId) return 1;

			if (lhs.getDistance() != -1 && rhs.getDistance() != -1)
				return Double.valueOf(lhs.getDistance() * 1000).compareTo(Double.valueOf(rhs.getDistance() * 1000));
			else if (lhs.getDistance() != -1)
				return -1;
			else if (rhs.getDistance() != -1)
				return 1;
			else
				return lhs.getLabel().compareTo(rhs.getLabel());
		}
	}
}
