/*
 * Shows a logged-in user a menu of four subscription sections, each opening its own fragment, and
 * above it a slider of up to ten showcase items fetched for the current city. onCreateView wires
 * the views and then does one of two things: it shows the login prompt, or it builds the menu. In
 * the second case it reuses the cached lastResponse when the city is unchanged and otherwise calls
 * refreshInternal. The request callback parses items into tempShowcaseList, and onCompleted
 * records the city and calls dataLoaded(JsonObject). That method copies the items into
 * showcaseList and fills the slider, whose clicks come back through doItemInfo.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pellario.android.adapters.MainSliderAdapter;
import ru.pellario.android.api.AsyncConnectCallback;
import ru.pellario.android.api.VAPIServer;
import ru.pellario.android.auth.AuthFragment;
import ru.pellario.android.classes.IFragmentMenu;
import ru.pellario.android.classes.OnItemInfoListener;
import ru.pellario.android.classes.ReportAction;
import ru.pellario.android.entity.FirmInfo;
import ru.pellario.android.entity.ShowcaseListItem;
import ru.pellario.android.entity.SpecialItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Фрагмент "Подписки"
 * <p/>
 * Ссылки
 * Подписки
 * Подписчики
 * - Подписки на компании и проекты
 * - Подписки на мероприятия
 */
public class SubscriptionsFragment extends Fragment implements IFragmentMenu, OnItemInfoListener {

    public static final String TAG = "SubscriptionsFragment";

    VApplication app;
    ListView lvSubscriptions;
    View sliderLayout;
    CirclePageIndicator pagerIndicator;
    ViewPager viewPager;
    ProgressBar pbLoading;
    View authLayout;
    String imagesUrl;

    /**
     * The same list instance is handed to MainSliderAdapter; dataLoaded(JsonObject) refills it in
     * place with clear and addAll rather than reassigning it.
     */
    List<ShowcaseListItem> showcaseList = new ArrayList<>();
    // В этом массиве находятся данные во время загрузки. Для того, чтобы "не разрушить" текущий массив при ошибке.
    List<ShowcaseListItem> tempShowcaseList = new ArrayList<>();
    // Здесь хранится результат последней загрузки.
    JsonObject lastResponse = null;
    // Id загруженного города. После смены города, список необходимо перезагрузить.
    int loadedCityId = 0;

    public static Fragment newInstance() {
        return new SubscriptionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views already in the container are removed before this fragment's layout is inflated
        // without attaching it.
        container.removeAllViews();
        final View view = inflater.inflate(R.layout.subscription_list_layout, container, false);

        app = (VApplication) getActivity().getApplication();
        // The base URL for slider images comes from default shared preferences; when the key is
        // absent, an empty string is passed on to MainSliderAdapter.
        imagesUrl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_images_url", "");

        lvSubscriptions = (ListView) view.findViewById(R.id.lvSubscriptions);
        pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        authLayout = view.findViewById(R.id.authLayout);
        TextView authLabel = (TextView) view.findViewById(R.id.authLabel);
        View authButton = view.findViewById(R.id.authButton);
        // Слайдер
        sliderLayout = view.findViewById(R.id.sliderLayout);
        pagerIndicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        // The footer is registered with null data and is not selectable, so getItemAtPosition
        // returns null for it, which the click handler below checks.
        lvSubscriptions.addFooterView(inflater.inflate(R.layout.empty_list_view, null, false), null, false);
        lvSubscriptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View listView, int position, long id) {
                Subscription subscription = (Subscription) parent.getItemAtPosition(position);
                if (subscription == null) {
                    return;
                }
                // The type code of the clicked row decides which fragment replaces this one; each
                // transaction goes on the back stack so Back returns to this menu.
                if (subscription.getType() == Subscription.SUBSCRIPTION) { // Подписки
                    getFragmentManager().beginTransaction().replace(R.id.container, FollowsListFragment.newInstance()).addToBackStack(null).commit();
                } else if (subscription.getType() == Subscription.FOLLOWERS) { // Подписчики
                    getFragmentManager().beginTransaction().replace(R.id.container, FollowersListFragment.newInstance()).addToBackStack(null).commit();
                } else if (subscription.getType() == Subscription.COMPANY) { // Подписки на компании
                    getFragmentManager().beginTransaction().replace(R.id.container, CompanySubscriptionsFragment.newInstance()).addToBackStack(null).commit();
                } else if (subscription.getType() == Subscription.EVENTS) { // Подписки на мероприятия
                    getFragmentManager().beginTransaction().replace(R.id.container, EventsReminderFragment.newInstance()).addToBackStack(null).commit();
                }
            }
        });
        authLabel.setText(R.string.auth_subscription);
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.container, AuthFragment.newInstance()).addToBackStack(null).commit();
            }
        });

        // Если пользователь не авторизован, то ничего дальше не делаем
        if (!app.isUserLoggedIn()) {
            // Logged-out users get only the login prompt: no request is sent and the menu is not
            // built.
            pbLoading.setVisibility(View.GONE);
            authLayout.setVisibility(View.VISIBLE);
            return view;
        }

        // Отображаем данные... либо начинаем refresh.
        dataLoaded();
        // Fields outlive the view when this instance comes back from the back stack, so a cached
        // response for the same city redraws the slider without a new request. No cache or a
        // changed city triggers refreshInternal.
        if (lastResponse != null && loadedCityId == app.getCurrentCityId()) {
            dataLoaded(lastResponse);
        } else {
            refreshInternal();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // При возврате показываем авторизацию либо заново заполняем список подписок
        if (!app.isUserLoggedIn()) {
            pbLoading.setVisibility(View.GONE);
            authLayout.setVisibility(View.VISIBLE);
            // Clearing the adapter removes the menu when the user logged out while this fragment
            // was not shown.
            lvSubscriptions.setAdapter(null);
        } else {
            // The progress bar is shown and then hidden again by dataLoaded(), which rebuilds the
            // menu adapter; the slider is not reloaded here.
            pbLoading.setVisibility(View.VISIBLE);
            authLayout.setVisibility(View.GONE);
            dataLoaded();
        }
    }

    @Override
    public void doItemInfo(Object obj) {
        // The slider adapter receives this fragment as its listener, so obj must be a
        // ShowcaseListItem or the cast throws ClassCastException. The click is reported with the
        // item's company before the showcase fragment opens.
        ShowcaseListItem item = (ShowcaseListItem) obj;
        VApplication.profileReport(getActivity(), item.companyName, item.companyId, ReportAction.SPECIALCLICK, String.valueOf(item.id));
        getFragmentManager().beginTransaction().replace(R.id.container, ShowcaseFragment.newInstance(item.id, item)).addToBackStack(null).commit();
    }

    //----------------------------------------------------------------------------------------------

    private void refreshInternal() {

        // Builds a showcaselist request for the current city; items are parsed in onPrepare and
        // the UI is updated in onCompleted.
        VAPIServer.request(new AsyncConnectCallback(getActivity()) {

            @Override
            public com.google.gson.JsonObject getRequest() {

                JsonArray parameters = new JsonArray();
                // Filters are sent as prefixed strings, and the city id is read at the moment the
                // request is built.
                parameters.add(new JsonPrimitive("cid:5,9,30000,4"));
                parameters.add(new JsonPrimitive("city:" + app.getCurrentCityId()));

                JsonObject rq = new JsonObject();
                rq.addProperty("IdAuth", getAuthId());
                rq.addProperty("Request", "showcaselist");
                rq.addProperty("Platform", getPlatform());
                rq.add("Parameters", parameters);
                rq.addProperty("ApplicationType", Integer.valueOf(0));

                return rq;
            }

            @Override
            protected boolean needPrepare() {
                return true;
            }

            @Override
            protected void onPrepare(JsonObject result) throws Exception {
                // The raw response is cached even when parsing is skipped below, so onCreateView
                // can reuse it for this city.
                lastResponse = result;

                GeoPoint currentLocation = VApplication.getLocation();
                // Parsing runs only when nothing has been shown yet or the city changed; otherwise
                // tempShowcaseList keeps its previous items. Each field is read with
                // get(...).getAs..., so a missing key raises an exception out of onPrepare.
                if (showcaseList.size() == 0 || loadedCityId != app.getCurrentCityId()) {
                    List<ShowcaseListItem> pseudoShowcaseList = new ArrayList<>();
                    JsonArray list = result.get("List").getAsJsonArray();

                    for (int i = 0; i < list.size(); i++) {
                        // If the fragment loses its activity mid-loop, parsing stops and
                        // tempShowcaseList is left unchanged.
                        if (SubscriptionsFragment.this.getActivity() == null) {
                            return;
                        }
                        JsonObject item = list.get(i).getAsJsonObject();
                        ShowcaseListItem showcaseItem = new ShowcaseListItem();
                        showcaseItem.id = item.get("Id").getAsInt();
                        showcaseItem.name = item.get("Brief").getAsString();
                        showcaseItem.imageId = item.get("ImageId").getAsInt();

                        showcaseItem.companyId = item.get("Company").getAsInt();
                        showcaseItem.forNetCompany = item.get("ForNetCompany").getAsBoolean();
                        showcaseItem.companyName = item.get("CompanyName").getAsString();
                        showcaseItem.companyCategory = item.get("CategoryName").getAsString();

                        showcaseItem.firmInfo = new FirmInfo(item.get("FirmInfo").getAsJsonObject());
                        // Distance is filled only when a location is known; otherwise the item
                        // keeps its default distance.
                        if (currentLocation != null) {
                            showcaseItem.distance = showcaseItem.firmInfo.getDistanceFor(currentLocation);
                        }

                        pseudoShowcaseList.add(showcaseItem);
                    }

                    // Items are ordered by SpecialItem.SpecialComparator before the cut, so the
                    // cap keeps the first ten in that order.
                    Collections.sort(pseudoShowcaseList, new SpecialItem.SpecialComparator(4));

                    // Caps the slider at ten items: 14 parsed items give subList(0, 10), and 6
                    // give subList(0, 6). The result is a view backed by pseudoShowcaseList.
                    tempShowcaseList = pseudoShowcaseList.subList(0, pseudoShowcaseList.size() <= 10 ? pseudoShowcaseList.size() : 10);
                }
            }

            @Override
            public void onCompleted(JsonObject result) {
                // A detached fragment ignores the result, so loadedCityId keeps the old city and a
                // later onCreateView requests again.
                if (SubscriptionsFragment.this.getActivity() == null) {
                    return;
                }
                // The city is read again here rather than taken from the request, so it is the
                // city current at completion.
                loadedCityId = app.getCurrentCityId();
                dataLoaded(result);
            }

            @Override
            public void onError(String message) {

            }
        });
    }

    /**
     * Takes its items from tempShowcaseList as filled by onPrepare. When that list is empty, the
     * slider keeps its current adapter and visibility.
     */
    private void dataLoaded(JsonObject result) {
        if (tempShowcaseList.size() > 0) {
            if (getActivity() == null) {
                return;
            }

            showcaseList.clear();
            showcaseList.addAll(tempShowcaseList);

            // A new adapter is built on each call, and the indicator is rebound to the pager so
            // its dots follow the new item count.
            viewPager.setAdapter(new MainSliderAdapter(getActivity(), showcaseList, imagesUrl, this));
            pagerIndicator.setViewPager(viewPager);
            sliderLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds the fixed menu in the order the rows are added. getString needs the fragment to be
     * attached, or it throws IllegalStateException.
     */
    private void dataLoaded() {
        ArrayList<Subscription> subscriptionsList = new ArrayList<>();
        subscriptionsList.add(new Subscription(Subscription.SUBSCRIPTION, getString(R.string.subcribtion_to_users)));
        subscriptionsList.add(new Subscription(Subscription.FOLLOWERS, getString(R.string.followers)));
        subscriptionsList.add(new Subscription(Subscription.COMPANY, getString(R.string.subscription_to_company)));
        subscriptionsList.add(new Subscription(Subscription.EVENTS, getString(R.string.subscription_to_event)));

        lvSubscriptions.setAdapter(new SubscriptionsAdapter(getActivity(), subscriptionsList));
        // Hides the progress bar that onResume shows before calling this.
        pbLoading.setVisibility(View.GONE);
    }

    @Override
    public String getName() {
        return getString(R.string.my_subscriptions);
    }

    @Override
    public String getTitle() {
        // Title and name come from the same string resource.
        return getName();
    }

    @Override
    public boolean doSearch(String text) {
        // Returns false whatever text is passed.
        return false;
    }


    private class SubscriptionsAdapter extends ArrayAdapter<Subscription> {

        SubscriptionsAdapter(Context context, List<Subscription> objects) {
            // Resource id 0 is passed because getView inflates subscription_item itself and does
            // not use a layout from the base class.
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled rows are reused as they are; only the label is set again for the new
            // position.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.subscription_item, null);
            }

            Subscription item = getItem(position);
            if (item == null) {
                return convertView;
            }

            TextView tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
            tvLabel.setText(item.getLabel());

            return convertView;
        }
    }

    private class Subscription {
        /**
         * Type codes that the click handler in onCreateView matches to choose the target fragment;
         * each menu row uses a distinct code.
         */
        static final int SUBSCRIPTION = 1;
        static final int FOLLOWERS = 2;
        static final int COMPANY = 3;
        static final int EVENTS = 4;

        private int type;
        private String label;

        Subscription(int type, String label) {
            this.type = type;
            this.label = label;
        }

        public int getType() {
            return type;
        }

        public String getLabel() {
            return label;
        }
    }
}
