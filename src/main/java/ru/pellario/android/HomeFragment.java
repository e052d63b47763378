/*
 * Home screen fragment that shows a row of section buttons with counts of new items and a slider
 * of up to ten showcase entries fetched from the server. onCreate registers a broadcast receiver
 * that recounts the badges, and onViewCreated builds the button list, picking its last entry from
 * the current city's taxi URL. onResume sizes the spacer view and then either replays the cached
 * response for the same city or sends a new showcase request. The request callbacks and dataLoaded
 * share lastResponse, loadedCityId and tempShowcaseList, which is how a finished request reaches
 * the slider. buttonClicked opens the chosen section only after a city database has been selected.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.readystatesoftware.viewbadger.BadgeView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.adapters.MainSliderAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.CityItem;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.SpecialItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class HomeFragment extends DashboardOldFragment implements IFragmentMenu, OnItemInfoListener {
	public static final String TAG = "HomeFragment";

	public static Fragment newInstance() {
		return new HomeFragment();
	}

	VApplication app;
	private BroadcastReceiver updateReceiver;
	private BadgeView[] badgeViews = null;
	
	/**
	 * Each badge is filled and shown only when its count is above zero. The first badge adds four
	 * separate counts of new items.
	 */
	private void updateBadges() {
		int count = SqlHelper.getNewShowcaseCount(getActivity(), 5, null) + 
				SqlHelper.getNewBreakfastsCount(getActivity(), null) + 
				SqlHelper.getNewBusinessLunchsCount(getActivity(), null) +
				SqlHelper.getNewArticlesCount(getActivity(), null, 1);
		if (count > 0) {
			BadgeView badgeView = getBadgeView(1);
			badgeView.setText(String.valueOf(count));
			badgeView.show();
		}

		// The ids 5, 30000 and 4 passed to the showcase counts are also used by the category
		// buttons in buttonClicked and by the showcaseList request.
		count = SqlHelper.getNewShowcaseCount(getActivity(), 30000, null);
		if (count > 0) {
			BadgeView badgeView = getBadgeView(4);
			badgeView.setText(String.valueOf(count));
			badgeView.show();
		}

		count = SqlHelper.getNewShowcaseCount(getActivity(), 4, null);
		if (count > 0) {
			BadgeView badgeView = getBadgeView(7);
			badgeView.setText(String.valueOf(count));
			badgeView.show();
		}
		
		count = SqlHelper.getNewArticlesCount(getActivity(), null, 0);
		if (count > 0) {
			BadgeView badgeView = getBadgeView(5);
			badgeView.setText(String.valueOf(count));
			badgeView.show();
		}
	}

	/**
	 * Once onViewCreated has created badgeViews, each badge is built once per index and reused.
	 * Before that, a new BadgeView is returned on every call and nothing is cached. The style is
	 * reapplied on every call, including for cached badges.
	 */
	private BadgeView getBadgeView(int index) {
		BadgeView bv;
		if (badgeViews != null) {
			if (badgeViews[index] != null)
				bv = badgeViews[index];
			else {
				// The index must be below badgeViews.length. That length is the number of icons,
				// nine here, and the indexes used above are 1, 4, 5 and 7.
				bv = new BadgeView(getActivity(), getButton(index));
				badgeViews[index] = bv;
			}
		} else
			bv = new BadgeView(getActivity(), getButton(index));
		
		bv.setBadgeMargin(0);
		bv.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		bv.setBackgroundResource(R.drawable.circle);
		bv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		bv.setGravity(Gravity.CENTER);
		return bv;
	}
	
	String imagesUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (VApplication) getActivity().getApplication();
		// The receiver only recounts the badges. It can fire before onViewCreated, in which case
		// getBadgeView falls back to uncached badges.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateBadges();
			}
		};
		// The action name is built from the package name, so the broadcast has to carry that same
		// package-prefixed action for the badges to refresh.
		getActivity().registerReceiver(updateReceiver, new IntentFilter(getActivity().getPackageName() + ".UPDATE_HOME"));
	}

	@Override
	public void onDestroy() {
		// This must match the registration in onCreate. Otherwise the receiver stays registered on
		// the activity after the fragment is gone.
		getActivity().unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	@Override
	public String getName() {
		return "Главная форма";
	}

	@Override
	public int getLayoutResourse() {
		return R.layout.home_layout;
	}
	
	@Override
	public String getTitle() {
		return "Выбирай";
	}
	
	@Override
	public void onViewCreated(View view) {
		// deltaHeight keeps its default of -1 until onResume has measured the layout. Until then
		// the view stays invisible, so it is not drawn at the wrong size.
		if (deltaHeight <= 0)
			view.setVisibility(View.INVISIBLE);
		
		final ArrayList<Pair<String,Integer>> iconList = new ArrayList<Pair<String,Integer>>();
		iconList.add(new Pair<String, Integer>("Афиша", R.drawable.ic_board_afisha));
		iconList.add(new Pair<String, Integer>("Еда", R.drawable.ic_board_food));
		iconList.add(new Pair<String, Integer>("Кино", R.drawable.ic_board_cinema));
		iconList.add(new Pair<String, Integer>("Клубы", R.drawable.ic_board_clubs));
		iconList.add(new Pair<String, Integer>("Активный отдых", R.drawable.ic_board_rest));
		iconList.add(new Pair<String, Integer>("Путеводитель", R.drawable.ic_board_guide));
		iconList.add(new Pair<String, Integer>("Рядом", R.drawable.ic_board_near));
		iconList.add(new Pair<String, Integer>("Дети", R.drawable.ic_board_kinder));

		// The ninth icon depends on the city. If it has no ruTaxiUrl, the icon is a favourites
		// entry, and otherwise it is a taxi entry. Case 9 in buttonClicked repeats the same check,
		// so the action matches the icon shown.
		CityItem city = SqlHelper.getCity(getActivity(), app.getCurrentCityId()); 
		if (TextUtils.isEmpty(city.ruTaxiUrl)) {
			iconList.add(new Pair<String, Integer>("Избранное", R.drawable.ic_board_favorites));
		} else {
			iconList.add(new Pair<String, Integer>("RuTaxi", R.drawable.ic_board_taxi));
		}

		// The bottom banner is loaded only when the city has a banner URL and the banner view
		// exists.
		if (!TextUtils.isEmpty(city.banerBottomUrl)) {
			if (ralteVioBanner != null) {
				ralteVioBanner.setBannerUrl(city.banerBottomUrl);
				ralteVioBanner.loadBannerData();
				ralteVioBanner.loadBannerImage();
			}
		}

		scrollView = view.findViewById(R.id.scrollView1);
		buttonsLayout = view.findViewById(R.id.linearLayout1);
		viewTab = view.findViewById(R.id.viewTab);
		sliderLayout = view.findViewById(R.id.sliderLayout);
		pagerIndicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);

		// Sized to the icon list so that getBadgeView can cache one badge per button. It is
		// recreated each time the view is built, so badges from an earlier view are not reused.
		badgeViews = new BadgeView[iconList.size()];
		setupButtons(iconList);
		updateBadges();
	}

	View scrollView;
	
	View buttonsLayout, viewTab, sliderLayout;
	CirclePageIndicator pagerIndicator;
	ViewPager viewPager;
	/**
	 * deltaHeight and correctHeight outlive view recreation. After the first measurement, onResume
	 * just reapplies correctHeight without measuring again.
	 */
	int deltaHeight = -1;
	int correctHeight = 0;
	
	/**
	 * showcaseList backs the slider adapter. tempShowcaseList holds the newest parsed result until
	 * dataLoaded copies it across.
	 */
	List<ShowcaseListItem> showcaseList = new ArrayList<ShowcaseListItem>();
	List<ShowcaseListItem> tempShowcaseList = new ArrayList<ShowcaseListItem>();
	
	@Override
	public boolean doSearch(String filter) {
		return false;
	}
	
	@Override
	public void buttonClicked(int index) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A stored pref_database_id of zero or less, or no stored value, counts as no city chosen.
		// Any button then only offers a dialog that opens DatabaseFragment.
		boolean cityChecked = preferences.getInt("pref_database_id", 0) > 0;
		if (!cityChecked) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogStyle);
			dialog.setMessage(R.string.city_not_select);
			dialog.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					getFragmentManager().beginTransaction().replace(R.id.container, DatabaseFragment.newInstance(true)).addToBackStack(null).commit();
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
		} else {
			FragmentManager fragmentManager = getFragmentManager();
	    	switch(index) {
	    	case 1:
	    		// Cases 1 and 6 return early when checkOffline reports no connection. Case 7
	    		// likewise returns when geolocation is not enabled.
	    		if (VApplication.checkOffline(getActivity())) return;
	    		fragmentManager.beginTransaction().replace(R.id.container, EventsDashboardFragment.newInstance()).addToBackStack(null).commit();
				break;
	    	case 2:
	    		fragmentManager.beginTransaction().replace(R.id.container, CategoriesFragment.newInstance(5, getString(R.string.food))).addToBackStack(null).commit();
				break;
	    	case 3:
				fragmentManager.beginTransaction().replace(R.id.container, EventCinemaFragment.newInstance()).addToBackStack(null).commit();
	    		break;
	    	case 4:
	    		fragmentManager.beginTransaction().replace(R.id.container, CategoriesFragment.newInstance(9, getString(R.string.clubs))).addToBackStack(null).commit();
				break;
	    	case 5:
	    		fragmentManager.beginTransaction().replace(R.id.container, CategoriesFragment.newInstance(30000, getString(R.string.rest))).addToBackStack(null).commit();
				break;
	    	case 6:
	    		if (VApplication.checkOffline(getActivity())) return;
				Fragment articleListFragment = ArticleListFragment.newInstance(ArticleListFragment.TYPE_GUIDE);
				fragmentManager.beginTransaction().replace(R.id.container, articleListFragment).addToBackStack(null).commit();
				break;
	    	case 7:
	    		if (!VApplication.geoLocationEnabled(getActivity())) return;
	    		fragmentManager.beginTransaction().replace(R.id.container, NearbyFragment.newInstance()).addToBackStack(null).commit();
	    		break;
	    	case 8:
	    		fragmentManager.beginTransaction().replace(R.id.container, CategoriesFragment.newInstance(4, getString(R.string.childs))).addToBackStack(null).commit();
				break;
	    	case 9:
	    		CityItem city = SqlHelper.getCity(getActivity(), app.getCurrentCityId());
				if (TextUtils.isEmpty(city.ruTaxiUrl)) {
		    		if (VApplication.checkOffline(getActivity())) return;
		    		// Favourites open only when isUserLoggedIn returns true. That method also
		    		// receives the fragment manager.
		    		if (VApplication.isUserLoggedIn(getActivity(), fragmentManager)) {
						Fragment favoritesFragment = FavoritesFragment.newInstance();
						fragmentManager.beginTransaction().replace(R.id.container, favoritesFragment).addToBackStack(null).commit();
					}
				} else {
					// With a taxi URL, a logged-in taxi user goes straight to the orders screen
					// and everyone else goes to taxi authorisation.
					if (VApplication.isTaxiLoggedIn(getActivity()))
						fragmentManager.beginTransaction().replace(R.id.container, TaxiOrdersFragment.newInstance()).addToBackStack(null).commit();
					else
						fragmentManager.beginTransaction().replace(R.id.container, TaxiAuthFragment.newInstance()).addToBackStack(null).commit();
				}
	    		break;
	    	}
		}
	}

	@Override
	public void doItemInfo(Object item) {
		// The item is cast without a check, so only ShowcaseListItem objects may be passed in,
		// such as those held by the slider adapter. The click is reported before the detail
		// fragment opens.
		ShowcaseListItem sI = (ShowcaseListItem) item;
		VApplication.profileReport(getActivity(), sI.companyName, sI.companyId, ReportAction.SPECIALCLICK, String.valueOf(sI.id));
		getFragmentManager().beginTransaction().replace(R.id.container, ShowcaseFragment.newInstance(sI.id, sI)).addToBackStack(null).commit();
	}

	/**
	 * Together these cache the last server response and the city it was loaded for, so that
	 * returning to this screen in the same city skips the network.
	 */
	JsonObject lastResponse = null;
	int loadedCityId = 0;
	
	@Override
	public void onResume() {
		super.onResume();
		// Read on each resume, so a changed image base URL reaches the next slider adapter. An
		// empty string is the value when none is stored.
		imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");
		if (deltaHeight <= 0)
			// Sizes are only known after layout, so measure once the view is laid out
			mView.post(new Runnable() {
				@Override
				public void run() {
					if (!isAdded()) return;
					mView.setVisibility(View.VISIBLE);
					
					int showcaseSize = getResources().getDimensionPixelSize(R.dimen.showcase_size);
					// Worked example: with mView 1000 px and buttonsLayout 600 px, deltaHeight =
					// 500 - 300 = 200. With showcase_size 150 and a bottom margin of 20,
					// correctHeight = 1000 - 600 - 150 - 20 = 230, which becomes the spacer's
					// height.
					deltaHeight = mView.getHeight() / 2 - buttonsLayout.getHeight() / 2;
					RelativeLayout.LayoutParams scrollViewparams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
					correctHeight = mView.getHeight() - buttonsLayout.getHeight() - showcaseSize - scrollViewparams.bottomMargin; 
					// If the fixed parts are taller than the view, the negative result is replaced
					// by the correct_delta_height dimension. The spacer is resized only if that
					// value is positive.
					if (correctHeight < 0)
						correctHeight = getResources().getDimensionPixelSize(R.dimen.correct_delta_height);
					if (correctHeight > 0) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewTab.getLayoutParams();
						params.height = correctHeight;
						viewTab.setLayoutParams(params);										
					}
				}
			});
		else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewTab.getLayoutParams();
			params.height = correctHeight;
			viewTab.setLayoutParams(params);										
		}
		
		// dataLoaded reads tempShowcaseList, not the response passed to it. Replaying a cached
		// response therefore redisplays the last parsed list.
		if (lastResponse != null && loadedCityId == app.getCurrentCityId())
			dataLoaded(lastResponse);
		else
			refreshInternal();
	}

	private void refreshInternal() {
		VAPIServer.request(new AsyncConnectCallback(getActivity()) {
			@Override
			public JsonObject getRequest() {
				JsonArray parameters = new JsonArray();
				// The category filter uses the same ids as the category buttons and badge counts.
				// The city parameter uses the current city id.
				parameters.add(new JsonPrimitive("cid:5,9,30000,4"));
				parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

				JsonObject request = new JsonObject();
				request.addProperty("IdAuth", getAuthId());
				request.addProperty("Request", "showcaselist");
				request.addProperty("Platform", getPlatform());
				request.add("Parameters", parameters);
				request.addProperty("ApplicationType", 0);
				return request;
			}

			@Override
			protected boolean needPrepare() {
				return true;
			}
			
			@Override
			protected void onPrepare(JsonObject response) throws Exception {
				// The response is cached even when it is not parsed again below.
				lastResponse = response;
				GeoPoint myPoint = VApplication.getLocation();
				// Parsing happens only when the slider is still empty or the city has changed
				// since the last completed load. loadedCityId is set later, in onCompleted.
				if (showcaseList.size() == 0 || loadedCityId != app.getCurrentCityId()) {
					List<ShowcaseListItem> tempList = new ArrayList<ShowcaseListItem>();
					JsonArray list = response.get("List").getAsJsonArray();
					for (int i = 0; i < list.size(); i++) {
						// If the fragment loses its activity while parsing, the method stops and
						// tempShowcaseList keeps its previous contents.
						if (getActivity() == null) 
							return;
						JsonObject si = list.get(i).getAsJsonObject();
						ShowcaseListItem sI = new ShowcaseListItem();
						// Each field is required. A missing key makes get return null, and the
						// exception that follows leaves onPrepare.
						sI.id = si.get("Id").getAsInt();
						sI.name = si.get("Brief").getAsString();
						sI.imageId = si.get("ImageId").getAsInt();
						sI.companyId = si.get("Company").getAsInt();
						sI.forNetCompany = si.get("ForNetCompany").getAsBoolean();
						sI.companyName = si.get("CompanyName").getAsString();
						sI.companyCategory = si.get("CategoryName").getAsString();
						sI.firmInfo = new FirmInfo(si.get("FirmInfo").getAsJsonObject());
						// Distance is filled only when a current location is known.
						if (myPoint != null)
							sI.distance = sI.firmInfo.getDistanceFor(myPoint);
						tempList.add(sI);
					}

					Collections.sort(tempList, new SpecialItem.SpecialComparator(4));
					// Keeps at most the first ten sorted items. For example, 14 items become 10
					// and 3 stay 3. The result is a view backed by tempList.
					tempShowcaseList = tempList.subList(0, tempList.size() > 10 ? 10 : tempList.size());
				}
			}

			@Override
			public void onCompleted(JsonObject response) {
				if (getActivity() == null) return;
				loadedCityId = app.getCurrentCityId();
				dataLoaded(response);
			}
			
			@Override
			public void onError(String error) {
			}
		});
	}

	private void dataLoaded(JsonObject response) {
		// An empty parse leaves the current slider and its visibility as they were.
		if (tempShowcaseList.size() > 0) {
			if (getActivity() == null) return;
			showcaseList.clear();
			showcaseList.addAll(tempShowcaseList);
			// The list is copied into showcaseList before a new adapter is attached. The indicator
			// is then bound to the pager, and the slider area is shown.
			viewPager.setAdapter(new MainSliderAdapter(getActivity(), showcaseList, imagesUrl, this));
			pagerIndicator.setViewPager(viewPager);
			sliderLayout.setVisibility(View.VISIBLE);
		}
	}
}
